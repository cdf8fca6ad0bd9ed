/*
 * Stand-in shared by the printer SDK stand-ins in stubs/ (no printer SDK is served by a registry):
 * a printer connects only when the Bluetooth adapter lists its address as paired, and every
 * command it gets is logged under the tag "PrinterStandIn" with its sizes.
 */
package stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.util.Log;

public class PrinterStandIn {

    public static final String TAG = "PrinterStandIn";

    @SuppressWarnings("MissingPermission")
    public static boolean isPaired(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null) {
            return false;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (address.equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    public static void log(String printer, String command) {
        Log.i(TAG, printer + " " + command);
    }

    public static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
