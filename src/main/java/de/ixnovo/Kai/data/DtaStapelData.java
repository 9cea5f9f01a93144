/*
 * Data part of a stapel record: a single registered string item, zuordnung, one character long,
 * beside the key.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table stapel.
 */
public class DtaStapelData extends B3DataGroupItem {
    public B2DataElementStringItem zuordnung = new B2DataElementStringItem(1);

    public DtaStapelData() {
        super();
        registerItem("zuordnung", zuordnung);
    }
}
