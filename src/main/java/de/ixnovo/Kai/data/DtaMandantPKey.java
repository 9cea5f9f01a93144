package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of a Buchungskreis: mandant and haushalt (buckr), the first part of nearly every key.
 */
public class DtaMandantPKey extends B3DataGroupItem {
    public B2DataElementKeyItem mandant = new B2DataElementKeyItem(3);
    public B2DataElementKeyItem haushalt = new B2DataElementKeyItem(4);

    public DtaMandantPKey() {
        super();
        registerItem("mandant", mandant);
        registerItem("haushalt", haushalt);
    }

    public String getMandant() {
        return mandant.getContent();
    }

    public String getBucKr() {
        return haushalt.getContent();
    }
}
