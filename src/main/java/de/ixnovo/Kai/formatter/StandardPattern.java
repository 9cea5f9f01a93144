/*
 * Ten-digit format whose last digit is a modulo-11 check digit over the first nine. Validation
 * adds the check-digit test on top of AbstractPattern's length and range checks, skipping it for
 * template-range numbers; incrementNumber and calcCheckSum rebuild numbers with a fresh check
 * digit.
 */
package de.ixnovo.Kai.formatter;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.Kai.Methods;

/**
 * StandardPattern
 * <p>
 * zehn Ziffern mit Pruefziffer
 */
public class StandardPattern extends AbstractPattern {
    /**
     * Constructor for StandardPattern.
     */
    protected StandardPattern() {
        item = new B2DataElementKeyItem(10, '9', '0', 1, true);
        name = "Standard-Inventarnummer";
        invNumRange[0] = "0000000019";
        invNumRange[1] = "9799999999";
    }

    /**
     * Bei Eingaben mit Punkt wird der Teil vor dem Punkt mit Nullen aufgefuellt.
     *
     * @see de.ixnovo.Kai.formatter.IInvNumFormatter#isValidInvNr(String)
     */
    public boolean isValidInvNr(String s) {
        boolean ok = true;
        int pos = s.indexOf('.');
        // A value starting with a dot is accepted at once, leaving lastError as it was.
        if (pos == 0)
            return true;
        else if (pos > 0)
            return isValidInvNr(B2Convert.fill(s.substring(0, pos), item.extLen(), '0'));
        else
            try {
                // A value passing the base checks must also have its tenth digit equal modulo11 of
                // the first nine, unless it lies in the template range; any exception counts as
                // invalid.
                if (!super.isValidInvNr(s))
                    ok = false;
                else if (!isInTemplateRange(s)
                        && !B2Utils.modulo11(s.substring(0, 9)).equals(s.substring(9, 10))) {
                    lastError = "Ungültige Inventarnummer.";
                    ok = false;
                }
            } catch (Exception e) {
                lastError = "Ungültige Inventarnummer.";
                ok = false;
            }
        return ok;
    }

    public boolean isInTemplateRange(String s) {
        boolean ok = true;
        int pos = s.indexOf('.');
        if (pos > -1)
            s = B2Convert.fill(s.substring(0, pos), item.extLen(), '0');
        ok = Methods.isInTemplateRange(s);
        return ok;
    }

    public String incrementNumber(String s) {
        B2DataElementKeyItem i = (B2DataElementKeyItem) item.clone();
        if (s == null || s.length() == 0)
            s = "0000000000";
        // Drops the old check digit, increments the nine-digit base and appends a new check digit;
        // input shorter than nine characters throws StringIndexOutOfBoundsException.
        s = s.substring(0, i.extLen() - 1);
        s = "" + (Long.valueOf(s) + 1);
        try {
            i.fromExternalString(s + B2Utils.modulo11(s));
        } catch (Exception e) {
            throw new NumberFormatException(e.getMessage());
        }
        return i.toString();
    }

    public String calcCheckSum(String s) {
        if (s == null || s.length() == 0)
            s = "0000000000";
        s = s.substring(0, item.extLen() - 1);
        return s + B2Utils.modulo11(s);
    }

    public boolean canIncrement() {
        return true;
    }

    public boolean hasCheckSum() {
        return true;
    }

}
