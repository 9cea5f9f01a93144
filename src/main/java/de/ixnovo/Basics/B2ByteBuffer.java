package de.ixnovo.Basics;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Growing byte buffer for messages. buf holds the bytes, len the number of valid bytes, position
 * the read pointer. Text is converted with the single-byte charset windows-1252, so one character
 * is one byte and field widths in characters equal widths in bytes.
 */
public class B2ByteBuffer implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Zeichensatz für alle Text/Byte-Umwandlungen */
    public static final String CHARSET = "Cp1252";

    public byte[] buf;
    public int len;
    public int position;

    public B2ByteBuffer() {
        this(1024);
    }

    /**
     * A capacity below 1 (for example -1 for "no limit") starts small; the buffer grows on demand.
     */
    public B2ByteBuffer(int capacity) {
        buf = new byte[capacity > 0 ? capacity : 1024];
    }

    public B2ByteBuffer(byte[] data) {
        buf = data != null ? data : new byte[0];
        len = buf.length;
    }

    public void init() {
        len = 0;
        position = 0;
    }

    private void ensure(int more) {
        if (len + more > buf.length) {
            byte[] n = new byte[Math.max(len + more, buf.length * 2 + 16)];
            System.arraycopy(buf, 0, n, 0, len);
            buf = n;
        }
    }

    public void add(byte[] b) {
        if (b != null) add(b, 0, b.length);
    }

    public void add(byte[] b, int l) {
        add(b, 0, l);
    }

    public void add(byte[] b, int off, int l) {
        if (b == null || l <= 0) return;
        ensure(l);
        System.arraycopy(b, off, buf, len, l);
        len += l;
    }

    public void add(String s) {
        if (s != null) add(toBytes(s));
    }

    public void add(B2ByteBuffer b) {
        if (b != null) add(b.buf, 0, b.len);
    }

    /** Text im EBCDIC-Zeichensatz (Cp273) anhängen */
    public void addEbcdic(String s) {
        try {
            add(s.getBytes("Cp273"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes over the content of b; reading starts again at 0.
     */
    public void copyFrom(B2ByteBuffer b) {
        init();
        add(b);
    }

    /**
     * Copy of the first l bytes (fewer if the buffer is shorter). This buffer is not changed.
     */
    public B2ByteBuffer toUByteArray(int l, String format) {
        int n = Math.max(0, Math.min(l, len));
        B2ByteBuffer b = new B2ByteBuffer(n);
        b.add(buf, 0, n);
        return b;
    }

    public String getString() {
        return toString(buf, 0, len);
    }

    /**
     * Adds b and pads it with fill up to exactly width bytes (b is cut if longer).
     */
    public void addFixed(byte[] b, int blen, int width, byte fill) {
        int n = Math.min(blen, width);
        add(b, 0, n);
        ensure(width - n);
        for (int i = n; i < width; i++) buf[len++] = fill;
    }

    /**
     * Reads l bytes at position and advances; at the end of the buffer fewer bytes are returned.
     */
    public byte[] read(int l) {
        int n = Math.max(0, Math.min(l, len - position));
        byte[] b = new byte[n];
        System.arraycopy(buf, position, b, 0, n);
        position += n;
        return b;
    }

    public String readString(int l) {
        byte[] b = read(l);
        return toString(b, 0, b.length);
    }

    public static byte[] toBytes(String s) {
        try {
            return s.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String toString(byte[] b, int off, int l) {
        try {
            return new String(b, off, l, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
