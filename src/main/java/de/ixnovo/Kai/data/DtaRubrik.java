/*
 * Groups a rubrik record from a key part and a data part, both registered by name, and shows the
 * record as the text of its bezeichnung item.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Rubrik record.
 */
public class DtaRubrik extends B3DataGroupItem {
    public DtaRubrikPKey pKey = new DtaRubrikPKey();
    public DtaRubrikData data = new DtaRubrikData();

    public DtaRubrik() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }

    /**
     * Die Bezeichnung der Rubrik (Sortierschluessel "Bezeichnung").
     */
    @Override
    public String toString() {
        return data.bezeichnung.toString();
    }
}
