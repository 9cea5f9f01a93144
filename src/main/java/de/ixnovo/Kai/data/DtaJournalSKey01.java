/*
 * Pairs the Buchungskreis key with a where clause string sized 4000, whose null column name keeps
 * it from being treated as a table column.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Search key of the journal query.
 */
public class DtaJournalSKey01 extends B3DataGroupItem {
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementStringItem whereKlausel = new B2DataElementStringItem(4000);

    public DtaJournalSKey01() {
        super();
        registerItem("manHH", manHH);
        registerItem("whereKlausel", whereKlausel);
        whereKlausel.setDbFieldName(null);
    }
}
