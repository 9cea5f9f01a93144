/*
 * Combines the bewcolvalue key, which is a movement key plus a free item name, with the data group
 * holding that item's value.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Record of table bewcolvalue.
 */
public class DtaBewColValue extends B3DataGroupItem {
    public DtaBewColValuePKey pKey = new DtaBewColValuePKey();
    public DtaBewColValueData data = new DtaBewColValueData();

    public DtaBewColValue() {
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
