/*
 * Keys an abistamm row by the shared mandant/haushalt pair plus a 10-wide abinummer, and exposes
 * both parts of the pair through getters.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table abistamm: mandant, haushalt, abinummer.
 */
public class DtaAbiStammPKey extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementKeyItem abinummer = new B2DataElementKeyItem(10);

    public DtaAbiStammPKey() {
        registerItem("manHH", manHH);
        registerItem("abinummer", abinummer);
    }

    public String getMandant() {
        return manHH.mandant.getContent();
    }

    /**
     * getBucKr returns the haushalt item, so this code uses haushalt as the Buchungskreis; both
     * getters use getContent rather than toString.
     */
    public String getBucKr() {
        return manHH.haushalt.getContent();
    }
}
