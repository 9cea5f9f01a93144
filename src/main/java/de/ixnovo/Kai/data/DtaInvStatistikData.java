/*
 * Holds the counters of one count statistics row as eleven integer items, each sized 6 and
 * registered under its own field name with no separate column name.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Counters of the count statistics.
 */
public class DtaInvStatistikData extends B3DataGroupItem {
    public B2DataElementIntegerItem anzIG = new B2DataElementIntegerItem(6);
    public B2DataElementIntegerItem anzCounted = new B2DataElementIntegerItem(6);
    public B2DataElementIntegerItem anzNotCounted = new B2DataElementIntegerItem(6);
    public B2DataElementIntegerItem anzUnknown = new B2DataElementIntegerItem(6);
    public B2DataElementIntegerItem anzNew = new B2DataElementIntegerItem(6);
    public B2DataElementIntegerItem anzEx = new B2DataElementIntegerItem(6);
    public B2DataElementIntegerItem anzReady = new B2DataElementIntegerItem(6);
    public B2DataElementIntegerItem anzNotReady = new B2DataElementIntegerItem(6);
    public B2DataElementIntegerItem anzUnexplained = new B2DataElementIntegerItem(6);
    public B2DataElementIntegerItem anzIgnored = new B2DataElementIntegerItem(6);
    public B2DataElementIntegerItem anzIgnoredNew = new B2DataElementIntegerItem(6);

    /**
     * Each counter needs its own registerItem call here, because the group knows its items only
     * through these calls, as getFields and getItemByFieldName show in other classes; a field
     * declared above but left out here is not part of the group.
     */
    public DtaInvStatistikData() {
        super();
        registerItem("anzIG", anzIG);
        registerItem("anzCounted", anzCounted);
        registerItem("anzNotCounted", anzNotCounted);
        registerItem("anzUnknown", anzUnknown);
        registerItem("anzNew", anzNew);
        registerItem("anzEx", anzEx);
        registerItem("anzReady", anzReady);
        registerItem("anzNotReady", anzNotReady);
        registerItem("anzUnexplained", anzUnexplained);
        registerItem("anzIgnored", anzIgnored);
        registerItem("anzIgnoredNew", anzIgnoredNew);
    }
}
