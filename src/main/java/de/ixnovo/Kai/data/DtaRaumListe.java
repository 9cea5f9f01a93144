/*
 * Pairs a room list key with its data; getMandant returns the mandant reached through the gangkey,
 * abikey and manHH chain of the key.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Room list record of a count.
 */
public class DtaRaumListe extends B3DataGroupItem {
    public DtaRaumListePKey pKey = new DtaRaumListePKey();
    public DtaRaumListeData data = new DtaRaumListeData();

    public DtaRaumListe() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }

    public String getMandant() {
        return pKey.getMandant();
    }
}
