/*
 * Holds a BigDecimal at a fixed scale and renders it in three forms: German display text built
 * digit by digit in toExternalString, plain internal text, and a fixed-width compare text of a
 * sign plus len digits, which liesDich and schreibDich also move through the buffer. Every write
 * goes through setContent, which rounds half-up to scale and fires the change events around the
 * assignment. Only fromExternalString runs check, so sign, fraction digits and size are enforced
 * for user input but not for values set directly or read from the buffer or the database.
 */
package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Dezimalzahl mit len Stellen insgesamt, davon scale Nachkommastellen. Externe Form deutsch:
 * ',' als Dezimalzeichen, '.' als Tausendertrenner (falls thousandSep), mit führenden Nullen auf
 * len-scale Vorkommastellen (falls leadingZeros), leer bei 0 (falls blankWhenZero), '-' vor
 * negativen Zahlen. toString() ist die externe Form rechtsbündig in extLen() Zeichen.
 * Vergleichsform (auch im Puffer): Vorzeichen ('0' oder '-') und len Ziffern des ungeskalierten
 * Werts, negative Werte als Neunerkomplement, so dass die Texte wie die Zahlen sortieren.
 */
public class B2DataElementDecimalItem extends B2DataElementNumericItem {
    private static final long serialVersionUID = 1L;

    private final int scale;
    /**
     * Zero forbids negative input in check and leaves out the sign position in extLen; any other
     * value allows both.
     */
    private final int withSign;
    private final boolean thousandSep;
    private final boolean leadingZeros;
    private final boolean blankWhenZero;

    private BigDecimal content;

    public B2DataElementDecimalItem(int len, int scale, int withSign, boolean thousandSep, boolean leadingZeros) {
        this(len, scale, withSign, thousandSep, leadingZeros, false);
    }

    public B2DataElementDecimalItem(int len, int scale, int withSign, boolean thousandSep, boolean leadingZeros,
                                    boolean blankWhenZero) {
        super(len);
        this.scale = scale;
        this.withSign = withSign;
        this.thousandSep = thousandSep;
        this.leadingZeros = leadingZeros;
        this.blankWhenZero = blankWhenZero;
        // Starts as zero at the item's scale, so toInternalString gives "0.00" for scale 2 before
        // any assignment.
        this.content = BigDecimal.ZERO.setScale(scale);
    }

    public BigDecimal getContent() {
        return content;
    }

    public void setContent(BigDecimal d) {
        fireBeforeChanged();
        // Null becomes zero; extra fraction digits are rounded without error here, e.g. 1.005 at
        // scale 2 becomes 1.01, unlike input through check.
        content = (d == null ? BigDecimal.ZERO : d).setScale(scale, RoundingMode.HALF_UP);
        fireAfterChanged();
    }

    public void setContent(long l) {
        setContent(BigDecimal.valueOf(l));
    }

    public void setContent(double d) {
        // BigDecimal.valueOf(double) works from Double.toString, so 0.1 stays 0.1 rather than its
        // binary expansion.
        setContent(BigDecimal.valueOf(d));
    }

    /** Wert ohne Dezimalpunkt, z. B. 12,50 bei scale 2: 1250 */
    public long getContentUnscaled() {
        return content.unscaledValue().longValue();
    }

    public int getScale() {
        return scale;
    }

    @Override
    public boolean isContentZero() {
        return content.signum() == 0;
    }

    @Override
    public BigDecimal getDecimalValue() {
        return content;
    }

    private int intDigits() {
        // At least one integer digit, so a value below one is shown as "0,50" even when len equals
        // scale.
        return Math.max(1, len - scale);
    }

    @Override
    public int extLen() {
        int l = intDigits() + scale;
        if (scale > 0) l++;
        if (withSign != 0) l++;
        // One dot for each full group of three after the first digit; e.g. len 7, scale 2,
        // withSign 1 gives 5 + 2 + 1 + 1 + (5 - 1) / 3 = 10, the width of "-12.345,67".
        if (thousandSep) l += (intDigits() - 1) / 3;
        return l;
    }

