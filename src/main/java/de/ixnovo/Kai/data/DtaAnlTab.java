/*
 * Pairs the anltab key and data groups, registered in that order under "pKey" and "data".
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Record of table anltab.
 */
public class DtaAnlTab extends B3DataGroupItem {
    public DtaAnlTabPKey pKey = new DtaAnlTabPKey();
    public DtaAnlTabData data = new DtaAnlTabData();

    public DtaAnlTab() {
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
