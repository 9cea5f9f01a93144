/*
 * Pairs a statistics key with its eleven counters as the sub-groups pKey and data, so one instance
 * carries a whole statistics row.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Row of the count statistics.
 */
public class DtaInvStatistik extends B3DataGroupItem {
    public DtaInvStatistikPKey pKey = new DtaInvStatistikPKey();
    public DtaInvStatistikData data = new DtaInvStatistikData();

    public DtaInvStatistik() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
