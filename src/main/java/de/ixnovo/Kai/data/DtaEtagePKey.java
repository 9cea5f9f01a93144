/*
 * Extends the building key with an etage key item; both getters delegate to DtaGebaeudePKey rather
 * than reaching into nested items, so only that class knows its own layout.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table etagen: mandant, haushalt, gebaeude, etage.
 */
public class DtaEtagePKey extends B3DataGroupItem {
    public DtaGebaeudePKey gebaeudeKey = new DtaGebaeudePKey();
    public B2DataElementKeyItem etage = new B2DataElementKeyItem(4);

    public DtaEtagePKey() {
        registerItem("gebaeudeKey", gebaeudeKey);
        registerItem("etage", etage);
    }

    public String getMandant() {
        return gebaeudeKey.getMandant();
    }

    public String getBucKr() {
        return gebaeudeKey.getBucKr();
    }
}
