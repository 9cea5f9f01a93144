package de.ixnovo.DataItems;

import java.math.BigDecimal;

/**
 * Zahlenfeld. Ein leeres Zahlenfeld hat den Wert 0.
 */
public abstract class B2DataElementNumericItem extends B2DataElementItem {
    private static final long serialVersionUID = 1L;

    protected B2DataElementNumericItem(int len) {
        super(len);
    }

    public abstract boolean isContentZero();

    /** Wert als BigDecimal */
    public abstract BigDecimal getDecimalValue();

    @Override
    public boolean isContentEmpty() {
        return isContentZero();
    }

    @Override
    public boolean isContentEqual(B2DataItem item) {
        if (item instanceof B2DataElementNumericItem)
            return getDecimalValue().compareTo(((B2DataElementNumericItem) item).getDecimalValue()) == 0;
        return super.isContentEqual(item);
    }

    /** Zahl aus Text: Blanks zählen nicht, leer ist 0, Tausenderpunkte werden entfernt und ',' ist das Dezimalzeichen. */
    static BigDecimal parseGerman(String s) {
        String v = s == null ? "" : s.trim();
        if (v.isEmpty()) return BigDecimal.ZERO;
        boolean neg = false;
        if (v.endsWith("-")) {
            neg = true;
            v = v.substring(0, v.length() - 1).trim();
        }
        v = v.replace(".", "").replace(',', '.');
        BigDecimal d = new BigDecimal(v);
        return neg ? d.negate() : d;
    }

    /** Zahl aus interner Form (Punkt als Dezimalzeichen); leer ist 0. */
    static BigDecimal parseInternal(String s) {
        String v = s == null ? "" : s.trim();
        if (v.isEmpty()) return BigDecimal.ZERO;
        if (v.endsWith("-")) return parseInternal(v.substring(0, v.length() - 1)).negate();
        if (v.indexOf(',') >= 0) return parseGerman(v);
        return new BigDecimal(v);
    }
}
