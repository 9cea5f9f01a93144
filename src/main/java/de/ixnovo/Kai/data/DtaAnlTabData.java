/*
 * Holds the non-key columns of an anltab row: application id (4 characters), application mode (6),
 * a 30-character description and a version number.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table anltab.
 */
public class DtaAnlTabData extends B3DataGroupItem {
    public B2DataElementStringItem applid = new B2DataElementStringItem(4);
    public B2DataElementStringItem applmode = new B2DataElementStringItem(6);
    public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(30);
    /**
     * An integer item of width 8, the widest integer among the data groups shown here.
     */
    public B2DataElementIntegerItem version = new B2DataElementIntegerItem(8);

    public DtaAnlTabData() {
        registerItem("applid", applid);
        registerItem("applmode", applmode);
        registerItem("bezeichnung", bezeichnung);
        registerItem("version", version);
    }
}