    @Override
    public String toExternalString() {
        if (blankWhenZero && isContentZero()) return "";
        String digits = content.abs().unscaledValue().toString();
        while (digits.length() < scale + 1) digits = "0" + digits;
        String intPart = digits.substring(0, digits.length() - scale);
        String frac = digits.substring(digits.length() - scale);
        if (leadingZeros)
            while (intPart.length() < intDigits()) intPart = "0" + intPart;
        if (thousandSep) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < intPart.length(); i++) {
                // A dot goes before each position whose remaining digit count is a multiple of
                // three, e.g. "1234567" becomes "1.234.567"; leading zeros are grouped as well.
                if (i > 0 && (intPart.length() - i) % 3 == 0) sb.append('.');
                sb.append(intPart.charAt(i));
            }
            intPart = sb.toString();
        }
        StringBuilder sb = new StringBuilder();
        // The sign comes from content because the digits were taken from its absolute value.
        if (content.signum() < 0) sb.append('-');
        sb.append(intPart);
        if (scale > 0) sb.append(',').append(frac);
        return sb.toString();
    }

    @Override
    public String toString() {
        String s = toExternalString();
        StringBuilder sb = new StringBuilder();
        // Left-pads with blanks to extLen for right alignment; a longer text is returned as it is.
        for (int i = s.length(); i < extLen(); i++) sb.append(' ');
        return sb.append(s).toString();
    }

    /** Prüft Vorzeichen, Stellen vor und Nachkommastellen. */
    private BigDecimal check(BigDecimal d) {
        if (d.signum() < 0 && withSign == 0)
            throw new NumberFormatException("Negative Zahl nicht erlaubt: " + d.toPlainString());
        // stripTrailingZeros lets "1,500" pass at scale 2 but rejects "1,505".
        if (d.stripTrailingZeros().scale() > scale)
            throw new NumberFormatException("Zu viele Nachkommastellen (max. " + scale + "): " + d.toPlainString());
        BigDecimal s = d.setScale(scale, RoundingMode.HALF_UP);
        // Counts digits of the rounded unscaled value, e.g. len 5, scale 2 rejects 1000 because
        // "100000" has six digits; zero is never rejected.
        if (s.abs().unscaledValue().toString().length() > len && s.signum() != 0)
            throw new NumberFormatException("Zahl zu groß (max. " + (len - scale) + " Vorkommastellen): " + d.toPlainString());
        return s;
    }

    @Override
    public void fromExternalString(String s) {
        setContent(check(parseGerman(s)));
    }

    @Override
    public String toInternalString() {
        return content.toPlainString();
    }

    @Override
    public void fromInternalString(String s) {
        setContent(parseInternal(s));
    }

    @Override
    public String toCompareString() {
        BigInteger u = content.unscaledValue();
        String digits;
        char sign;
        if (u.signum() < 0) {
            sign = '-';
            // Nine's complement over len digits: len 4 and unscaled -25 give 9999 - 25 = 9974, so
            // the text is "-9974"; '-' sorts before '0', and a larger magnitude gives a smaller
            // complement.
            digits = BigInteger.TEN.pow(len).subtract(BigInteger.ONE).add(u).toString();
        } else {
            sign = '0';
            digits = u.toString();
        }
        StringBuilder sb = new StringBuilder(len + 1).append(sign);
        // Zero-pads to len digits; an unscaled value with more than len digits makes the text
        // longer.
        for (int i = digits.length(); i < len; i++) sb.append('0');
        return sb.append(digits).toString();
    }

    /** Vergleichsform; eine Zahl in interner oder externer Form wird auch angenommen. */
    @Override
    public void fromCompareString(String s) {
        String v = s == null ? "" : s.trim();
        // Only text of exactly len + 1 characters made of '0' or '-' followed by digits is decoded
        // as compare form; anything else, e.g. "12.50", is read as internal form.
        if (v.length() == len + 1 && (v.charAt(0) == '0' || v.charAt(0) == '-') && v.substring(1).matches("\\d+")) {
            BigInteger u = new BigInteger(v.substring(1));
            if (v.charAt(0) == '-')
                u = u.subtract(BigInteger.TEN.pow(len).subtract(BigInteger.ONE));
            setContent(new BigDecimal(u, scale));
        } else {
            fromInternalString(v);
        }
    }

    @Override
    protected void copyContent(B2DataElementItem src) {
        // copyFrom calls this only when both items have the same class; setContent rounds again to
        // this item's scale.
        setContent(((B2DataElementDecimalItem) src).content);
    }

    @Override
    public int lenOnBuffer() {
        return len + 1;
    }

    @Override
    public void liesDich(B2ByteBuffer buf) {
        String s = buf.readString(len + 1);
        // An all-blank slot reads as zero instead of failing the digit test in fromCompareString.
        if (s.trim().isEmpty())
            setContent(BigDecimal.ZERO);
        else
            fromCompareString(s);
    }

    @Override
    public void schreibDich(B2ByteBuffer buf) {
        buf.add(toCompareString());
    }

    @Override
    void schreibTyp(B2ByteBuffer buf) {
        // Type code "N", then the settings as fixed-width numbers of 5, 2, 1, 1, 1 and 1
        // positions.
        buf.add("N");
        writeNum(buf, len, 5);
        writeNum(buf, scale, 2);
        writeNum(buf, withSign, 1);
        writeNum(buf, thousandSep ? 1 : 0, 1);
        writeNum(buf, leadingZeros ? 1 : 0, 1);
        writeNum(buf, blankWhenZero ? 1 : 0, 1);
    }

    @Override
    protected void setContentFromDB(ResultSet rs, int col) throws SQLException {
        Object o = rs.getObject(col);
        // No check here: a BigDecimal is taken as is, another Number goes through its decimal
        // text, null is zero, and text is parsed German when the column format is "STRING",
        // otherwise as internal form.
        if (o instanceof BigDecimal)
            setContent((BigDecimal) o);
        else if (o instanceof Number)
            setContent(new BigDecimal(o.toString()));
        else if (o == null)
            setContent(BigDecimal.ZERO);
        else if (getDBExternalFormat().equals("STRING"))
            setContent(parseGerman(o.toString()));
        else
            fromInternalString(o.toString());
    }
}
