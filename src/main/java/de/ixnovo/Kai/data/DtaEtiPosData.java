/*
 * Holds the eight items of one text position: width, alignment, font name and size, three style
 * flags and a formula string.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.sql.Types;

/**
 * Data of table etipos: one text position of a label layout.
 */
public class DtaEtiPosData extends B3DataGroupItem {
    public B2DataElementIntegerItem breite = new B2DataElementIntegerItem(3);
    /**
     * ausrichtung is an integer item here, whereas papierausrichtung in DtaEtiTypData is a string
     * item.
     */
    public B2DataElementIntegerItem ausrichtung = new B2DataElementIntegerItem(1);
    public B2DataElementStringItem schrift = new B2DataElementStringItem(30);
    public B2DataElementIntegerItem groesse = new B2DataElementIntegerItem(3);
    /**
     * fett, kursiv and unterstrichen are boolean items mapped to Types.INTEGER, the same pattern
     * as the flags in DtaEtiLayData and DtaEtiTypData.
     */
    public B2DataElementBooleanItem fett = new B2DataElementBooleanItem();
    public B2DataElementBooleanItem kursiv = new B2DataElementBooleanItem();
    public B2DataElementBooleanItem unterstrichen = new B2DataElementBooleanItem();
    public B2DataElementStringItem formel = new B2DataElementStringItem(255);

    public DtaEtiPosData() {
        registerItem("breite", breite);
        registerItem("ausrichtung", ausrichtung);
        registerItem("schrift", schrift);
        registerItem("groesse", groesse);
        registerItem("fett", fett);
        fett.setDbNativeType(Types.INTEGER);
        registerItem("kursiv", kursiv);
        kursiv.setDbNativeType(Types.INTEGER);
        registerItem("unterstrichen", unterstrichen);
        unterstrichen.setDbNativeType(Types.INTEGER);
        registerItem("formel", formel);
    }
}
