/*
 * Describes a support package: source and target mandant keys, the user key, file name and size, a
 * date, a time as text, a comment and a set of boolean content flags. Every plain element item has
 * its database field name cleared right after it is registered. The three nested key groups manHH,
 * targetManHH and userPKey are registered without that call.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Support package description (no table).
 */
public class DtaSupportPackage extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    /**
     * A second, independent mandant key group besides manHH, so the two can hold different mandant
     * and bucKr values.
     */
    public DtaMandantPKey targetManHH = new DtaMandantPKey();
    public B2DataElementStringItem version = new B2DataElementStringItem(20);
    public DtaUserPKey userPKey = new DtaUserPKey();
    public B2DataElementStringItem resourceid = new B2DataElementStringItem(8);
    public B2DataElementStringItem dateiname = new B2DataElementStringItem(255);
    public B2DataElementDateItem datum = new B2DataElementDateItem();
    /**
     * Time kept as text of up to eight characters, separate from the date item datum.
     */
    public B2DataElementStringItem uhrzeit = new B2DataElementStringItem(8);
    public B2DataElementStringItem kommentar = new B2DataElementStringItem(255);
    /**
     * Ten boolean flags follow, flagConfig through flagBerechtigungen; each is registered and then
     * given a null database field name.
     */
    public B2DataElementBooleanItem flagConfig = new B2DataElementBooleanItem();
    public B2DataElementBooleanItem flagLogfiles = new B2DataElementBooleanItem();
    public B2DataElementBooleanItem flagStammdaten = new B2DataElementBooleanItem();
    public B2DataElementBooleanItem flagInventare = new B2DataElementBooleanItem();
    public B2DataElementBooleanItem flagFotos = new B2DataElementBooleanItem();
    public B2DataElementBooleanItem flagHistorie = new B2DataElementBooleanItem();
    public B2DataElementBooleanItem flagInventuren = new B2DataElementBooleanItem();
    public B2DataElementBooleanItem flagEreignisprotokoll = new B2DataElementBooleanItem();
    public B2DataElementBooleanItem flagBenutzer = new B2DataElementBooleanItem();
    public B2DataElementBooleanItem flagBerechtigungen = new B2DataElementBooleanItem();
    /**
     * A one-character string item, not a boolean item like the flags above it.
     */
    public B2DataElementStringItem deleteAnlbuVerbindung = new B2DataElementStringItem(1);
    /**
     * Ten-digit integer item.
     */
    public B2DataElementIntegerItem dateigroesse = new B2DataElementIntegerItem(10);
    /**
     * Boolean item like the flags, and like them its database field name is cleared in the
     * constructor.
     */
    public B2DataElementBooleanItem isInvalid = new B2DataElementBooleanItem();

    public DtaSupportPackage() {
        super();
        registerItem("manHH", manHH);
        registerItem("targetManHH", targetManHH);
        registerItem("version", version);
        // The first of the clearing calls; each one comes only after the matching registerItem. A
        // new plain item added here should follow the same pair.
        version.setDbFieldName(null);
        // The nested user key group gets no setDbFieldName call, just like the two mandant key
        // groups.
        registerItem("userPKey", userPKey);
        registerItem("resourceid", resourceid);
        resourceid.setDbFieldName(null);
        registerItem("dateiname", dateiname);
        dateiname.setDbFieldName(null);
        registerItem("datum", datum);
        datum.setDbFieldName(null);
        registerItem("uhrzeit", uhrzeit);
        uhrzeit.setDbFieldName(null);
        registerItem("kommentar", kommentar);
        kommentar.setDbFieldName(null);
        registerItem("flagConfig", flagConfig);
        flagConfig.setDbFieldName(null);
        registerItem("flagLogfiles", flagLogfiles);
        flagLogfiles.setDbFieldName(null);
        registerItem("flagStammdaten", flagStammdaten);
        flagStammdaten.setDbFieldName(null);
        registerItem("flagInventare", flagInventare);
        flagInventare.setDbFieldName(null);
        registerItem("flagFotos", flagFotos);
        flagFotos.setDbFieldName(null);
        registerItem("flagHistorie", flagHistorie);
        flagHistorie.setDbFieldName(null);
        registerItem("flagInventuren", flagInventuren);
        flagInventuren.setDbFieldName(null);
        registerItem("flagEreignisprotokoll", flagEreignisprotokoll);
        flagEreignisprotokoll.setDbFieldName(null);
        registerItem("flagBenutzer", flagBenutzer);
        flagBenutzer.setDbFieldName(null);
        registerItem("flagBerechtigungen", flagBerechtigungen);
        flagBerechtigungen.setDbFieldName(null);
        registerItem("deleteAnlbuVerbindung", deleteAnlbuVerbindung);
        deleteAnlbuVerbindung.setDbFieldName(null);
        registerItem("dateigroesse", dateigroesse);
        dateigroesse.setDbFieldName(null);
        registerItem("isInvalid", isInvalid);
        isInvalid.setDbFieldName(null);
    }
}
