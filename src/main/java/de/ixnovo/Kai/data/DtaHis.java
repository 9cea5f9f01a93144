/*
 * Combines the history key and its data group into one record, registered as pKey and data.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Record of table historie.
 */
public class DtaHis extends B3DataGroupItem {
    public DtaHisPKey pKey = new DtaHisPKey();
    public DtaHisData data = new DtaHisData();

    public DtaHis() {
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
