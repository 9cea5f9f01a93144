/*
 * Joins the detail key, made of the history key and a running number, with the changed field's
 * name and its old and new value into one record.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Record of table hisdetail.
 */
public class DtaHisDetail extends B3DataGroupItem {
    public DtaHisDetailPKey pKey = new DtaHisDetailPKey();
    public DtaHisDetailData data = new DtaHisDetailData();

    public DtaHisDetail() {
        registerItem("pKey", pKey);
        registerItem("data", data);
    }
}
