package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table hisdetail: one changed field with its old and new value.
 */
public class DtaHisDetailData extends B3DataGroupItem {
    public B2DataElementStringItem feldname = new B2DataElementStringItem(15);
    public B2DataElementStringItem oldvalue = new B2DataElementStringItem(255);
    public B2DataElementStringItem newvalue = new B2DataElementStringItem(255);

    public DtaHisDetailData() {
        registerItem("feldname", feldname);
        registerItem("oldvalue", oldvalue);
        registerItem("newvalue", newvalue);
    }
}
