/*
 * One chunk of a support file, held as a string item of up to 32767 characters whose database
 * field name is cleared after registration.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Chunk of a support package file.
 */
public class DtaSupportFileData extends B3DataGroupItem {
    public B2DataElementStringItem daten = new B2DataElementStringItem(32767);

    public DtaSupportFileData() {
        super();
        registerItem("daten", daten);
        daten.setDbFieldName(null);
    }
}
