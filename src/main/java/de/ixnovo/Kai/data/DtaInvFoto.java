/*
 * Combines the photo key and the photo data group into one record, registered as pKey and data
 * after the base constructor.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Photo of an inventory (table inventarfoto).
 */
public class DtaInvFoto extends B3DataGroupItem {
    public DtaInvFotoPKey pKey = new DtaInvFotoPKey();
    public DtaInvFotoData data = new DtaInvFotoData();

    public DtaInvFoto() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
