/*
 * Groups the two string items of a bereich row, bezeichnung and fremdschluessel, each registered
 * under a name equal to its field name.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table bereich.
 */
public class DtaBereichData extends B3DataGroupItem {
    public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(100);
    public B2DataElementStringItem fremdschluessel = new B2DataElementStringItem(50);

    public DtaBereichData() {
        registerItem("bezeichnung", bezeichnung);
        registerItem("fremdschluessel", fremdschluessel);
    }
}
