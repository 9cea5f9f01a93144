/*
 * Keys a journal row by the Buchungskreis key manHH plus a zeitstempel key sized 18; journal
 * detail keys repeat both parts.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table journal.
 */
public class DtaJournalPKey extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementKeyItem zeitstempel = new B2DataElementKeyItem(18);

    public DtaJournalPKey() {
        super();
        registerItem("manHH", manHH);
        registerItem("zeitstempel", zeitstempel);
    }
}
