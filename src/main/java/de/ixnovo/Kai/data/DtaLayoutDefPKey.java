/*
 * Keys a layout definition by the Buchungskreis key, userid sized 50 and layout sized 8.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table layoutdef.
 */
public class DtaLayoutDefPKey extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementKeyItem userid = new B2DataElementKeyItem(50);
    public B2DataElementKeyItem layout = new B2DataElementKeyItem(8);

    public DtaLayoutDefPKey() {
        super();
        registerItem("manHH", manHH);
        registerItem("userid", userid);
        registerItem("layout", layout);
    }

    /**
     * getMandant and getBucKr pass straight through to the nested manHH key, returning the content
     * of its mandant and haushalt items.
     */
    public String getMandant() {
        return manHH.getMandant();
    }

    public String getBucKr() {
        return manHH.getBucKr();
    }
}
