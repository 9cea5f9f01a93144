/*
 * Holds thirteen items of a label type: description, paper width and height, orientation, four
 * margins, column and row counts, the spacing between labels and one boolean flag.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.sql.Types;

/**
 * Data of table etityp: paper and label grid of a label type.
 */
public class DtaEtiTypData extends B3DataGroupItem {
    public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(30);
    public B2DataElementIntegerItem papierbreite = new B2DataElementIntegerItem(5);
    public B2DataElementIntegerItem papierhoehe = new B2DataElementIntegerItem(5);
    /**
     * papierausrichtung is a string item, unlike the integer ausrichtung of DtaEtiPosData.
     */
    public B2DataElementStringItem papierausrichtung = new B2DataElementStringItem(1);
    public B2DataElementIntegerItem papierrandoben = new B2DataElementIntegerItem(5);
    public B2DataElementIntegerItem papierrandunten = new B2DataElementIntegerItem(5);
    public B2DataElementIntegerItem papierrandlinks = new B2DataElementIntegerItem(5);
    public B2DataElementIntegerItem papierrandrechts = new B2DataElementIntegerItem(5);
    /**
     * anzahlspalten and anzahlzeilen form the label grid, and the two spacing items below give the
     * gaps between its rows and columns.
     */
    public B2DataElementIntegerItem anzahlspalten = new B2DataElementIntegerItem(5);
    public B2DataElementIntegerItem anzahlzeilen = new B2DataElementIntegerItem(5);
    public B2DataElementIntegerItem etikettenzeilenabstand = new B2DataElementIntegerItem(5);
    public B2DataElementIntegerItem etikettenspaltenabstand = new B2DataElementIntegerItem(5);
    /**
     * veraenderbar is the only boolean item here and the only one given Types.INTEGER as its
     * native database type; DtaEtiLayData has an item of the same name with the same handling.
     */
    public B2DataElementBooleanItem veraenderbar = new B2DataElementBooleanItem();

    public DtaEtiTypData() {
        registerItem("bezeichnung", bezeichnung);
        registerItem("papierbreite", papierbreite);
        registerItem("papierhoehe", papierhoehe);
        registerItem("papierausrichtung", papierausrichtung);
        registerItem("papierrandoben", papierrandoben);
        registerItem("papierrandunten", papierrandunten);
        registerItem("papierrandlinks", papierrandlinks);
        registerItem("papierrandrechts", papierrandrechts);
        registerItem("anzahlspalten", anzahlspalten);
        registerItem("anzahlzeilen", anzahlzeilen);
        registerItem("etikettenzeilenabstand", etikettenzeilenabstand);
        registerItem("etikettenspaltenabstand", etikettenspaltenabstand);
        registerItem("veraenderbar", veraenderbar);
        veraenderbar.setDbNativeType(Types.INTEGER);
    }
}
