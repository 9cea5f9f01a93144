/*
 * Keys an inventory by the manHH pair plus a 30-wide number formatted through
 * InvNumFormatterFactory. DtaInvFotoPKey and DtaHisPKey reuse this layout or this type.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

/**
 * Key of table inventar.
 */
public class DtaInvPKey extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementFormatItem nummer = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());

    public DtaInvPKey() {
        super();
        registerItem("manHH", manHH);
        registerItem("nummer", nummer);
    }
}
