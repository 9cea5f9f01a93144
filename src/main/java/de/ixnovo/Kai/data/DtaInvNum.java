package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Row of the inventory number query.
 */
public class DtaInvNum extends B3DataGroupItem {
    public DtaInvPKey pKey = new DtaInvPKey();

    public DtaInvNum() {
        super();
        registerItem("pKey", pKey);
    }
}
