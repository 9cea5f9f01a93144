/*
 * Holds the data columns of a rubrik record as items registered under their field names. The two
 * boolean items bewegung and aenderbar are each marked with the native SQL type Types.INTEGER
 * right after they are registered. The other three items keep their default types.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.sql.Types;

/**
 * Data of table rubrik.
 */
public class DtaRubrikData extends B3DataGroupItem {
    public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(255);
    public B2DataElementIntegerItem pos = new B2DataElementIntegerItem(3);
    public B2DataElementBooleanItem bewegung = new B2DataElementBooleanItem();
    public B2DataElementBooleanItem aenderbar = new B2DataElementBooleanItem();
    public B2DataElementStringItem fsichtbar = new B2DataElementStringItem(255);

    public DtaRubrikData() {
        super();
        registerItem("bezeichnung", bezeichnung);
        registerItem("pos", pos);
        registerItem("bewegung", bewegung);
        // Called on the same instance that was just registered, so the registered item carries the
        // INTEGER type.
        bewegung.setDbNativeType(Types.INTEGER);
        registerItem("aenderbar", aenderbar);
        aenderbar.setDbNativeType(Types.INTEGER);
        registerItem("fsichtbar", fsichtbar);
    }
}
