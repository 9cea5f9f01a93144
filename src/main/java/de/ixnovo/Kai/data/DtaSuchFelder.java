/*
 * Groups the search-field record of an inventory from its key, mandant plus inventory number, and
 * its data part of search-field items.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Search fields of an inventory (table suchfelder).
 */
public class DtaSuchFelder extends B3DataGroupItem {
    public DtaSuchFelderPKey pKey = new DtaSuchFelderPKey();
    public DtaSuchFelderData data = new DtaSuchFelderData();

    public DtaSuchFelder() {
        super();
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
