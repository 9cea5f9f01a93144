/*
 * Combines the permission key and the permission data as the sub-groups pKey and data of one
 * record.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Permission record.
 */
public class DtaPerm extends B3DataGroupItem {
    public DtaPermPKey pKey = new DtaPermPKey();
    public DtaPermData data = new DtaPermData();

    public DtaPerm() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
