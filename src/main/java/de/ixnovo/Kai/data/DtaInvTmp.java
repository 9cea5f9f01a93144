package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Inventory record changed during a count (table inventartmp).
 */
public class DtaInvTmp extends B3DataGroupItem {
    public DtaZaehlListePKey pKey = new DtaZaehlListePKey();
    public DtaInvTmpData data = new DtaInvTmpData();

    public DtaInvTmp() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
