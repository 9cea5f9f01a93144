/*
 * Pairs the ergebnisliste key, built on the inventory master key, with its twenty data items as
 * one result list record.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Record of table ergebnisliste.
 */
public class DtaErgListe extends B3DataGroupItem {
    public DtaErgListePKey pKey = new DtaErgListePKey();
    public DtaErgListeData data = new DtaErgListeData();

    public DtaErgListe() {
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
