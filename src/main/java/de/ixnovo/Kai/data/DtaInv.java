/*
 * Couples key and data of one inventory into a record. Both parts are registered, as pKey and
 * data, only after the base constructor has run.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Inventory record (inventar / inventar_view).
 */
public class DtaInv extends B3DataGroupItem {
    public DtaInvPKey pKey = new DtaInvPKey();
    public DtaInvData data = new DtaInvData();

    public DtaInv() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
