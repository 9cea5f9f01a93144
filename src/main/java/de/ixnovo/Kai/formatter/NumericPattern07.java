package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.B2DataElementKeyItem;

/**
 * NumericPattern07
 * <p>
 * sieben Ziffern, keine Pruefziffer
 */
public class NumericPattern07 extends NumericPattern10 {
    /**
     * Constructor for NumericPattern07.
     */
    protected NumericPattern07() {
        item = new B2DataElementKeyItem(7, '9', '0', 1, true);
        name = "sieben Ziffern, keine Prüfziffer";
        invNumRange[0] = "0000001";
        // Numbers from 9800000 upward fail the range check unless they are in the template range.
        invNumRange[1] = "9799999";
    }

}
