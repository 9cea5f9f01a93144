/*
 * Groups a stapel record from its key part and its one-field data part, registered as pKey and
 * data.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Stapel record.
 */
public class DtaStapel extends B3DataGroupItem {
    public DtaStapelPKey pKey = new DtaStapelPKey();
    public DtaStapelData data = new DtaStapelData();

    public DtaStapel() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
