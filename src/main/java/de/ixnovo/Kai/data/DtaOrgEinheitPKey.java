/*
 * Keys an organisation unit by the Buchungskreis key manHH plus orgeinheit sized 10, the size of
 * orgEinheit in DtaInvTmpData.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table orgeinheit.
 */
public class DtaOrgEinheitPKey extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementKeyItem orgeinheit = new B2DataElementKeyItem(10);

    public DtaOrgEinheitPKey() {
        super();
        registerItem("manHH", manHH);
        registerItem("orgeinheit", orgeinheit);
    }

    /**
     * getMandant and getBucKr read through manHH to its mandant and haushalt items.
     */
    public String getMandant() {
        return manHH.getMandant();
    }

    public String getBucKr() {
        return manHH.getBucKr();
    }
}
