/*
 * Ten-digit numeric format without check digit; as canIncrement is true, AbstractPattern passes
 * dotted values through formatOutput and increments low values when validating.
 */
package de.ixnovo.Kai.formatter;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementKeyItem;

/**
 * NumericPattern10
 * <p>
 * zehn Ziffern, keine Pruefziffer
 */
public class NumericPattern10 extends AbstractPattern {
    /**
     * Constructor for NumericPattern10.
     */
    protected NumericPattern10() {
        item = new B2DataElementKeyItem(10, '9', '0', 1, true);
        name = "zehn Ziffern, keine Prüfziffer";
        invNumRange[0] = "0000000001";
        invNumRange[1] = "9799999999";
    }

    /**
     * Bei Eingaben mit Punkt wird der Teil vor dem Punkt mit Nullen aufgefuellt.
     *
     * @see de.ixnovo.Kai.formatter.IInvNumFormatter#isValidInvNr(String)
     */
    public boolean isValidInvNr(String s) {
        int pos = s.indexOf('.');
        // Text from the first dot on is dropped, e.g. "123.4" is checked as "123" filled with '0'
        // to item width.
        if (pos > -1)
            s = B2Convert.fill(s.substring(0, pos), item.extLen(), '0');
        return super.isValidInvNr(s);
    }

    public String incrementNumber(String s) {
        // Uses a clone so the shared item is untouched.
        B2DataElementKeyItem i = (B2DataElementKeyItem) item.clone();
        if (s == null || s.length() == 0)
            s = "00";
        s = s.trim();
        // E.g. "0000000041" becomes 42; non-numeric text fails here with NumberFormatException,
        // and item errors below are rethrown as that type.
        s = "" + (Long.valueOf(s) + 1);
        try {
            i.fromExternalString(s);
        } catch (Exception e) {
            throw new NumberFormatException(e.getMessage());
        }
        return i.toString();
    }

    public boolean canIncrement() {
        return true;
    }


}
