/*
 * Combines the journal key and the journal data as the sub-groups pKey and data of one record.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Journal record.
 */
public class DtaJournal extends B3DataGroupItem {
    public DtaJournalPKey pKey = new DtaJournalPKey();
    public DtaJournalData data = new DtaJournalData();

    public DtaJournal() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
