/*
 * Searches inventories by the manHH pair and a 50-wide foreign key. The width matches
 * DtaInvData.fremdschluessel, so any stored value fits the search item.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Search key of an inventory by foreign key.
 */
public class DtaInvFremdSKey extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementStringItem fremdschluessel = new B2DataElementStringItem(50);

    public DtaInvFremdSKey() {
        super();
        registerItem("manHH", manHH);
        registerItem("fremdschluessel", fremdschluessel);
    }
}
