/*
 * Keys a main type by the manHH pair plus a 3-wide haupttyp code. The accessors read the manHH
 * item contents directly.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table haupttypen: mandant, haushalt, haupttyp.
 */
public class DtaHTypePKey extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementKeyItem haupttyp = new B2DataElementKeyItem(3);

    public DtaHTypePKey() {
        registerItem("manHH", manHH);
        registerItem("haupttyp", haupttyp);
    }

    public String getMandant() {
        return manHH.mandant.getContent();
    }

    /**
     * The Buchungskreis returned is the content of manHH.haushalt, as in DtaGebaeudePKey.
     */
    public String getBucKr() {
        return manHH.haushalt.getContent();
    }
}
