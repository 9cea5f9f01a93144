/*
 * Holds the non-key fields of an inventory. These are type and organisation keys, location keys, a
 * number pattern, texts, dates, quantity and unit, the free-item string, disposal and asset
 * fields, and the status-change fields. Every item is registered under its Java field name. Some
 * registrations are followed directly by setDbFieldName, which gives a column name different from
 * the registered name. For hauptTyp, unterTyp, orgEinheit, freeItemsData, noaAnlBu,
 * datumErfassung, withFoto, datumStatusAenderung and useridStatusAenderung, that column name is
 * the lowercased field name. bez, beschreib, applid and datumLetzteInventur map to names that
 * differ in more than case. historyComment and fiNameWithError get null instead of a column name.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

/**
 * Data of table inventar (read from inventar_view; fremdschluessel comes from inventarfremd).
 * historyComment and fiNameWithError are no columns.
 */
public class DtaInvData extends B3DataGroupItem {
    /**
     * Same 50 width as DtaInvFremdSKey.fremdschluessel, the search key that looks inventories up
     * by this value.
     */
    public B2DataElementStringItem fremdschluessel = new B2DataElementStringItem(50);
    /**
     * Widths match the key parts they refer to, for example hauptTyp 3 like DtaHTypePKey.haupttyp.
     */
    public B2DataElementKeyItem hauptTyp = new B2DataElementKeyItem(3);
    public B2DataElementKeyItem unterTyp = new B2DataElementKeyItem(3);
    public B2DataElementKeyItem orgEinheit = new B2DataElementKeyItem(10);
    public B2DataElementKeyItem bereich = new B2DataElementKeyItem(4);
    /**
     * invMuster is built like DtaInvPKey.nummer, 30 wide with the inventory number formatter, so
     * it holds a value in the same form as an inventory number.
     */
    public B2DataElementFormatItem invMuster = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());
    public B2DataElementStringItem bez = new B2DataElementStringItem(50);
    public B2DataElementStringItem beschreib = new B2DataElementStringItem(255);
    /**
     * gebaeude is 10 wide, like DtaGebaeudePKey.gebaeude.
     */
    public B2DataElementKeyItem gebaeude = new B2DataElementKeyItem(10);
    public B2DataElementKeyItem etage = new B2DataElementKeyItem(4);
    public B2DataElementKeyItem raum = new B2DataElementKeyItem(6);
    public B2DataElementStringItem kzAbgang = new B2DataElementStringItem(1);
    public B2DataElementDateItem datumZugang = new B2DataElementDateItem();
    public B2DataElementDateItem datumAbgang = new B2DataElementDateItem();
    public B2DataElementDecimalItem menge = new B2DataElementDecimalItem(14, 2, 1, false, false);
    public B2DataElementKeyItem einheit = new B2DataElementKeyItem(3);
    /**
     * At 8000 characters, this is by far the widest item of the group.
     */
    public B2DataElementStringItem freeItemsData = new B2DataElementStringItem(8000);
    public B2DataElementStringItem grundabgang = new B2DataElementStringItem(100);
    public B2DataElementKeyItem abinummer = new B2DataElementKeyItem(10);
    public B2DataElementKeyItem applid = new B2DataElementKeyItem(4);
    public B2DataElementStringItem anlkey = new B2DataElementStringItem(40);
    public B2DataElementBooleanItem noaAnlBu = new B2DataElementBooleanItem();
    public B2DataElementStringItem batchnum = new B2DataElementStringItem(18);
    public B2DataElementBooleanItem iskoppelnummer = new B2DataElementBooleanItem();
    public B2DataElementDateItem datumLetzteInventur = new B2DataElementDateItem();
    public B2DataElementDateItem datumErfassung = new B2DataElementDateItem();
    public B2DataElementBooleanItem withFoto = new B2DataElementBooleanItem();
    public B2DataElementDateItem datumStatusAenderung = new B2DataElementDateItem();
    public B2DataElementStringItem useridStatusAenderung = new B2DataElementStringItem(50);
    public B2DataElementStringItem historyComment = new B2DataElementStringItem(50);
    public B2DataElementStringItem fiNameWithError = new B2DataElementStringItem(8);

    public DtaInvData() {
        super();
        registerItem("fremdschluessel", fremdschluessel);
        registerItem("hauptTyp", hauptTyp);
        // The column name differs from the registered name only in case, here haupttyp for
        // hauptTyp.
        hauptTyp.setDbFieldName("haupttyp");
        registerItem("unterTyp", unterTyp);
        unterTyp.setDbFieldName("untertyp");
        registerItem("orgEinheit", orgEinheit);
        orgEinheit.setDbFieldName("orgeinheit");
        registerItem("bereich", bereich);
        registerItem("invMuster", invMuster);
        registerItem("bez", bez);
        // bez and beschreib map to the longer column names bezeichnung and beschreibung, so the
        // registered name and the column name differ in more than case.
        bez.setDbFieldName("bezeichnung");
        registerItem("beschreib", beschreib);
        beschreib.setDbFieldName("beschreibung");
        registerItem("gebaeude", gebaeude);
        registerItem("etage", etage);
        registerItem("raum", raum);
        registerItem("kzAbgang", kzAbgang);
        registerItem("datumZugang", datumZugang);
        registerItem("datumAbgang", datumAbgang);
        registerItem("menge", menge);
        registerItem("einheit", einheit);
        registerItem("freeItemsData", freeItemsData);
        freeItemsData.setDbFieldName("freeitemsdata");
        registerItem("grundabgang", grundabgang);
        registerItem("abinummer", abinummer);
        registerItem("applid", applid);
        // The column for applid is aapplid, not its lowercased name.
        applid.setDbFieldName("aapplid");
        registerItem("anlkey", anlkey);
        registerItem("noaAnlBu", noaAnlBu);
        noaAnlBu.setDbFieldName("noaanlbu");
        registerItem("batchnum", batchnum);
        registerItem("iskoppelnummer", iskoppelnummer);
        registerItem("datumLetzteInventur", datumLetzteInventur);
        // The column name datumletzteinvent is shorter than the field name, so this mapping is not
        // a plain lowercasing either.
        datumLetzteInventur.setDbFieldName("datumletzteinvent");
        registerItem("datumErfassung", datumErfassung);
        datumErfassung.setDbFieldName("datumerfassung");
        registerItem("withFoto", withFoto);
        withFoto.setDbFieldName("withfoto");
        registerItem("datumStatusAenderung", datumStatusAenderung);
        datumStatusAenderung.setDbFieldName("datumstatusaenderung");
        registerItem("useridStatusAenderung", useridStatusAenderung);
        useridStatusAenderung.setDbFieldName("useridstatusaenderung");
        registerItem("historyComment", historyComment);
        // historyComment and fiNameWithError are still registered, so they travel with the group,
        // but with a null column name. Several request and search groups, such as DtaInvSKey01,
        // mark their fields in the same way.
        historyComment.setDbFieldName(null);
        registerItem("fiNameWithError", fiNameWithError);
        fiNameWithError.setDbFieldName(null);
    }
}
