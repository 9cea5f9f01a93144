/*
 * Holds the non-key fields of a counting walk. These are four 50-wide name fields for the team
 * roles, start and end dates, a one-digit status, a from/to pair of inventory numbers, a 50-wide
 * remark and an 8-wide resource id. The constructor registers each of the eleven items under its
 * own Java field name, with no column renaming as DtaInvData does.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

/**
 * Data of table gangliste: team, dates, status and number range of a counting walk.
 */
public class DtaGangData extends B3DataGroupItem {
    public B2DataElementStringItem ansager = new B2DataElementStringItem(50);
    public B2DataElementStringItem aufschreiber = new B2DataElementStringItem(50);
    public B2DataElementStringItem kontrolleur = new B2DataElementStringItem(50);
    public B2DataElementStringItem inventurleiter = new B2DataElementStringItem(50);
    public B2DataElementDateItem datumstart = new B2DataElementDateItem();
    public B2DataElementDateItem datumende = new B2DataElementDateItem();
    /**
     * A one-digit integer item, so status codes 0 to 9 fit.
     */
    public B2DataElementIntegerItem status = new B2DataElementIntegerItem(1);
    /**
     * numvon and numbis are 30-wide and use the same formatter factory as DtaInvPKey.nummer, so
     * the range bounds hold values in the same form as inventory keys.
     */
    public B2DataElementFormatItem numvon = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());
    public B2DataElementFormatItem numbis = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());
    public B2DataElementStringItem bemerkung = new B2DataElementStringItem(50);
    public B2DataElementStringItem resourceid = new B2DataElementStringItem(8);

    public DtaGangData() {
        registerItem("ansager", ansager);
        registerItem("aufschreiber", aufschreiber);
        registerItem("kontrolleur", kontrolleur);
        registerItem("inventurleiter", inventurleiter);
        registerItem("datumstart", datumstart);
        registerItem("datumende", datumende);
        registerItem("status", status);
        registerItem("numvon", numvon);
        registerItem("numbis", numbis);
        registerItem("bemerkung", bemerkung);
        registerItem("resourceid", resourceid);
    }
}
