/*
 * Builds the label type key from the shared mandant/haushalt key and an etityp key item; getBucKr
 * and setBucKr read and write the same haushalt item, which the layout and position keys reach
 * through delegation.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table etityp: mandant, haushalt, etityp.
 */
public class DtaEtiTypPKey extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementKeyItem etityp = new B2DataElementKeyItem(20);

    public DtaEtiTypPKey() {
        registerItem("manHH", manHH);
        registerItem("etityp", etityp);
    }

    public String getMandant() {
        return manHH.mandant.getContent();
    }

    public String getBucKr() {
        return manHH.haushalt.getContent();
    }

    public void setBucKr(String bucKr) {
        manHH.haushalt.setContent(bucKr);
    }
}
