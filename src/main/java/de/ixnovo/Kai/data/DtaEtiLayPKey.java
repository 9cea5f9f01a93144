/*
 * Extends the label type key with an etilay key item; both getters delegate to DtaEtiTypPKey, so
 * mandant and haushalt are held only once, inside that nested key.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table etilay: mandant, haushalt, etityp, etilay.
 */
public class DtaEtiLayPKey extends B3DataGroupItem {
    public DtaEtiTypPKey etiTypPKey = new DtaEtiTypPKey();
    public B2DataElementKeyItem etilay = new B2DataElementKeyItem(20);

    public DtaEtiLayPKey() {
        registerItem("etiTypPKey", etiTypPKey);
        registerItem("etilay", etilay);
    }

    public String getMandant() {
        return etiTypPKey.getMandant();
    }

    public String getBucKr() {
        return etiTypPKey.getBucKr();
    }
}
