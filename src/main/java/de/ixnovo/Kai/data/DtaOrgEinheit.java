/*
 * Combines the organisation unit key and its data as the sub-groups pKey and data of one record.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Organisation unit record.
 */
public class DtaOrgEinheit extends B3DataGroupItem {
    public DtaOrgEinheitPKey pKey = new DtaOrgEinheitPKey();
    public DtaOrgEinheitData data = new DtaOrgEinheitData();

    public DtaOrgEinheit() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
