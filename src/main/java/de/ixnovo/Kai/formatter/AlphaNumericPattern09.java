/*
 * Nine-character variant of AlphaNumericPattern10: validation and formatting are inherited, only
 * the key item width, display name and lexicographic range bounds are replaced.
 */
package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.B2DataElementKeyItem;

/**
 * AlphaNumericPattern09
 * <p>
 * neun Zeichen, keine Pruefziffer
 */
public class AlphaNumericPattern09 extends AlphaNumericPattern10 {

    protected AlphaNumericPattern09() {
        item = new B2DataElementKeyItem(9, 'X', ' ', 2, true);
        name = "neun Zeichen, keine Prüfziffer";
        invNumRange[0] = "000000001";
        invNumRange[1] = "ZZZZZZZZZ";
    }

}
