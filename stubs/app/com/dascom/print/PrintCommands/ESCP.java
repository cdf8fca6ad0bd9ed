/*
 * Stand-in for the Dascom SDK's ESC/P commands: each command goes to the pipe, which logs it.
 */
package com.dascom.print.PrintCommands;

import android.graphics.Bitmap;

import com.dascom.print.Transmission.Pipe;

import java.io.IOException;

import stub.PrinterStandIn;

public class ESCP {

    private final Pipe pipe;

    public ESCP(Pipe pipe) {
        this.pipe = pipe;
    }

    public void setPageLenOnce(int length) throws IOException {
        pipe.send("setPageLenOnce " + length);
    }

    public void printBitmap(Bitmap bitmap, int x, int y) throws IOException {
        pipe.send("printBitmap " + PrinterStandIn.size(bitmap));
    }

    public void formFeed() throws IOException {
        pipe.send("formFeed");
    }

    // 每条命令都已送达，打印机不再忙
    public String getBtDevStatus() throws IOException {
        pipe.send("getBtDevStatus");
        return "状态：缓冲为空，设备不忙";
    }
}
