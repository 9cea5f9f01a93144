package de.ixnovo.Basics;

/**
 * Hex dump of a buffer for the protocol.
 */
public class B2Dump {

    private static final int BYTES_PER_LINE = 16;

    private B2Dump() {
    }

    /**
     * One line per 16 bytes: offset, the bytes in hex and as text (Cp1252, '.' for control
     * characters), e.g. "00000010  41 42 ...  AB..".
     */
    public static String[] getDump(B2ByteBuffer b) {
        int len = b.len;
        String[] lines = new String[(len + BYTES_PER_LINE - 1) / BYTES_PER_LINE];
        for (int line = 0; line < lines.length; line++) {
            int start = line * BYTES_PER_LINE;
            StringBuilder hex = new StringBuilder();
            StringBuilder text = new StringBuilder();
            for (int i = start; i < start + BYTES_PER_LINE; i++) {
                if (i < len) {
                    int v = b.buf[i] & 0xff;
                    hex.append(Character.forDigit(v >> 4, 16)).append(Character.forDigit(v & 0xf, 16)).append(' ');
                    char c = new String(b.buf, i, 1, java.nio.charset.Charset.forName("Cp1252")).charAt(0);
                    text.append(v < 0x20 || v == 0x7f ? '.' : c);
                } else {
                    hex.append("   ");
                }
            }
            lines[line] = String.format("%08x  %s %s", start, hex.toString().toUpperCase(), text);
        }
        return lines;
    }
}
