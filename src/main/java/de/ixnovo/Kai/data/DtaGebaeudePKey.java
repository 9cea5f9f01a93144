/*
 * Keys a building by the mandant/haushalt pair in manHH plus a 10-wide building code. Its
 * accessors read the contents of the two manHH items directly.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table gebaeude: mandant, haushalt, gebaeude.
 */
public class DtaGebaeudePKey extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementKeyItem gebaeude = new B2DataElementKeyItem(10);

    public DtaGebaeudePKey() {
        registerItem("manHH", manHH);
        registerItem("gebaeude", gebaeude);
    }

    public String getMandant() {
        return manHH.mandant.getContent();
    }

    /**
     * The Buchungskreis returned here is the content of the haushalt item of manHH.
     */
    public String getBucKr() {
        return manHH.haushalt.getContent();
    }
}
