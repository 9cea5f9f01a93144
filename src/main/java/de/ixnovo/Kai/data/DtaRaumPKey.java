/*
 * Keys a room by etageKey plus raum sized 6; the Buchungskreis comes from the manHH inside the
 * gebaeudeKey of etageKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table raeume.
 */
public class DtaRaumPKey extends B3DataGroupItem {
    public DtaEtagePKey etageKey = new DtaEtagePKey();
    public B2DataElementKeyItem raum = new B2DataElementKeyItem(6);

    public DtaRaumPKey() {
        super();
        registerItem("etageKey", etageKey);
        registerItem("raum", raum);
    }

    /**
     * Both getters walk etageKey, gebaeudeKey and manHH to reach mandant and haushalt.
     */
    public String getMandant() {
        return etageKey.gebaeudeKey.manHH.getMandant();
    }

    public String getBucKr() {
        return etageKey.gebaeudeKey.manHH.getBucKr();
    }
}
