/*
 * Stand-in (stub) base for the mainframe hosts that the connection clients talk to (CICS, IMS
 * Connect/OTMA, z/OS program), which cannot be had here. Not part of the product.
 *
 * A stub listens on a local TCP port and serves each connection in its own thread in the host's
 * protocol (subclasses). The host transaction itself is played by the project's application:
 * the request text (EBCDIC, code page 273) is converted to windows-1252 and handed, after its
 * application ID, to de.ixnovo.<applID>.Application.execute, as the dispatchers do; the answer
 * goes back in EBCDIC.
 */
package de.ixnovo.stubs;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.messages.DtaApplID;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public abstract class HostStub implements Runnable {

    public static final String EBCDIC = "Cp273";

    private final ServerSocket serverSocket;
    private final Map<String, AbstractApplication> applications = new HashMap<>();

    /** @param port local port, 0 = any free port */
    protected HostStub(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** starts the accept loop in a daemon thread */
    public HostStub start() {
        Thread t = new Thread(this, getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> {
                    try (Socket s = socket) {
                        serve(s.getInputStream(), s.getOutputStream());
                    } catch (Exception e) {
                        System.err.println(getClass().getSimpleName() + ": " + e);
                    }
                });
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** one connection in the host's protocol */
    protected abstract void serve(InputStream in, OutputStream out) throws Exception;

    /** the host transaction: request and answer as EBCDIC text */
    protected synchronized byte[] execute(byte[] request) throws Exception {
        B2ByteBuffer in = new B2ByteBuffer(new String(request, EBCDIC).getBytes(B2ByteBuffer.CHARSET));
        DtaApplID applID = new DtaApplID();
        applID.liesDich(in);
        AbstractApplication application = applications.get(applID.applID.toString());
        if (application == null) {
            application = (AbstractApplication) Class.forName("de.ixnovo." + applID.applID.toString().trim() + ".Application")
                    .getDeclaredConstructor().newInstance();
            application.init(B2Parameter.getInstance().getProperties());
            applications.put(applID.applID.toString(), application);
        }
        B2ByteBuffer out = new B2ByteBuffer();
        application.execute(in, out);
        return B2ByteBuffer.toString(out.buf, 0, out.len).getBytes(EBCDIC);
    }

    /** exactly n bytes, or null if the stream ends before the first one */
    protected static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) {
                if (off == 0)
                    return null;
                throw new EOFException("record incomplete");
            }
            off += r;
        }
        return b;
    }

    /** a record with a decimal length of the given digits in EBCDIC in front; null at end of stream */
    protected static byte[] readRecord(InputStream in, int digits) throws IOException {
        byte[] len = readFully(in, digits);
        if (len == null)
            return null;
        byte[] data = readFully(in, Integer.parseInt(new String(len, EBCDIC).trim()));
        return data != null ? data : new byte[0];
    }

    protected static void writeRecord(OutputStream out, byte[] data, int digits) throws IOException {
        String len = String.format("%0" + digits + "d", data.length);
        if (len.length() > digits)
            throw new IOException("record too long: " + data.length);
        out.write(len.getBytes(EBCDIC));
        out.write(data);
        out.flush();
    }
}
