/*
 * Groups a subtype record from key and data, and passes bucKr through from the key, which reads it
 * from the nested main-type key.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Subtype record.
 */
public class DtaUType extends B3DataGroupItem {
    public DtaUTypePKey pKey = new DtaUTypePKey();
    public DtaUTypeData data = new DtaUTypeData();

    public DtaUType() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }

    public String getBucKr() {
        return pKey.getBucKr();
    }
}
