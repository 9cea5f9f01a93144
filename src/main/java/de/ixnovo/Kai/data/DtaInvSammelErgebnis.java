/*
 * Reports the outcome for one entry of a bulk creation as four plain strings. nummer is a 30-wide
 * string here, not a formatter item as in DtaInvPKey, so the number comes back as stored text.
 * nummer and fremdschluessel have the same widths, 30 and 50, as the pairs that
 * DtaInvSammelNummern.add creates.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Result of one inventory of a bulk creation: number, foreign key, return code and message.
 */
public class DtaInvSammelErgebnis extends B3DataGroupItem {
    public B2DataElementStringItem nummer = new B2DataElementStringItem(30);
    public B2DataElementStringItem fremdschluessel = new B2DataElementStringItem(50);
    public B2DataElementStringItem returnCode = new B2DataElementStringItem(4);
    public B2DataElementStringItem message = new B2DataElementStringItem(255);

    public DtaInvSammelErgebnis() {
        super();
        registerItem("nummer", nummer);
        registerItem("fremdschluessel", fremdschluessel);
        registerItem("returnCode", returnCode);
        registerItem("message", message);
    }
}
