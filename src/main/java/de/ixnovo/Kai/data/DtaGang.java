/*
 * Pairs the walk key with its data group, so one object carries a whole walk record as pKey and
 * data.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Record of table gangliste.
 */
public class DtaGang extends B3DataGroupItem {
    public DtaGangPKey pKey = new DtaGangPKey();
    public DtaGangData data = new DtaGangData();

    public DtaGang() {
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
