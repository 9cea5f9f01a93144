/*
 * Extends the anltab key with one more key item for the field name, so a field row is found by the
 * table key plus the field name; both getters read through the nested table key.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table anltabfields: mandant, haushalt, tabname, fieldname.
 */
public class DtaAnlTabFieldPKey extends B3DataGroupItem {
    public DtaAnlTabPKey tabKey = new DtaAnlTabPKey();
    public B2DataElementKeyItem fieldName = new B2DataElementKeyItem(5);

    public DtaAnlTabFieldPKey() {
        registerItem("tabKey", tabKey);
        registerItem("fieldName", fieldName);
        // The item is registered as fieldName but mapped to the database column fieldname, so here
        // the Java name and the column name differ.
        fieldName.setDbFieldName("fieldname");
    }

    public String getMandant() {
        return tabKey.getMandant();
    }

    public String getBucKr() {
        return tabKey.getBucKr();
    }
}
