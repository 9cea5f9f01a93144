/*
 * Describes one field of an anltab row: its label, data type, size and the formatting, formula,
 * value and update settings, as 18 items registered in declaration order.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table anltabfields.
 */
public class DtaAnlTabFieldData extends B3DataGroupItem {
    public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(50);
    public B2DataElementStringItem datatyp = new B2DataElementStringItem(10);
    /**
     * len has width 3 and scale width 2, so they hold a field's length and decimal places as
     * separate integers.
     */
    public B2DataElementIntegerItem len = new B2DataElementIntegerItem(3);
    public B2DataElementIntegerItem scale = new B2DataElementIntegerItem(2);
    /**
     * These four formatting options are stored as one-digit integer items rather than as boolean
     * items.
     */
    public B2DataElementIntegerItem withthousandseparator = new B2DataElementIntegerItem(1);
    public B2DataElementIntegerItem withleadingzeroes = new B2DataElementIntegerItem(1);
    public B2DataElementIntegerItem blankwhenzeroes = new B2DataElementIntegerItem(1);
    public B2DataElementIntegerItem withsign = new B2DataElementIntegerItem(1);
    public B2DataElementStringItem keyformat = new B2DataElementStringItem(12);
    /**
     * fillchar and updatemode are single-character strings; the other string items range from 8 to
     * 50 characters.
     */
    public B2DataElementStringItem fillchar = new B2DataElementStringItem(1);
    public B2DataElementStringItem alignment = new B2DataElementStringItem(12);
    public B2DataElementStringItem dateformat = new B2DataElementStringItem(10);
    public B2DataElementStringItem modus = new B2DataElementStringItem(8);
    public B2DataElementStringItem kategorie = new B2DataElementStringItem(8);
    /**
     * formel and werte are the longest items at 255 characters each, the same length as formel in
     * the abibereich data.
     */
    public B2DataElementStringItem formel = new B2DataElementStringItem(255);
    public B2DataElementStringItem werte = new B2DataElementStringItem(255);
    public B2DataElementStringItem source = new B2DataElementStringItem(8);
    public B2DataElementStringItem updatemode = new B2DataElementStringItem(1);

    /**
     * All 18 items are registered under names identical to their fields, and none gets
     * setDbFieldName.
     */
    public DtaAnlTabFieldData() {
        registerItem("bezeichnung", bezeichnung);
        registerItem("datatyp", datatyp);
        registerItem("len", len);
        registerItem("scale", scale);
        registerItem("withthousandseparator", withthousandseparator);
        registerItem("withleadingzeroes", withleadingzeroes);
        registerItem("blankwhenzeroes", blankwhenzeroes);
        registerItem("withsign", withsign);
        registerItem("keyformat", keyformat);
        registerItem("fillchar", fillchar);
        registerItem("alignment", alignment);
        registerItem("dateformat", dateformat);
        registerItem("modus", modus);
        registerItem("kategorie", kategorie);
        registerItem("formel", formel);
        registerItem("werte", werte);
        registerItem("source", source);
        registerItem("updatemode", updatemode);
    }
}
