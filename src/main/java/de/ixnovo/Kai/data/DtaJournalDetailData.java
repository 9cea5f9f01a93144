/*
 * Records one field change: the field name sized 50 and the old and new values, both plain strings
 * sized 255, all registered under their column names.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table journaldetail.
 */
public class DtaJournalDetailData extends B3DataGroupItem {
    public B2DataElementStringItem feldname = new B2DataElementStringItem(50);
    public B2DataElementStringItem alterwert = new B2DataElementStringItem(255);
    public B2DataElementStringItem neuerwert = new B2DataElementStringItem(255);

    public DtaJournalDetailData() {
        super();
        registerItem("feldname", feldname);
        registerItem("alterwert", alterwert);
        registerItem("neuerwert", neuerwert);
    }
}
