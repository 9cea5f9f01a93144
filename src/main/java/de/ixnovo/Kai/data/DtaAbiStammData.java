/*
 * Holds the non-key columns of an abistamm row (description, dates, status, leader, flag, cycle)
 * as typed data items.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table abistamm (inventory header).
 */
public class DtaAbiStammData extends B3DataGroupItem {
    public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(50);
    /**
     * Four date items in all: datumzugang, datumstart and datumende here, and datumstatus, which
     * is declared and registered directly after status.
     */
    public B2DataElementDateItem datumzugang = new B2DataElementDateItem();
    public B2DataElementDateItem datumstart = new B2DataElementDateItem();
    public B2DataElementDateItem datumende = new B2DataElementDateItem();
    /**
     * An integer item of width 2, unlike the string items, whose numbers are maximum lengths such
     * as 50 for bezeichnung and inventurleiter.
     */
    public B2DataElementIntegerItem status = new B2DataElementIntegerItem(2);
    public B2DataElementDateItem datumstatus = new B2DataElementDateItem();
    public B2DataElementStringItem inventurleiter = new B2DataElementStringItem(50);
    /**
     * The only boolean item in this group; zyklus after it is a string of up to 12 characters, not
     * a number.
     */
    public B2DataElementBooleanItem ersterf = new B2DataElementBooleanItem();
    public B2DataElementStringItem zyklus = new B2DataElementStringItem(12);

    /**
     * Each name passed matches its field name exactly, and no item gets setDbFieldName, unlike
     * hauptTyp and unterTyp in the abibereich data.
     */
    public DtaAbiStammData() {
        registerItem("bezeichnung", bezeichnung);
        registerItem("datumzugang", datumzugang);
        registerItem("datumstart", datumstart);
        registerItem("datumende", datumende);
        registerItem("status", status);
        registerItem("datumstatus", datumstatus);
        registerItem("inventurleiter", inventurleiter);
        registerItem("ersterf", ersterf);
        registerItem("zyklus", zyklus);
    }
}
