/*
 * Stand-in for the ZQ printer SDK (a Bluetooth device, not rebuilt here): connects only to a
 * paired address and logs each command it gets through stub.PrinterStandIn.
 */
package com.zqprintersdk;

import android.content.Context;
import android.graphics.Bitmap;

import stub.PrinterStandIn;

public class ZQPrinterSDK {

    private static final String NAME = "ZQ";
    private boolean connected = false;

    public void EnableBLE(boolean enable) {
        PrinterStandIn.log(NAME, "EnableBLE " + enable);
    }

    public void SetCharacterSet(String charset) {
        PrinterStandIn.log(NAME, "SetCharacterSet " + charset);
    }

    // 0 连接成功，-1 失败
    public int Prn_Connect(String address, Context context) {
        connected = PrinterStandIn.isPaired(address);
        PrinterStandIn.log(NAME, "Prn_Connect " + address + " " + connected);
        return connected ? 0 : -1;
    }

    public void Prn_SetAlignment(int alignment) {
        if (connected) PrinterStandIn.log(NAME, "Prn_SetAlignment " + alignment);
    }

    public void Prn_PrintBitmap(Bitmap bitmap, int mode) {
        if (connected) PrinterStandIn.log(NAME, "Prn_PrintBitmap " + PrinterStandIn.size(bitmap));
    }

    public void Prn_Disconnect() {
        if (connected) PrinterStandIn.log(NAME, "Prn_Disconnect");
        connected = false;
    }
}
