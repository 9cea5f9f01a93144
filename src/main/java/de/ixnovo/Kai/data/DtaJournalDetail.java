/*
 * Combines the journal detail key and the changed field data as the sub-groups pKey and data of
 * one record.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Journal detail record.
 */
public class DtaJournalDetail extends B3DataGroupItem {
    public DtaJournalDetailPKey pKey = new DtaJournalDetailPKey();
    public DtaJournalDetailData data = new DtaJournalDetailData();

    public DtaJournalDetail() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
