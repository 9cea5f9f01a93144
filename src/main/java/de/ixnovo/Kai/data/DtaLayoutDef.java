/*
 * Combines the layout key and the layout data as the sub-groups pKey and data of one record.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Layout definition record.
 */
public class DtaLayoutDef extends B3DataGroupItem {
    public DtaLayoutDefPKey pKey = new DtaLayoutDefPKey();
    public DtaLayoutDefData data = new DtaLayoutDefData();

    public DtaLayoutDef() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
