/*
 * Holds a Java int and writes it two ways: plain decimal for display and internal form, and len +
 * 1 characters of zero-padded magnitude followed by a sign character for the compare text and the
 * buffer slot. Input text is parsed by the German number rules and checked against len digits in
 * fromExternalString. schreibDich checks again, so a value that is too long and was set directly
 * fails when it is written, not when it is set.
 */
package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Ganzzahl mit höchstens len Stellen. toString() hat len Ziffern mit führenden Nullen und dahinter
 * das Vorzeichen (' ' oder '-'), also len+1 Zeichen; so steht sie auch im Puffer.
 */
public class B2DataElementIntegerItem extends B2DataElementNumericItem {
    private static final long serialVersionUID = 1L;

    private int content;

    public B2DataElementIntegerItem(int len) {
        super(len);
    }

    public int getContent() {
        return content;
    }

    public void setContent(int i) {
        fireBeforeChanged();
        content = i;
        fireAfterChanged();
    }

    @Override
    public boolean isContentZero() {
        return content == 0;
    }

    @Override
    public BigDecimal getDecimalValue() {
        return BigDecimal.valueOf(content);
    }

    private void check(long v) {
        // Counts digits of the magnitude: len 3 accepts -999 but rejects 1000.
        if (Long.toString(Math.abs(v)).length() > len)
            throw new NumberFormatException("Zahl zu groß (max. " + len + " Stellen): " + v);
    }

    /** len Ziffern mit führenden Nullen, danach das Vorzeichen (' ' oder '-') */
    @Override
    public String toString() {
        String s = Integer.toString(Math.abs(content));
        StringBuilder sb = new StringBuilder(len + 1);
        for (int i = s.length(); i < len; i++) sb.append('0');
        // Sign after the digits: -42 with len 5 gives "00042-".
        return sb.append(s).append(content < 0 ? '-' : ' ').toString();
    }

    @Override
    public String toExternalString() {
        return Integer.toString(content);
    }

    @Override
    public void fromExternalString(String s) {
        BigDecimal d = parseGerman(s);
        // longValueExact throws for a fraction such as "1,5" or a value beyond long; toIntExact
        // then rejects values outside int.
        long v = d.longValueExact();
        check(v);
        setContent(Math.toIntExact(v));
    }

    @Override
    public String toInternalString() {
        return Integer.toString(content);
    }

    @Override
    public void fromInternalString(String s) {
        // parseInternal reads the trailing-sign buffer form, so "00042-" becomes -42; longValue
        // drops any fraction.
        setContent(Math.toIntExact(parseInternal(s).longValue()));
    }

    @Override
    public String toCompareString() {
        return toString();
    }

    @Override
    protected void copyContent(B2DataElementItem src) {
        // Sets the field without change events; copyFrom fires them around this call.
        content = ((B2DataElementIntegerItem) src).content;
    }

    @Override
    public int lenOnBuffer() {
        return len + 1;
    }

    @Override
    public void liesDich(B2ByteBuffer buf) {
        // A blank slot gives zero through parseInternal.
        fromInternalString(buf.readString(len + 1));
    }

    @Override
    public void schreibDich(B2ByteBuffer buf) {
        check(content);
        buf.add(toString());
    }

    @Override
    void schreibTyp(B2ByteBuffer buf) {
        buf.add("I");
        writeNum(buf, len, 5);
    }

    @Override
    protected void setContentFromDB(ResultSet rs, int col) throws SQLException {
        Object o = rs.getObject(col);
        if (o instanceof Number)
            setContent(Math.toIntExact(((Number) o).longValue()));
        else
            fromInternalString(o == null ? "" : o.toString());
    }
}
