package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Data of table suchfelder: the search fields suchfeld1..suchfeld30.
 */
public class DtaSuchFelderData extends B3DataGroupItem {
    public B2DataElementStringItem[] suchfeld = new B2DataElementStringItem[30];

    public DtaSuchFelderData() {
        super();
        for (int i = 0; i < suchfeld.length; i++) {
            suchfeld[i] = new B2DataElementStringItem(255);
            registerItem("suchfeld" + (i + 1), suchfeld[i]);
        }
    }

    /**
     * The copy gets its own suchfeld array over its own items.
     */
    @Override
    public Object clone() {
        DtaSuchFelderData c = (DtaSuchFelderData) super.clone();
        c.suchfeld = new B2DataElementStringItem[suchfeld.length];
        for (int i = 0; i < suchfeld.length; i++) {
            c.suchfeld[i] = (B2DataElementStringItem) c.getItemByFieldName("suchfeld" + (i + 1));
        }
        return c;
    }
}
