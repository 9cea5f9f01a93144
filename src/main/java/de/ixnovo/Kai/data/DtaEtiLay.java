/*
 * Pairs the label layout key with its data group; the haushalt can be both read and written
 * through this record.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Record of table etilay.
 */
public class DtaEtiLay extends B3DataGroupItem {
    public DtaEtiLayPKey pKey = new DtaEtiLayPKey();
    public DtaEtiLayData data = new DtaEtiLayData();

    public DtaEtiLay() {
        registerItem("pKey", pKey);
        registerItem("data", data);
    }

    public String getBucKr() {
        return pKey.getBucKr();
    }

    /**
     * Writes through pKey.etiTypPKey into its manHH.haushalt item, which is the same item getBucKr
     * reads back through pKey.getBucKr and etiTypPKey.getBucKr.
     */
    public void setBucKr(String bucKr) {
        pKey.etiTypPKey.setBucKr(bucKr);
    }
}
