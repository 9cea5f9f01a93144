/*
 * Holds one layout definition as plain string and integer items registered under their column
 * names, none with a separate column name.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table layoutdef.
 */
public class DtaLayoutDefData extends B3DataGroupItem {
    public B2DataElementStringItem name = new B2DataElementStringItem(50);
    /**
     * pagebreaklevel is an integer item of width 1, kept beside the eight level fields level0 to
     * level7 declared next.
     */
    public B2DataElementIntegerItem pagebreaklevel = new B2DataElementIntegerItem(1);
    /**
     * The eight level fields are single items, not an array as in DtaPermData, so each one is
     * declared and registered on its own; adding a level means a new field plus a new registerItem
     * call.
     */
    public B2DataElementStringItem level0 = new B2DataElementStringItem(50);
    public B2DataElementStringItem level1 = new B2DataElementStringItem(50);
    public B2DataElementStringItem level2 = new B2DataElementStringItem(50);
    public B2DataElementStringItem level3 = new B2DataElementStringItem(50);
    public B2DataElementStringItem level4 = new B2DataElementStringItem(50);
    public B2DataElementStringItem level5 = new B2DataElementStringItem(50);
    public B2DataElementStringItem level6 = new B2DataElementStringItem(50);
    public B2DataElementStringItem level7 = new B2DataElementStringItem(50);
    /**
     * freeitems to freeitems3 and hisfelder1 to hisfelder3 are two groups of three strings, each
     * sized 255, again separate items with a numbered suffix on all but freeitems.
     */
    public B2DataElementStringItem freeitems = new B2DataElementStringItem(255);
    public B2DataElementStringItem freeitems2 = new B2DataElementStringItem(255);
    public B2DataElementStringItem freeitems3 = new B2DataElementStringItem(255);
    public B2DataElementStringItem hisfelder1 = new B2DataElementStringItem(255);
    public B2DataElementStringItem hisfelder2 = new B2DataElementStringItem(255);
    public B2DataElementStringItem hisfelder3 = new B2DataElementStringItem(255);

    public DtaLayoutDefData() {
        super();
        registerItem("name", name);
        registerItem("pagebreaklevel", pagebreaklevel);
        registerItem("level0", level0);
        registerItem("level1", level1);
        registerItem("level2", level2);
        registerItem("level3", level3);
        registerItem("level4", level4);
        registerItem("level5", level5);
        registerItem("level6", level6);
        registerItem("level7", level7);
        registerItem("freeitems", freeitems);
        registerItem("freeitems2", freeitems2);
        registerItem("freeitems3", freeitems3);
        registerItem("hisfelder1", hisfelder1);
        registerItem("hisfelder2", hisfelder2);
        registerItem("hisfelder3", hisfelder3);
    }
}
