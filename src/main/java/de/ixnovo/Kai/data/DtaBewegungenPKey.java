/*
 * Extends the inventory key with a rubrik key item and a running number lfdnr; DtaBewColValuePKey
 * and DtaBewegungenPutResponse embed this key, so a change here alters both.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table bewegungen: mandant, haushalt, nummer, rubrik, lfdnr.
 */
public class DtaBewegungenPKey extends B3DataGroupItem {
    public DtaInvPKey invPKey = new DtaInvPKey();
    public B2DataElementKeyItem rubrik = new B2DataElementKeyItem(8);
    public B2DataElementIntegerItem lfdnr = new B2DataElementIntegerItem(8);

    public DtaBewegungenPKey() {
        registerItem("invPKey", invPKey);
        registerItem("rubrik", rubrik);
        registerItem("lfdnr", lfdnr);
    }
}
