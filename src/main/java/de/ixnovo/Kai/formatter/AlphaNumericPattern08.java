/*
 * Eight-character variant of AlphaNumericPattern10: validation and formatting are inherited, only
 * the key item width, display name and lexicographic range bounds are replaced.
 */
package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.B2DataElementKeyItem;

/**
 * AlphaNumericPattern08
 * <p>
 * acht Zeichen, keine Pruefziffer
 */
public class AlphaNumericPattern08 extends AlphaNumericPattern10 {

    protected AlphaNumericPattern08() {
        item = new B2DataElementKeyItem(8, 'X', ' ', 2, true);
        name = "acht Zeichen, keine Prüfziffer";
        invNumRange[0] = "00000001";
        invNumRange[1] = "ZZZZZZZZ";
    }

}
