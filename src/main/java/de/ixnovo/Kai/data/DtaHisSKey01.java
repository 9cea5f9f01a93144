package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Search key of the history queries: the inventory key and an extra SQL condition appended as given.
 */
public class DtaHisSKey01 extends B3DataGroupItem {
    public DtaInvPKey invPkey = new DtaInvPKey();
    public B2DataElementStringItem whereKlausel = new B2DataElementStringItem(255);

    public DtaHisSKey01() {
        registerItem("invPkey", invPkey);
        registerItem("whereKlausel", whereKlausel);
    }
}
