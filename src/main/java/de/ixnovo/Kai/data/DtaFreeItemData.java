/*
 * Holds the twenty-six items defining one free item: its data type and formatting options, its
 * rubrik and position, mandatory and search settings, and formula, value, split, retriever,
 * pattern and foreign key texts. Only registration happens here; nothing checks the items against
 * each other.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.sql.Types;

/**
 * Data of table freeitemsdef: definition of a free item.
 */
public class DtaFreeItemData extends B3DataGroupItem {
    public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(100);
    public B2DataElementStringItem datatyp = new B2DataElementStringItem(10);
    public B2DataElementIntegerItem len = new B2DataElementIntegerItem(3);
    public B2DataElementIntegerItem scale = new B2DataElementIntegerItem(2);
    /**
     * withthousandseparator, withleadingzeroes, blankwhenzeroes and withsign are integer items,
     * not boolean items, so these switches are held as numbers.
     */
    public B2DataElementIntegerItem withthousandseparator = new B2DataElementIntegerItem(1);
    public B2DataElementIntegerItem withleadingzeroes = new B2DataElementIntegerItem(1);
    public B2DataElementIntegerItem blankwhenzeroes = new B2DataElementIntegerItem(1);
    public B2DataElementIntegerItem withsign = new B2DataElementIntegerItem(1);
    public B2DataElementStringItem keyformat = new B2DataElementStringItem(12);
    public B2DataElementStringItem fillchar = new B2DataElementStringItem(1);
    public B2DataElementStringItem alignment = new B2DataElementStringItem(12);
    public B2DataElementStringItem dateformat = new B2DataElementStringItem(10);
    public B2DataElementStringItem numtyp = new B2DataElementStringItem(10);
    /**
     * rubrik is a key item built the same way as the rubrik item of DtaBewegungenPKey.
     */
    public B2DataElementKeyItem rubrik = new B2DataElementKeyItem(8);
    public B2DataElementIntegerItem pos = new B2DataElementIntegerItem(3);
    /**
     * pflichtfeld and laptoppflichtfeld are integer items, while the related laptopsyncfeld below
     * is a boolean item.
     */
    public B2DataElementIntegerItem pflichtfeld = new B2DataElementIntegerItem(1);
    public B2DataElementIntegerItem laptoppflichtfeld = new B2DataElementIntegerItem(1);
    public B2DataElementBooleanItem laptopsyncfeld = new B2DataElementBooleanItem();
    public B2DataElementIntegerItem suchfeldnr = new B2DataElementIntegerItem(2);
    public B2DataElementStringItem kategorie = new B2DataElementStringItem(8);
    public B2DataElementStringItem formel = new B2DataElementStringItem(255);
    public B2DataElementStringItem werte = new B2DataElementStringItem(255);
    public B2DataElementStringItem aufteilung = new B2DataElementStringItem(20);
    public B2DataElementStringItem retriever = new B2DataElementStringItem(255);
    public B2DataElementStringItem musterflag = new B2DataElementStringItem(1);
    public B2DataElementStringItem fremdschluessel = new B2DataElementStringItem(50);

    public DtaFreeItemData() {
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
        registerItem("numtyp", numtyp);
        registerItem("rubrik", rubrik);
        registerItem("pos", pos);
        registerItem("pflichtfeld", pflichtfeld);
        registerItem("laptoppflichtfeld", laptoppflichtfeld);
        registerItem("laptopsyncfeld", laptopsyncfeld);
        // laptopsyncfeld is the only boolean item in this group and the only one given
        // Types.INTEGER as its native database type.
        laptopsyncfeld.setDbNativeType(Types.INTEGER);
        registerItem("suchfeldnr", suchfeldnr);
        registerItem("kategorie", kategorie);
        registerItem("formel", formel);
        registerItem("werte", werte);
        registerItem("aufteilung", aufteilung);
        registerItem("retriever", retriever);
        registerItem("musterflag", musterflag);
        registerItem("fremdschluessel", fremdschluessel);
    }
}
