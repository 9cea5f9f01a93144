/*
 * Combines the building key and its data group into one record, registered as pKey and data.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Record of table gebaeude.
 */
public class DtaGebaeude extends B3DataGroupItem {
    public DtaGebaeudePKey pKey = new DtaGebaeudePKey();
    public DtaGebaeudeData data = new DtaGebaeudeData();

    public DtaGebaeude() {
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
