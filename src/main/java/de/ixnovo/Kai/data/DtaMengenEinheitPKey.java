/*
 * Keys a unit by the Buchungskreis key manHH plus einheit sized 3, the same size as einheit in
 * DtaInvTmpData.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table mengeneinheit.
 */
public class DtaMengenEinheitPKey extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementKeyItem einheit = new B2DataElementKeyItem(3);

    public DtaMengenEinheitPKey() {
        super();
        registerItem("manHH", manHH);
        registerItem("einheit", einheit);
    }

    /**
     * Both getters read the mandant and haushalt contents through the nested manHH key.
     */
    public String getMandant() {
        return manHH.getMandant();
    }

    public String getBucKr() {
        return manHH.getBucKr();
    }
}
