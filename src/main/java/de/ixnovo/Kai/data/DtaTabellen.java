/*
 * Groups a table entry from key and data, and forwards reading and writing of bucKr to the key,
 * which keeps it inside its nested mandant key.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Table entry record.
 */
public class DtaTabellen extends B3DataGroupItem {
    public DtaTabellenPKey pKey = new DtaTabellenPKey();
    public DtaTabellenData data = new DtaTabellenData();

    public DtaTabellen() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }

    public String getBucKr() {
        return pKey.getBucKr();
    }

    public void setBucKr(String bucKr) {
        pKey.setBucKr(bucKr);
    }
}
