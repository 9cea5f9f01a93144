/*
 * Pairs the etagen key with its data group as one floor record; getBucKr passes through the key to
 * the building key nested inside it.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Record of table etagen.
 */
public class DtaEtage extends B3DataGroupItem {
    public DtaEtagePKey pKey = new DtaEtagePKey();
    public DtaEtageData data = new DtaEtageData();

    public DtaEtage() {
        registerItem("pKey", pKey);
        registerItem("data", data);
    }

    public String getBucKr() {
        return pKey.getBucKr();
    }
}
