/*
 * Pairs the freeitemsdef key with its definition data as one record; getBucKr passes through to
 * the key.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Record of table freeitemsdef.
 */
public class DtaFreeItem extends B3DataGroupItem {
    public DtaFreeItemPKey pKey = new DtaFreeItemPKey();
    public DtaFreeItemData data = new DtaFreeItemData();

    public DtaFreeItem() {
        registerItem("pKey", pKey);
        registerItem("data", data);
    }

    public String getBucKr() {
        return pKey.getBucKr();
    }
}
