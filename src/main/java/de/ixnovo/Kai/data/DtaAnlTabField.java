/*
 * Pairs the anltabfields key and data groups, registered in that order under "pKey" and "data".
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Record of table anltabfields.
 */
public class DtaAnlTabField extends B3DataGroupItem {
    public DtaAnlTabFieldPKey pKey = new DtaAnlTabFieldPKey();
    public DtaAnlTabFieldData data = new DtaAnlTabFieldData();

    public DtaAnlTabField() {
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
