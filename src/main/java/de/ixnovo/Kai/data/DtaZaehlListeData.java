/*
 * Data of a count-list entry. Each location level and the quantity appear as a soll item and an
 * ist item, next to unit, user id, a timestamp, two remarks, a one-character neu marker and a
 * photo flag. All items are registered under their field names. Only withFoto is then given an
 * explicit database field name.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table zaehlliste.
 */
public class DtaZaehlListeData extends B3DataGroupItem {
    public B2DataElementStringItem fremdschluessel = new B2DataElementStringItem(50);
    public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(50);
    /**
     * The three location levels use key items of length 10, 4 and 6, identical on the soll and ist
     * sides.
     */
    public B2DataElementKeyItem sollgebaeude = new B2DataElementKeyItem(10);
    public B2DataElementKeyItem istgebaeude = new B2DataElementKeyItem(10);
    public B2DataElementKeyItem solletage = new B2DataElementKeyItem(4);
    public B2DataElementKeyItem istetage = new B2DataElementKeyItem(4);
    public B2DataElementKeyItem sollraum = new B2DataElementKeyItem(6);
    public B2DataElementKeyItem istraum = new B2DataElementKeyItem(6);
    /**
     * The soll and ist quantities are built with identical constructor arguments (14, 2, 1, false,
     * false), so both sides share one number format.
     */
    public B2DataElementDecimalItem sollmenge = new B2DataElementDecimalItem(14, 2, 1, false, false);
    public B2DataElementDecimalItem istmenge = new B2DataElementDecimalItem(14, 2, 1, false, false);
    public B2DataElementKeyItem einheit = new B2DataElementKeyItem(3);
    public B2DataElementStringItem userid = new B2DataElementStringItem(50);
    /**
     * The timestamp is an eighteen-character key item, not a date item.
     */
    public B2DataElementKeyItem zeitstempel = new B2DataElementKeyItem(18);
    public B2DataElementStringItem bemerkung1 = new B2DataElementStringItem(50);
    public B2DataElementStringItem bemerkung2 = new B2DataElementStringItem(100);
    public B2DataElementStringItem neu = new B2DataElementStringItem(1);
    public B2DataElementBooleanItem withFoto = new B2DataElementBooleanItem();

    public DtaZaehlListeData() {
        super();
        registerItem("fremdschluessel", fremdschluessel);
        registerItem("bezeichnung", bezeichnung);
        registerItem("sollgebaeude", sollgebaeude);
        registerItem("istgebaeude", istgebaeude);
        registerItem("solletage", solletage);
        registerItem("istetage", istetage);
        registerItem("sollraum", sollraum);
        registerItem("istraum", istraum);
        registerItem("sollmenge", sollmenge);
        registerItem("istmenge", istmenge);
        registerItem("einheit", einheit);
        registerItem("userid", userid);
        registerItem("zeitstempel", zeitstempel);
        registerItem("bemerkung1", bemerkung1);
        registerItem("bemerkung2", bemerkung2);
        registerItem("neu", neu);
        registerItem("withFoto", withFoto);
        // Registered as withFoto but given the lowercase database field name withfoto; the other
        // items keep whatever field name registration gives them.
        withFoto.setDbFieldName("withfoto");
    }
}
