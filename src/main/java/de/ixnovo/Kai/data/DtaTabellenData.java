/*
 * Data part of a table entry: a single string item, daten, of up to fifty characters.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table tabellen.
 */
public class DtaTabellenData extends B3DataGroupItem {
    public B2DataElementStringItem daten = new B2DataElementStringItem(50);

    public DtaTabellenData() {
        super();
        registerItem("daten", daten);
    }
}
