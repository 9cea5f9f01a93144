package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.B2DataElementKeyItem;

/**
 * NumericPattern08
 * <p>
 * acht Ziffern, keine Pruefziffer
 */
public class NumericPattern08 extends NumericPattern10 {
    /**
     * Constructor for NumericPattern08.
     */
    protected NumericPattern08() {
        // Input such as "123." is filled with zeros to eight digits before validation.
        item = new B2DataElementKeyItem(8, '9', '0', 1, true);
        name = "acht Ziffern, keine Prüfziffer";
        invNumRange[0] = "00000001";
        invNumRange[1] = "97999999";
    }

}
