/*
 * Stand-in for the Dascom SDK's transmission pipe (a Bluetooth device, not rebuilt here).
 */
package com.dascom.print.Transmission;

import java.io.IOException;

public abstract class Pipe {

    public abstract void send(String command) throws IOException;

    public abstract void close() throws IOException;
}
