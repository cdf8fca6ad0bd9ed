/*
 * Stand-in for the Dascom SDK's Bluetooth pipe: opens only to a paired address and logs each
 * command it carries through stub.PrinterStandIn.
 */
package com.dascom.print.Transmission;

import java.io.IOException;

import stub.PrinterStandIn;

public class BluetoothPipe extends Pipe {

    private static final String NAME = "DS";
    private boolean open;

    public BluetoothPipe(String address) throws IOException {
        if (!PrinterStandIn.isPaired(address)) {
            throw new IOException("未配对的蓝牙设备：" + address);
        }
        open = true;
        PrinterStandIn.log(NAME, "open " + address);
    }

    @Override
    public void send(String command) throws IOException {
        if (!open) {
            throw new IOException("连接已关闭");
        }
        PrinterStandIn.log(NAME, command);
    }

    @Override
    public void close() {
        if (open) PrinterStandIn.log(NAME, "close");
        open = false;
    }
}
