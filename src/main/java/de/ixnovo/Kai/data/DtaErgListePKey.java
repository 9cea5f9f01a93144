/*
 * Extends the inventory master key with the inventory number and a gangnr key item; the number is
 * a format item whose formatter comes from InvNumFormatterFactory.getInstance().
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

/**
 * Key of table ergebnisliste: mandant, haushalt, abinummer, nummer, gangnr.
 */
public class DtaErgListePKey extends B3DataGroupItem {
    public DtaAbiStammPKey abikey = new DtaAbiStammPKey();
    /**
     * The number range items of DtaErgListeSKey01 get their formatter from the same call, so keys
     * and search bounds use the same formatter source.
     */
    public B2DataElementFormatItem nummer = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());
    public B2DataElementKeyItem gangnr = new B2DataElementKeyItem(3);

    public DtaErgListePKey() {
        registerItem("abikey", abikey);
        registerItem("nummer", nummer);
        registerItem("gangnr", gangnr);
    }
}
