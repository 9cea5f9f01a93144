/*
 * Stand-in (stub) for IMS Connect in front of an IMS transaction (OTMA), which cannot be had
 * here. Not part of the product. It reads what B2IpImsOtmaConnection sends: LLLL, the 80-byte
 * IRM (id "*SAMPL1*", transaction, datastore id, LTERM, RACF group, user, password in EBCDIC),
 * segments LL ZZ data (the first starting with the 9-character transaction code), end 00040000;
 * and answers LLLL, the output in segments LL ZZ data and the completion "*CSMOKY*", or on an
 * error "*REQSTS*" with return and reason code: 8/40 RACF user or password wrong, 4/4 unknown
 * datastore, 4/8 unknown transaction, 8/16 malformed request. One message per socket.
 * Start alone: java de.ixnovo.stubs.ImsConnectStub <port> <datastore> <transaction> [<user> <password>]
 */
package de.ixnovo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ImsConnectStub extends HostStub {

    private static final int IRM_LEN = 80;
    private static final int SEGMENT_MAX = 32767;

    private final String datastore, transaction, user, password;

    /** user null: no RACF check */
    public ImsConnectStub(int port, String datastore, String transaction, String user, String password) throws IOException {
        super(port);
        this.datastore = datastore;
        this.transaction = transaction;
        this.user = user;
        this.password = password;
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws Exception {
        byte[] llll = readFully(in, 4);
        if (llll == null)
            return;
        byte[] msg = readFully(in, ByteBuffer.wrap(llll).getInt() - 4);
        ByteBuffer m = ByteBuffer.wrap(msg);

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int irmLen = m.getShort(0);
        if (irmLen != IRM_LEN || !text(msg, 4, 8).equals("*SAMPL1*")) {
            status(reply, 8, 16);
        } else if (!text(msg, 40, 8).trim().equals(datastore)) {
            status(reply, 4, 4);
        } else if (user != null && !(text(msg, 64, 8).trim().equals(user) && text(msg, 72, 8).trim().equals(password))) {
            status(reply, 8, 40);
        } else {
            // segments up to the end 00040000
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int pos = irmLen;
            int ll;
            while ((ll = m.getShort(pos)) > 4) {
                data.write(msg, pos + 4, ll - 4);
                pos += ll;
            }
            byte[] d = data.toByteArray();
            if (d.length < 9 || !text(d, 0, 9).trim().equals(transaction) || !text(msg, 32, 8).trim().equals(transaction)) {
                status(reply, 4, 8);
            } else {
                byte[] request = new byte[d.length - 9];
                System.arraycopy(d, 9, request, 0, request.length);
                byte[] answer = execute(request);
                for (int off = 0; off < answer.length; off += SEGMENT_MAX - 4) {
                    int l = Math.min(SEGMENT_MAX - 4, answer.length - off);
                    reply.write(ByteBuffer.allocate(4).putShort((short) (l + 4)).array());
                    reply.write(answer, off, l);
                }
                reply.write(ByteBuffer.allocate(4).putShort((short) 12).array());
                reply.write("*CSMOKY*".getBytes(EBCDIC));
            }
        }
        out.write(ByteBuffer.allocate(4).putInt(reply.size() + 4).array());
        reply.writeTo(out);
        out.flush();
    }

    private static String text(byte[] b, int off, int len) throws IOException {
        return new String(b, off, len, EBCDIC);
    }

    private static void status(ByteArrayOutputStream reply, int rc, int rsn) throws IOException {
        reply.write(ByteBuffer.allocate(4).putShort((short) 20).array());
        reply.write("*REQSTS*".getBytes(EBCDIC));
        reply.write(ByteBuffer.allocate(8).putInt(rc).putInt(rsn).array());
    }

    public static void main(String[] args) throws Exception {
        new ImsConnectStub(Integer.parseInt(args[0]), args[1], args[2],
                args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null).run();
    }
}
