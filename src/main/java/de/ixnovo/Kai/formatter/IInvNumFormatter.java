/*
 * Inventory-number contract atop IFormatter: validation with a retrievable message, name, range,
 * and optional incrementing and check digits.
 */
package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.IFormatter;

public interface IInvNumFormatter extends IFormatter {
    boolean isValidInvNr(String s);

    String getLastError();

    String getName();

    String[] getInvNrRange();

    String incrementNumber(String s);

    String calcCheckSum(String s);

    boolean canIncrement();

    boolean hasCheckSum();
}
