package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Schlüsselfeld fester Länge. type '9' (oder '3') erlaubt nur Ziffern, 'X' jedes Zeichen. Der
 * Wert wird mit fill auf len Stellen gebracht: align 1 rechtsbündig ("28" wird "0000000028"),
 * sonst linksbündig. blankWhenEmpty: ein leerer Wert bleibt blank, sonst wird er ganz mit fill
 * gefüllt. Ungültige oder zu lange Eingaben werfen eine IllegalArgumentException.
 */
public class B2DataElementKeyItem extends B2DataElementItem {
    private static final long serialVersionUID = 1L;

    private final char type;
    private final char fill;
    private final int align;
    private final boolean blankWhenEmpty;
    private final boolean b2;

    public B2DataElementKeyItem(int len) {
        this(len, 'X', ' ', 2, true, false);
    }

    public B2DataElementKeyItem(int len, char type, char fill, int align, boolean blankWhenEmpty) {
        this(len, type, fill, align, blankWhenEmpty, false);
    }

    public B2DataElementKeyItem(int len, char type, char fill, int align, boolean blankWhenEmpty, boolean b2) {
        super(len);
        this.type = type;
        this.fill = fill;
        this.align = align;
        this.blankWhenEmpty = blankWhenEmpty;
        this.b2 = b2;
    }

    public String getContent() {
        return getPaddedText();
    }

    /** wie fromExternalString; ein ungültiger Wert wird jedoch unverändert übernommen */
    public void setContent(String s) {
        String v;
        try {
            v = format(s);
        } catch (IllegalArgumentException e) {
            v = s;
        }
        fromInternalString(v);
    }

    /** Prüft und formatiert s (führende und nachfolgende Blanks zählen nicht). */
    protected String format(String s) {
        String v = s == null ? "" : s.trim();
        if (v.isEmpty()) {
            if (blankWhenEmpty) return "";
            return repeat(fill, len);
        }
        if (v.length() > len)
            throw new IllegalArgumentException("Wert zu lang (max. " + len + " Stellen): " + v);
        if (type == '9' || type == '3') {
            for (int i = 0; i < v.length(); i++)
                if (!Character.isDigit(v.charAt(i)))
                    throw new IllegalArgumentException("Nur Ziffern erlaubt: " + v);
        }
        String f = repeat(fill, len - v.length());
        return align == 1 ? f + v : v + f;
    }

    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder(Math.max(0, n));
        for (int i = 0; i < n; i++) sb.append(c);
        return sb.toString();
    }

    @Override
    public void fromExternalString(String s) {
        fromInternalString(format(s));
    }

    @Override
    void schreibTyp(B2ByteBuffer buf) {
        buf.add("K");
        writeNum(buf, len, 5);
        buf.add(new byte[]{(byte) type, (byte) fill});
        writeNum(buf, align, 1);
        writeNum(buf, blankWhenEmpty ? 1 : 0, 1);
        writeNum(buf, b2 ? 1 : 0, 1);
    }

    @Override
    protected void setContentFromDB(ResultSet rs, int col) throws SQLException {
        setContent(rs.getString(col));
    }
}
