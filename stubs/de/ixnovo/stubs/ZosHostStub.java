/*
 * Stand-in (stub) for a program on z/OS reached over TCP/IP, which cannot be had here. Not part
 * of the product. It speaks what B2IpZosClient (5 digits) and B2IpZos8Client (8 digits) send:
 * records of EBCDIC text, each preceded by its decimal length in EBCDIC digits; each request
 * record is answered with one response record on the same socket until the client closes.
 * Start alone: java de.ixnovo.stubs.ZosHostStub <port> <5|8>
 */
package de.ixnovo.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ZosHostStub extends HostStub {

    private final int digits;

    public ZosHostStub(int port, int digits) throws IOException {
        super(port);
        this.digits = digits;
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws Exception {
        byte[] request;
        while ((request = readRecord(in, digits)) != null)
            writeRecord(out, execute(request), digits);
    }

    public static void main(String[] args) throws Exception {
        new ZosHostStub(Integer.parseInt(args[0]), Integer.parseInt(args[1])).run();
    }
}
