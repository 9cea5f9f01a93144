/*
 * Holds the labels of one Buchungskreis as string items registered under their column names:
 * bezeichnung sized 255 and ten location labels sized 50 each.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of a Buchungskreis (table buchungskreise): the labels of the location levels.
 */
public class DtaMandantData extends B3DataGroupItem {
    public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(255);
    /**
     * Gebaeude has two labels, bezeichnungGebaeude and bezeichnungGebaeude2, while Etage, Raum,
     * Orgeinheit and Bereich each come as a pair of the base word and a second form such as Etagen
     * or Raeume.
     */
    public B2DataElementStringItem bezeichnungGebaeude = new B2DataElementStringItem(50);
    public B2DataElementStringItem bezeichnungGebaeude2 = new B2DataElementStringItem(50);
    public B2DataElementStringItem bezeichnungEtage = new B2DataElementStringItem(50);
    public B2DataElementStringItem bezeichnungEtagen = new B2DataElementStringItem(50);
    public B2DataElementStringItem bezeichnungRaum = new B2DataElementStringItem(50);
    public B2DataElementStringItem bezeichnungRaeume = new B2DataElementStringItem(50);
    /**
     * For Orgeinheit, bezeichnungOrgeinheiten is declared and registered before
     * bezeichnungOrgeinheit, the reverse of the Etage, Raum and Bereich pairs; callers reach each
     * label by its field name.
     */
    public B2DataElementStringItem bezeichnungOrgeinheiten = new B2DataElementStringItem(50);
    public B2DataElementStringItem bezeichnungOrgeinheit = new B2DataElementStringItem(50);
    public B2DataElementStringItem bezeichnungBereich = new B2DataElementStringItem(50);
    public B2DataElementStringItem bezeichnungBereiche = new B2DataElementStringItem(50);

    public DtaMandantData() {
        super();
        registerItem("bezeichnung", bezeichnung);
        registerItem("bezeichnungGebaeude", bezeichnungGebaeude);
        registerItem("bezeichnungGebaeude2", bezeichnungGebaeude2);
        registerItem("bezeichnungEtage", bezeichnungEtage);
        registerItem("bezeichnungEtagen", bezeichnungEtagen);
        registerItem("bezeichnungRaum", bezeichnungRaum);
        registerItem("bezeichnungRaeume", bezeichnungRaeume);
        registerItem("bezeichnungOrgeinheiten", bezeichnungOrgeinheiten);
        registerItem("bezeichnungOrgeinheit", bezeichnungOrgeinheit);
        registerItem("bezeichnungBereich", bezeichnungBereich);
        registerItem("bezeichnungBereiche", bezeichnungBereiche);
    }
}
