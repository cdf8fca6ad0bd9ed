/*
 * Lists the phone's paired Bluetooth devices and saves the tapped one as the single printer row in
 * the local SQLite database, then closes the screen. The devices list and the on-screen labels are
 * filled in the same loop, so the position of a tapped list row indexes both. Each tap opens its
 * own database helper, writes the row and closes it before finishing.
 */
package com.lorlenix.yijingjing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlenix.yijingjing.Sql.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印设备列表：列出已配对的蓝牙设备，点击后保存为当前打印机（printInfo 的 id 1）。
 */
public class BluetoothActivity extends AppCompatActivity {

    /**
     * Kept in the same order as the adapter's labels and filled once in onCreate, so a list
     * position picks the matching device.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();

    @Override
    @SuppressWarnings("MissingPermission")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);

        List<String> labels = new ArrayList<>();
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // With no adapter, as on hardware without Bluetooth, the list stays empty.
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device);
                // A device with no name shows as "null" above its address, through string
                // concatenation.
                labels.add(device.getName() + "\n" + device.getAddress());
            }
        }

        ListView listView = findViewById(R.id.deviceList);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            BluetoothDevice device = devices.get(position);
            ContentValues values = new ContentValues();
            // A fixed id 1 together with replace() keeps at most one row: tapping A and later B
            // leaves only B's row.
            values.put("id", 1);
            values.put("oldname", device.getName());
            values.put("address", device.getAddress());
            values.put("name", device.getName());
            SQLiteDatabase db = new DatabaseHelper(this, "YjjDb").getWritableDatabase();
            db.replace("printInfo", null, values);
            db.close();
            finish();
        });
    }
}
