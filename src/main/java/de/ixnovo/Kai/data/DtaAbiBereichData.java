/*
 * Holds the non-key columns of an abibereich row as typed data items, each registered under its
 * field name in declaration order.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table abibereich: the selection of an inventory area.
 */
public class DtaAbiBereichData extends B3DataGroupItem {
    /**
     * The numbers are the widths passed to each item; the key items here range from 3 (hauptTyp,
     * unterTyp) to 10 (orgeinheit, gebaeude), while formel is a string item of 255.
     */
    public B2DataElementKeyItem orgeinheit = new B2DataElementKeyItem(10);
    public B2DataElementKeyItem bereich = new B2DataElementKeyItem(4);
    public B2DataElementKeyItem gebaeude = new B2DataElementKeyItem(10);
    public B2DataElementKeyItem etage = new B2DataElementKeyItem(4);
    public B2DataElementKeyItem raum = new B2DataElementKeyItem(6);
    public B2DataElementKeyItem hauptTyp = new B2DataElementKeyItem(3);
    public B2DataElementKeyItem unterTyp = new B2DataElementKeyItem(3);
    public B2DataElementStringItem formel = new B2DataElementStringItem(255);

    public DtaAbiBereichData() {
        registerItem("orgeinheit", orgeinheit);
        registerItem("bereich", bereich);
        registerItem("gebaeude", gebaeude);
        registerItem("etage", etage);
        registerItem("raum", raum);
        registerItem("hauptTyp", hauptTyp);
        // Only hauptTyp and unterTyp get setDbFieldName, mapping their camel-case item names to
        // the lowercase names "haupttyp" and "untertyp"; every other field is registered under an
        // all-lowercase name and gets no such call.
        hauptTyp.setDbFieldName("haupttyp");
        registerItem("unterTyp", unterTyp);
        unterTyp.setDbFieldName("untertyp");
        registerItem("formel", formel);
    }
}
