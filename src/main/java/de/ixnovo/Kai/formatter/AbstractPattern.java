/*
 * Base for inventory-number formatters: subclass constructors fill the key item, display name and
 * from/to range that the methods here read. formatOutput and parseInput convert through the one
 * shared item, overwriting its state. isValidInvNr stores its message in lastError, which
 * getLastError returns once and then clears. Incrementing and check digits stay off unless a
 * subclass overrides them.
 */
package de.ixnovo.Kai.formatter;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.Kai.Methods;

public abstract class AbstractPattern implements IInvNumFormatter {
    protected String lastError;
    protected String name;
    protected String[] invNumRange = new String[2];
    protected B2DataElementKeyItem item = null;

    protected AbstractPattern() {
    }

    public String formatOutput(String s) {
        try {
            // wenn in diesem Modus inkrementiert werden kann,
            // wurde evtl. schon formatiert
            if (canIncrement()) {
                if (s.indexOf('.') != -1)
                    return s;
            }
            item.fromExternalString(s);
            return item.toString();
        } catch (Exception e) {
            // Any conversion failure is logged and the input is shown unchanged rather than
            // thrown.
            B2Protocol.getInstance().printError(e);
            return s;
        }

    }

    public String parseInput(String s) {
        if (s.length() > 0 && s.indexOf('.') == -1) {
            item.fromExternalString(s);
            s = item.toExternalString();
        }
        return s;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return item.extLen();
    }
    public String[] getInvNrRange() {
        return invNumRange;
    }
    /**
     * Comparison is lexicographic via String.compareTo, so bounds are inclusive by character order
     * and lowercase letters fall above 'Z'; a null lower bound rejects all, a null upper bound
     * leaves the range open.
     */
    protected boolean isInNumRange(String[] range, String nr) {
        String from = range[0];
        if (from == null)
            return false;
        if (range[1] == null)
            return (nr.compareTo(from) >= 0);
        else
            return (nr.compareTo(from) >= 0 && nr.compareTo(range[1]) <= 0);
    }

    public boolean isValidInvNr(String s) {
        String error = null;
        boolean ok = false;
        // When incrementing is supported, input sorting below the lower bound is first replaced by
        // incrementNumber, e.g. StandardPattern turns "0000000005" (below "0000000019") into the
        // next number after its first nine digits; a failed increment is only logged.
        if(s.compareTo(invNumRange[0])<0 && canIncrement()) {
            try {
                s=incrementNumber(s);
            } catch (Exception e) {
                B2Protocol.getInstance().printError(e);
            }
        }
        if (s.trim().length() == 0)
            error = "Inventarnummer erforderlich.";
        else if (s.trim().length() != item.extLen()) {
            error = "Inventarnummer muss " + item.extLen() + "stellig sein.";
        } else {
            ok = isInNumRange(invNumRange, s) || Methods.isInTemplateRange(s);
            if (!ok)
                error = "Ungültige Inventarnummer.";
        }

        lastError = error;
        // The result depends only on the error of this call, not on ok.
        return (error == null);
    }
    public String getLastError() {
        String help = lastError;
        lastError = null;
        return help;
    }

    public String incrementNumber(String s) {
        throw new RuntimeException("NOT IMPLEMENTED: incrementNumber");
    }

    public String calcCheckSum(String s) {
        throw new RuntimeException("NOT IMPLEMENTED: calcCheckSum");
    }

    public boolean canIncrement() {
        return false;
    }

    public boolean hasCheckSum() {
        return false;
    }

}
