package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Row of the resource id query.
 */
public class DtaResID extends B3DataGroupItem {
    public DtaResIDPKey pKey = new DtaResIDPKey();

    public DtaResID() {
        super();
        registerItem("pKey", pKey);
    }
}
