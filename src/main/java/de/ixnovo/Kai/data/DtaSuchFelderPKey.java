/*
 * Key of the search-field record: a three-character mandant item and the inventory number, whose
 * item formats its content through the InvNumFormatterFactory instance, registered in that order.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

/**
 * Key of table suchfelder.
 */
public class DtaSuchFelderPKey extends B3DataGroupItem {
    public B2DataElementKeyItem mandant = new B2DataElementKeyItem(3);
    public B2DataElementFormatItem nummer = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());

    public DtaSuchFelderPKey() {
        super();
        registerItem("mandant", mandant);
        registerItem("nummer", nummer);
    }
}
