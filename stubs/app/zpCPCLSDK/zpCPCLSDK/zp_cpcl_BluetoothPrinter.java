/*
 * Stand-in for the CPCL printer SDK (a Bluetooth device, not rebuilt here): connects only to a
 * paired address and logs each command it gets through stub.PrinterStandIn.
 */
package zpCPCLSDK.zpCPCLSDK;

import android.content.Context;
import android.graphics.Bitmap;

import stub.PrinterStandIn;

public class zp_cpcl_BluetoothPrinter {

    private static final String NAME = "CPCL";
    private boolean connected = false;

    public zp_cpcl_BluetoothPrinter(Context context) {
    }

    public boolean connect(String address) {
        connected = PrinterStandIn.isPaired(address);
        PrinterStandIn.log(NAME, "connect " + address + " " + connected);
        return connected;
    }

    public void pageSetup(int width, int height) {
        if (connected) PrinterStandIn.log(NAME, "pageSetup " + width + "x" + height);
    }

    public void drawGraphic(int x, int y, int width, int height, Bitmap bitmap) {
        if (connected) PrinterStandIn.log(NAME, "drawGraphic " + PrinterStandIn.size(bitmap));
    }

    public void print(int horizontal, int skip) {
        if (connected) PrinterStandIn.log(NAME, "print");
    }

    // 0 就绪，-1 未连接
    public int GetStatus() {
        return connected ? 0 : -1;
    }

    public void disconnect() {
        if (connected) PrinterStandIn.log(NAME, "disconnect");
        connected = false;
    }
}
