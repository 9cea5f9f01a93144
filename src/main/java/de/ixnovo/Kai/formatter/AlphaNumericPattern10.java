/*
 * Ten-character alphanumeric format without incrementing or check digit; validation requires
 * exactly ten characters between "0000000001" and "ZZZZZZZZZZ" by character order, or the template
 * range.
 */
package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.B2DataElementKeyItem;

/**
 * AlphaNumericPattern10
 * <p>
 * zehn Zeichen, keine Pruefziffer
 */
public class AlphaNumericPattern10 extends AbstractPattern {

    protected AlphaNumericPattern10() {
        item = new B2DataElementKeyItem(10, 'X', ' ', 2, true);
        name = "zehn Zeichen, keine Prüfziffer";
        invNumRange[0] = "0000000001";
        invNumRange[1] = "ZZZZZZZZZZ";
    }

}
