/*
 * Builds the anltab key from the shared mandant/haushalt key and a table name item; the getters
 * return the contents of the nested mandant and haushalt items.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table anltab: mandant, haushalt, tabname.
 */
public class DtaAnlTabPKey extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementKeyItem tabname = new B2DataElementKeyItem(8);

    public DtaAnlTabPKey() {
        registerItem("manHH", manHH);
        registerItem("tabname", tabname);
    }

    public String getMandant() {
        return manHH.mandant.getContent();
    }

    /**
     * Returns the content of the haushalt item; there is no separate item named bucKr.
     */
    public String getBucKr() {
        return manHH.haushalt.getContent();
    }
}
