/*
 * Extends the label layout key with integer xpos and ypos items, so a position row is keyed by
 * layout plus both coordinates; the getters delegate down through the layout and label type keys.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table etipos: mandant, haushalt, etityp, etilay, xpos, ypos.
 */
public class DtaEtiPosPKey extends B3DataGroupItem {
    public DtaEtiLayPKey etiLayPKey = new DtaEtiLayPKey();
    public B2DataElementIntegerItem xpos = new B2DataElementIntegerItem(3);
    public B2DataElementIntegerItem ypos = new B2DataElementIntegerItem(3);

    public DtaEtiPosPKey() {
        registerItem("etiLayPKey", etiLayPKey);
        registerItem("xpos", xpos);
        registerItem("ypos", ypos);
    }

    public String getMandant() {
        return etiLayPKey.getMandant();
    }

    public String getBucKr() {
        return etiLayPKey.getBucKr();
    }
}
