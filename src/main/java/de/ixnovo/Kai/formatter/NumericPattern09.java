package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.B2DataElementKeyItem;

/**
 * NumericPattern09
 * <p>
 * neun Ziffern, keine Pruefziffer
 */
public class NumericPattern09 extends NumericPattern10 {
    /**
     * Constructor for NumericPattern09.
     */
    protected NumericPattern09() {
        // All-zero input is below the lower bound, so validation first replaces it with its
        // successor.
        item = new B2DataElementKeyItem(9, '9', '0', 1, true);
        name = "neun Ziffern, keine Prüfziffer";
        invNumRange[0] = "000000001";
        invNumRange[1] = "979999999";
    }

}
