/*
 * Ten-character alphanumeric format whose validation only rejects blank input, skipping the length
 * and range checks of the inherited isValidInvNr; formatting and parsing still go through the
 * ten-character item.
 */
package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.B2DataElementKeyItem;

public class GenericPattern10 extends AlphaNumericPattern10 {

    protected GenericPattern10() {
        item = new B2DataElementKeyItem(10, 'X', ' ', 2, true);
        name = "1 - 10 Zeichen, keine Prüfziffer";
        invNumRange[0] = "0000000001";
        invNumRange[1] = "ZZZZZZZZZZ";
    }

    @Override
    public boolean isValidInvNr(String s) {
        String error = null;
        if (s.trim().length() == 0) {
            error = "Inventarnummer erforderlich.";
        }
        lastError = error;
        return (error == null);
    }

}
