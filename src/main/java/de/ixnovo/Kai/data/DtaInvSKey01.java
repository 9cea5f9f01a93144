/*
 * Carries the inputs of the inventory list query. These are the manHH pair, free SQL where and
 * join fragments, a list kind, two date bounds each with a 3-wide qualifier, and a 30-wide status
 * string. Every item after manHH is registered with a null column name, the marking DtaInvData
 * uses for its non-column fields.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Search key of the inventory query.
 */
public class DtaInvSKey01 extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    /**
     * whereKlausel allows 4000 characters and joinKlausel 1000. Both are far wider than the 255 of
     * the where clause in DtaHisSKey01.
     */
    public B2DataElementStringItem whereKlausel = new B2DataElementStringItem(4000);
    public B2DataElementStringItem listArt = new B2DataElementStringItem(30);
    public B2DataElementStringItem joinKlausel = new B2DataElementStringItem(1000);
    /**
     * kennzDatumVon and kennzDatumBis are 3-wide strings paired with datumVon and datumBis.
     * Nothing here restricts what they contain.
     */
    public B2DataElementStringItem kennzDatumVon = new B2DataElementStringItem(3);
    public B2DataElementDateItem datumVon = new B2DataElementDateItem();
    public B2DataElementStringItem kennzDatumBis = new B2DataElementStringItem(3);
    public B2DataElementDateItem datumBis = new B2DataElementDateItem();
    public B2DataElementStringItem status = new B2DataElementStringItem(30);

    public DtaInvSKey01() {
        super();
        registerItem("manHH", manHH);
        registerItem("whereKlausel", whereKlausel);
        whereKlausel.setDbFieldName(null);
        registerItem("listArt", listArt);
        listArt.setDbFieldName(null);
        registerItem("joinKlausel", joinKlausel);
        joinKlausel.setDbFieldName(null);
        registerItem("kennzDatumVon", kennzDatumVon);
        kennzDatumVon.setDbFieldName(null);
        registerItem("datumVon", datumVon);
        datumVon.setDbFieldName(null);
        registerItem("kennzDatumBis", kennzDatumBis);
        kennzDatumBis.setDbFieldName(null);
        registerItem("datumBis", datumBis);
        datumBis.setDbFieldName(null);
        registerItem("status", status);
        status.setDbFieldName(null);
    }
}
