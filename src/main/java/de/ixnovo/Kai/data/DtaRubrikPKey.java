/*
 * Key of a rubrik: the nested mandant key followed by an eight-character rubrik key item.
 * getMandant and getBucKr pass their values straight through from the nested key.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table rubrik.
 */
public class DtaRubrikPKey extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementKeyItem rubrik = new B2DataElementKeyItem(8);

    public DtaRubrikPKey() {
        super();
        registerItem("manHH", manHH);
        registerItem("rubrik", rubrik);
    }

    public String getMandant() {
        return manHH.getMandant();
    }

    public String getBucKr() {
        return manHH.getBucKr();
    }
}
