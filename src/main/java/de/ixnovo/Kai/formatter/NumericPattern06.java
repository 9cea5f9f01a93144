package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.B2DataElementKeyItem;

/**
 * NumericPattern06
 * <p>
 * sechs Ziffern, keine Pruefziffer
 */
public class NumericPattern06 extends NumericPattern10 {
    /**
     * Constructor for NumericPattern06.
     */
    protected NumericPattern06() {
        // Inherits incrementing and dot handling from NumericPattern10. Only the length and the
        // bounds differ.
        item = new B2DataElementKeyItem(6, '9', '0', 1, true);
        name = "sechs Ziffern, keine Prüfziffer";
        invNumRange[0] = "000001";
        invNumRange[1] = "979999";
    }

}
