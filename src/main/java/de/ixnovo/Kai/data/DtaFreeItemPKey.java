/*
 * Builds the composite key of a free-item definition by nesting the subtype key and adding an
 * 8-wide name. getMandant and getBucKr reach both values through typeKey.hauptTypeKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table freeitemsdef: mandant, haushalt, haupttyp, untertyp, name.
 */
public class DtaFreeItemPKey extends B3DataGroupItem {
    public DtaUTypePKey typeKey = new DtaUTypePKey();
    public B2DataElementKeyItem name = new B2DataElementKeyItem(8);

    public DtaFreeItemPKey() {
        registerItem("typeKey", typeKey);
        registerItem("name", name);
    }

    public String getMandant() {
        return typeKey.hauptTypeKey.getMandant();
    }

    public String getBucKr() {
        return typeKey.hauptTypeKey.getBucKr();
    }
}
