/*
 * Holds the status of a room in a count as an integer of width 1, plus a bemerkung string sized
 * 100, both registered under their column names.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table raumliste.
 */
public class DtaRaumListeData extends B3DataGroupItem {
    public B2DataElementIntegerItem status = new B2DataElementIntegerItem(1);
    public B2DataElementStringItem bemerkung = new B2DataElementStringItem(100);

    public DtaRaumListeData() {
        super();
        registerItem("status", status);
        registerItem("bemerkung", bemerkung);
    }
}
