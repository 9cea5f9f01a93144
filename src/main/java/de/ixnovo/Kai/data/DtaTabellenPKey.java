/*
 * Key of a table entry: the mandant key plus six fifty-character key levels, registered as key1 to
 * key6. The keys array gives indexed access to those same six items. For that reason clone
 * rebuilds the array in the copy from the copy's own items, looked up by their registered names.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Key of table tabellen. keys holds key1..key6 in order (not registered a second time).
 */
public class DtaTabellenPKey extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementKeyItem key1 = new B2DataElementKeyItem(50);
    public B2DataElementKeyItem key2 = new B2DataElementKeyItem(50);
    public B2DataElementKeyItem key3 = new B2DataElementKeyItem(50);
    public B2DataElementKeyItem key4 = new B2DataElementKeyItem(50);
    public B2DataElementKeyItem key5 = new B2DataElementKeyItem(50);
    public B2DataElementKeyItem key6 = new B2DataElementKeyItem(50);
    /**
     * Holds the same objects as key1..key6 in order, so index i is the item registered as
     * key(i+1); it is not registered itself.
     */
    public B2DataElementKeyItem[] keys = {key1, key2, key3, key4, key5, key6};

    public DtaTabellenPKey() {
        super();
        registerItem("manHH", manHH);
        registerItem("key1", key1);
        registerItem("key2", key2);
        registerItem("key3", key3);
        registerItem("key4", key4);
        registerItem("key5", key5);
        registerItem("key6", key6);
    }

    public String getMandant() {
        return manHH.getMandant();
    }

    public String getBucKr() {
        return manHH.getBucKr();
    }

    /**
     * Writes the content of the haushalt item inside manHH directly.
     */
    public void setBucKr(String bucKr) {
        manHH.haushalt.setContent(bucKr);
    }

    /**
     * The copy gets its own keys array over its own key items.
     */
    @Override
    public Object clone() {
        DtaTabellenPKey c = (DtaTabellenPKey) super.clone();
        // For i = 0 the item looked up is key1 and for i = 5 it is key6, so these names must match
        // the registerItem names in the constructor.
        c.keys = new B2DataElementKeyItem[c.keys.length];
        for (int i = 0; i < c.keys.length; i++) {
            c.keys[i] = (B2DataElementKeyItem) c.getItemByFieldName("key" + (i + 1));
        }
        return c;
    }
}
