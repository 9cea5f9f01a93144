/*
 * Holds five integer permission levels of width 1 and two arrays of ten key items each, with oe
 * sized 10 and be sized 4. The constructor fills the arrays and registers each element under a
 * generated name, oe01 to oe10 and be01 to be10. clone rebuilds both arrays from the copy's own
 * items by those same names.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table permissions: the permission levels and up to ten organisation units (oe01..oe10)
 * and areas (be01..be10).
 */
public class DtaPermData extends B3DataGroupItem {
    public B2DataElementIntegerItem p_online = new B2DataElementIntegerItem(1);
    public B2DataElementIntegerItem p_offline = new B2DataElementIntegerItem(1);
    public B2DataElementIntegerItem p_anl = new B2DataElementIntegerItem(1);
    public B2DataElementIntegerItem p_config = new B2DataElementIntegerItem(1);
    public B2DataElementIntegerItem p_admin = new B2DataElementIntegerItem(1);
    public B2DataElementKeyItem[] oe = new B2DataElementKeyItem[10];
    public B2DataElementKeyItem[] be = new B2DataElementKeyItem[10];

    public DtaPermData() {
        super();
        registerItem("p_online", p_online);
        registerItem("p_offline", p_offline);
        registerItem("p_anl", p_anl);
        registerItem("p_config", p_config);
        registerItem("p_admin", p_admin);
        for (int i = 0; i < oe.length; i++) {
            oe[i] = new B2DataElementKeyItem(10);
            // String.format with %02d pads the one-based index to two digits: i = 0 gives oe01 and
            // i = 9 gives oe10.
            registerItem(String.format("oe%02d", i + 1), oe[i]);
        }
        for (int i = 0; i < be.length; i++) {
            be[i] = new B2DataElementKeyItem(4);
            registerItem(String.format("be%02d", i + 1), be[i]);
        }
    }

    /**
     * The copy gets its own oe and be arrays over its own items.
     */
    @Override
    public Object clone() {
        DtaPermData c = (DtaPermData) super.clone();
        c.oe = new B2DataElementKeyItem[oe.length];
        c.be = new B2DataElementKeyItem[be.length];
        // One loop fills both arrays using the length of oe, which covers be while both have 10
        // elements; the lookup names must match the ones the constructor builds.
        for (int i = 0; i < oe.length; i++) {
            c.oe[i] = (B2DataElementKeyItem) c.getItemByFieldName(String.format("oe%02d", i + 1));
            c.be[i] = (B2DataElementKeyItem) c.getItemByFieldName(String.format("be%02d", i + 1));
        }
        return c;
    }
}
