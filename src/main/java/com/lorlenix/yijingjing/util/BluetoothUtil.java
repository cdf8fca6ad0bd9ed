/*
 * Reads and switches the Bluetooth radio through the system BluetoothManager, treating a missing
 * manager or adapter as Bluetooth being off.
 */
package com.lorlenix.yijingjing.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BluetoothUtil {

    /**
     * Returns null when the service or its adapter is unavailable; both public methods check for
     * that before using it.
     */
    private static BluetoothAdapter adapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    // 蓝牙是否已打开
    public static boolean getBlueToothStatus(Context context) {
        BluetoothAdapter adapter = adapter(context);
        return adapter != null && adapter.isEnabled();
    }

    // 打开或关闭蓝牙
    @SuppressWarnings("MissingPermission")
    public static void setBlueToothStatus(Context context, boolean enable) {
        BluetoothAdapter adapter = adapter(context);
        if (adapter == null) {
            return;
        }
        if (enable) {
            // enable() and disable() only request the change, and their boolean result is ignored,
            // so the new state may show up later.
            adapter.enable();
        } else {
            adapter.disable();
        }
    }
}
