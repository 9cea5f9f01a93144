package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

/**
 * Search key of the result list query, also the row of the result list overview: inventory, number range and the counts of done and open rows in it.
 */
public class DtaErgListeSKey01 extends B3DataGroupItem {
    public DtaAbiStammPKey abikey = new DtaAbiStammPKey();
    public B2DataElementFormatItem invNummerVon = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());
    public B2DataElementFormatItem invNummerBis = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());
    public B2DataElementIntegerItem fertig = new B2DataElementIntegerItem(4);
    public B2DataElementIntegerItem unbearbeitet = new B2DataElementIntegerItem(4);

    public DtaErgListeSKey01() {
        registerItem("abikey", abikey);
        registerItem("invNummerVon", invNummerVon);
        registerItem("invNummerBis", invNummerBis);
        registerItem("fertig", fertig);
        registerItem("unbearbeitet", unbearbeitet);
    }
}
