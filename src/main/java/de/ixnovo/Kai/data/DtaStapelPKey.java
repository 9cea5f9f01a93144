/*
 * Key of a stapel: the mandant key, a fifty-character user id, a one-character modus and the
 * inventory number, registered in this order.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

/**
 * Key of table stapel.
 */
public class DtaStapelPKey extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementKeyItem userid = new B2DataElementKeyItem(50);
    public B2DataElementKeyItem modus = new B2DataElementKeyItem(1);
    /**
     * Formats its content through the shared InvNumFormatterFactory instance, the same formatter
     * the suchfelder and zaehlliste keys use for their number.
     */
    public B2DataElementFormatItem nummer = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());

    public DtaStapelPKey() {
        super();
        registerItem("manHH", manHH);
        registerItem("userid", userid);
        registerItem("modus", modus);
        registerItem("nummer", nummer);
    }
}
