/*
 * Holds a label sized 100 and a fremdschluessel sized 50 for one organisation unit, both
 * registered under their column names.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table orgeinheit.
 */
public class DtaOrgEinheitData extends B3DataGroupItem {
    public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(100);
    public B2DataElementStringItem fremdschluessel = new B2DataElementStringItem(50);

    public DtaOrgEinheitData() {
        super();
        registerItem("bezeichnung", bezeichnung);
        registerItem("fremdschluessel", fremdschluessel);
    }
}
