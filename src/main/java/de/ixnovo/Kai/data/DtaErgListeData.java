/*
 * Holds the twenty data items of one result list row: location keys, a quantity with unit, user
 * and timestamp, remark texts and five one-character flags. Items are only registered under names
 * equal to their fields; no values are checked or derived here.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table ergebnisliste.
 */
public class DtaErgListeData extends B3DataGroupItem {
    /**
     * origbuckr is a key item held in the data part, apart from whatever the row's key group
     * holds.
     */
    public B2DataElementKeyItem origbuckr = new B2DataElementKeyItem(4);
    public B2DataElementStringItem fremdschluessel = new B2DataElementStringItem(50);
    public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(50);
    public B2DataElementKeyItem gebaeude = new B2DataElementKeyItem(10);
    /**
     * etage uses the same item type and constructor argument as the etage item of DtaEtagePKey.
     */
    public B2DataElementKeyItem etage = new B2DataElementKeyItem(4);
    public B2DataElementKeyItem raum = new B2DataElementKeyItem(6);
    /**
     * menge is the only decimal item in the row; the unit beside it, einheit, is a key item.
     */
    public B2DataElementDecimalItem menge = new B2DataElementDecimalItem(14, 2, 1, false, false);
    public B2DataElementKeyItem einheit = new B2DataElementKeyItem(3);
    public B2DataElementStringItem userid = new B2DataElementStringItem(50);
    /**
     * zeitstempel is declared as a key item, not as a date or timestamp item.
     */
    public B2DataElementKeyItem zeitstempel = new B2DataElementKeyItem(18);
    public B2DataElementStringItem zaehlbemerkung1 = new B2DataElementStringItem(50);
    public B2DataElementStringItem zaehlbemerkung2 = new B2DataElementStringItem(100);
    public B2DataElementStringItem raumbemerkung = new B2DataElementStringItem(100);
    public B2DataElementStringItem nachbemerkung = new B2DataElementStringItem(100);
    public B2DataElementStringItem grundabgang = new B2DataElementStringItem(100);
    /**
     * neu and the four chk flags are one-character string items rather than boolean items, so no
     * INTEGER native type is set for them as is done for the boolean items in the label tables.
     */
    public B2DataElementStringItem neu = new B2DataElementStringItem(1);
    public B2DataElementStringItem chkfertig = new B2DataElementStringItem(1);
    public B2DataElementStringItem chkabgang = new B2DataElementStringItem(1);
    public B2DataElementStringItem chkignore = new B2DataElementStringItem(1);
    public B2DataElementStringItem chkauswahl = new B2DataElementStringItem(1);

    public DtaErgListeData() {
        registerItem("origbuckr", origbuckr);
        registerItem("fremdschluessel", fremdschluessel);
        registerItem("bezeichnung", bezeichnung);
        registerItem("gebaeude", gebaeude);
        registerItem("etage", etage);
        registerItem("raum", raum);
        registerItem("menge", menge);
        registerItem("einheit", einheit);
        registerItem("userid", userid);
        registerItem("zeitstempel", zeitstempel);
        registerItem("zaehlbemerkung1", zaehlbemerkung1);
        registerItem("zaehlbemerkung2", zaehlbemerkung2);
        registerItem("raumbemerkung", raumbemerkung);
        registerItem("nachbemerkung", nachbemerkung);
        registerItem("grundabgang", grundabgang);
        registerItem("neu", neu);
        registerItem("chkfertig", chkfertig);
        registerItem("chkabgang", chkabgang);
        registerItem("chkignore", chkignore);
        registerItem("chkauswahl", chkauswahl);
    }
}
