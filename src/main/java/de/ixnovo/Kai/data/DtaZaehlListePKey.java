/*
 * Key of a count-list entry: the gangkey group and the inventory number formatted through
 * InvNumFormatterFactory. getMandant reads the mandant three levels down, through gangkey, its
 * abikey and that key's manHH.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

/**
 * Key of table zaehlliste (also of inventartmp and inventarfototmp).
 */
public class DtaZaehlListePKey extends B3DataGroupItem {
    public DtaGangPKey gangkey = new DtaGangPKey();
    public B2DataElementFormatItem nummer = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());

    public DtaZaehlListePKey() {
        super();
        registerItem("gangkey", gangkey);
        registerItem("nummer", nummer);
    }

    public String getMandant() {
        return gangkey.abikey.manHH.getMandant();
    }
}
