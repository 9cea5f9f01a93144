/*
 * Pairs a room key with its data; getBucKr returns the haushalt reached through the etageKey,
 * gebaeudeKey and manHH of the key.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Room record.
 */
public class DtaRaum extends B3DataGroupItem {
    public DtaRaumPKey pKey = new DtaRaumPKey();
    public DtaRaumData data = new DtaRaumData();

    public DtaRaum() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }

    public String getBucKr() {
        return pKey.getBucKr();
    }
}
