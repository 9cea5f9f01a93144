/*
 * Keys a permission row by mandant sized 3, userid sized 50 and buckr sized 4, as three flat key
 * items rather than a nested DtaMandantPKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table permissions.
 */
public class DtaPermPKey extends B3DataGroupItem {
    public B2DataElementKeyItem mandant = new B2DataElementKeyItem(3);
    public B2DataElementKeyItem userid = new B2DataElementKeyItem(50);
    public B2DataElementKeyItem buckr = new B2DataElementKeyItem(4);

    public DtaPermPKey() {
        super();
        registerItem("mandant", mandant);
        registerItem("userid", userid);
        registerItem("buckr", buckr);
    }
}
