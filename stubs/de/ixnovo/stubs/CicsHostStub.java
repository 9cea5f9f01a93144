/*
 * Stand-in (stub) for a CICS region with a socket listener, which cannot be had here. Not part
 * of the product. It speaks what B2IpCicsConnection expects:
 * the client opens a socket and sends the transaction name (EBCDIC, no length); the started
 * transaction answers "WHAT?" as a record with a 5-digit EBCDIC length, reads one such record
 * (the request) and answers one (the response); then the client closes.
 * An unknown transaction name closes the socket without answer.
 * Start alone: java de.ixnovo.stubs.CicsHostStub <port> <transaction>
 */
package de.ixnovo.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CicsHostStub extends HostStub {

    private final String transaction;

    public CicsHostStub(int port, String transaction) throws IOException {
        super(port);
        this.transaction = transaction;
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws Exception {
        // the client waits for "WHAT?" after the name, so one read holds the whole name
        byte[] b = new byte[64];
        int n = in.read(b);
        if (n < 1 || !new String(b, 0, n, EBCDIC).trim().equals(transaction))
            return;
        writeRecord(out, "WHAT?".getBytes(EBCDIC), 5);
        byte[] request = readRecord(in, 5);
        if (request != null)
            writeRecord(out, execute(request), 5);
    }

    public static void main(String[] args) throws Exception {
        new CicsHostStub(Integer.parseInt(args[0]), args[1]).run();
    }
}
