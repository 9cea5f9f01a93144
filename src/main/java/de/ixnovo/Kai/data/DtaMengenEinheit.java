/*
 * Combines the unit key and the unit data as the sub-groups pKey and data of one record.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Unit record.
 */
public class DtaMengenEinheit extends B3DataGroupItem {
    public DtaMengenEinheitPKey pKey = new DtaMengenEinheitPKey();
    public DtaMengenEinheitData data = new DtaMengenEinheitData();

    public DtaMengenEinheit() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
