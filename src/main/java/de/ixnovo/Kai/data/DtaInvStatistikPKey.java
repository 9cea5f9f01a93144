/*
 * Identifies a statistics row by the Buchungskreis key manHH, then abinummer sized 10 and gangnr
 * sized 3; the two key items sit beside the nested key, not inside it.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of the count statistics.
 */
public class DtaInvStatistikPKey extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementKeyItem abinummer = new B2DataElementKeyItem(10);
    public B2DataElementKeyItem gangnr = new B2DataElementKeyItem(3);

    public DtaInvStatistikPKey() {
        super();
        registerItem("manHH", manHH);
        registerItem("abinummer", abinummer);
        registerItem("gangnr", gangnr);
    }
}
