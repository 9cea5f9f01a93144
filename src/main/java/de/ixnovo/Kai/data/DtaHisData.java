/*
 * Holds a history entry's 50-wide user id and two 50-wide texts. Detail rows of hisdetail point
 * back to an entry through DtaHisDetailPKey.hisPKey, which has the same DtaHisPKey type as this
 * record's key.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table historie; text2 "+" marks a header with detail rows.
 */
public class DtaHisData extends B3DataGroupItem {
    public B2DataElementStringItem userid = new B2DataElementStringItem(50);
    public B2DataElementStringItem text1 = new B2DataElementStringItem(50);
    public B2DataElementStringItem text2 = new B2DataElementStringItem(50);

    public DtaHisData() {
        registerItem("userid", userid);
        registerItem("text1", text1);
        registerItem("text2", text2);
    }
}
