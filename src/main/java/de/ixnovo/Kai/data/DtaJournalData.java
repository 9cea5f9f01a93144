/*
 * Holds the columns of a journal row as items registered under their column names, with rc an
 * integer of width 4 and hasdetail a boolean.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table journal.
 */
public class DtaJournalData extends B3DataGroupItem {
    public B2DataElementStringItem userid = new B2DataElementStringItem(50);
    public B2DataElementStringItem tac = new B2DataElementStringItem(12);
    public B2DataElementStringItem opc = new B2DataElementStringItem(4);
    public B2DataElementIntegerItem rc = new B2DataElementIntegerItem(4);
    public B2DataElementStringItem msg = new B2DataElementStringItem(255);
    /**
     * Detail rows use the same manHH and zeitstempel as this row's key plus a running lfdnr, see
     * DtaJournalDetailPKey.
     */
    public B2DataElementBooleanItem hasdetail = new B2DataElementBooleanItem();

    public DtaJournalData() {
        super();
        registerItem("userid", userid);
        registerItem("tac", tac);
        registerItem("opc", opc);
        registerItem("rc", rc);
        registerItem("msg", msg);
        registerItem("hasdetail", hasdetail);
    }
}
