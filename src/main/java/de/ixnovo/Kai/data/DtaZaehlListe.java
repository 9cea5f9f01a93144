/*
 * Groups a count-list entry from its key part and its data part of soll and ist values, registered
 * as pKey and data.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Count list record.
 */
public class DtaZaehlListe extends B3DataGroupItem {
    public DtaZaehlListePKey pKey = new DtaZaehlListePKey();
    public DtaZaehlListeData data = new DtaZaehlListeData();

    public DtaZaehlListe() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
