/*
 * Combines the main-type key and its data group into one record, registered as pKey and data.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Record of table haupttypen.
 */
public class DtaHType extends B3DataGroupItem {
    public DtaHTypePKey pKey = new DtaHTypePKey();
    public DtaHTypeData data = new DtaHTypeData();

    public DtaHType() {
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
