/*
 * Holds only the label of a unit, a string sized 100 registered under its column name bezeichnung.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table mengeneinheit.
 */
public class DtaMengenEinheitData extends B3DataGroupItem {
    public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(100);

    public DtaMengenEinheitData() {
        super();
        registerItem("bezeichnung", bezeichnung);
    }
}
