/*
 * Extends the journal key by the integer lfdnr of width 4, so one journal row keyed by manHH and
 * zeitstempel can own several detail rows that differ only in lfdnr.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table journaldetail.
 */
public class DtaJournalDetailPKey extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementKeyItem zeitstempel = new B2DataElementKeyItem(18);
    public B2DataElementIntegerItem lfdnr = new B2DataElementIntegerItem(4);

    public DtaJournalDetailPKey() {
        super();
        registerItem("manHH", manHH);
        registerItem("zeitstempel", zeitstempel);
        registerItem("lfdnr", lfdnr);
    }
}
