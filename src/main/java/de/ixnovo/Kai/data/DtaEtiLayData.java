/*
 * Holds the eight data items of a label layout: a description, four boolean flags, and folder,
 * file name and extension strings.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.sql.Types;

/**
 * Data of table etilay.
 */
public class DtaEtiLayData extends B3DataGroupItem {
    public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(30);
    /**
     * Each of the four boolean items gets Types.INTEGER as its native database type right after
     * registration, so the flags map to integer columns; a new boolean flag stored the same way
     * needs the same call.
     */
    public B2DataElementBooleanItem invetikett = new B2DataElementBooleanItem();
    public B2DataElementBooleanItem anlagenetikett = new B2DataElementBooleanItem();
    public B2DataElementBooleanItem raumetikett = new B2DataElementBooleanItem();
    public B2DataElementBooleanItem veraenderbar = new B2DataElementBooleanItem();
    public B2DataElementStringItem ordner = new B2DataElementStringItem(255);
    public B2DataElementStringItem dateiname = new B2DataElementStringItem(255);
    public B2DataElementStringItem dateiendung = new B2DataElementStringItem(3);

    public DtaEtiLayData() {
        registerItem("bezeichnung", bezeichnung);
        registerItem("invetikett", invetikett);
        invetikett.setDbNativeType(Types.INTEGER);
        registerItem("anlagenetikett", anlagenetikett);
        anlagenetikett.setDbNativeType(Types.INTEGER);
        registerItem("raumetikett", raumetikett);
        raumetikett.setDbNativeType(Types.INTEGER);
        registerItem("veraenderbar", veraenderbar);
        veraenderbar.setDbNativeType(Types.INTEGER);
        registerItem("ordner", ordner);
        registerItem("dateiname", dateiname);
        registerItem("dateiendung", dateiendung);
    }
}
