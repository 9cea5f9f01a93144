/*
 * Pairs the label type key with its data group as one record; the key's setBucKr is reached
 * through pKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Record of table etityp.
 */
public class DtaEtiTyp extends B3DataGroupItem {
    public DtaEtiTypPKey pKey = new DtaEtiTypPKey();
    public DtaEtiTypData data = new DtaEtiTypData();

    public DtaEtiTyp() {
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
