package de.ixnovo.Kai.data;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

import java.util.ArrayList;

/**
 * List of inventory numbers with their foreign keys for the bulk creation. Entry i is registered as
 * nummer&lt;i&gt; and fremdsl&lt;i&gt;; after reading, the lists are rebuilt from these items.
 */
public class DtaInvSammelNummern extends B3DataGroupItem {
    public ArrayList<B2DataItem> nummern = new ArrayList<B2DataItem>();
    public ArrayList<B2DataItem> fremdsls = new ArrayList<B2DataItem>();

    public DtaInvSammelNummern() {
        super();
    }

    /**
     * Haengt eine Nummer (externe Form, leer = vergeben lassen) mit ihrem Fremdschluessel an.
     */
    public void add(String nummer, String fremdschluessel) {
        B2DataElementFormatItem n = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());
        B2DataElementStringItem f = new B2DataElementStringItem(50);
        n.fromExternalString(nummer);
        f.fromExternalString(fremdschluessel);
        registerItem("nummer" + nummern.size(), n);
        registerItem("fremdsl" + fremdsls.size(), f);
        nummern.add(n);
        fremdsls.add(f);
    }

    @Override
    public void liesDich(B2ByteBuffer buf) {
        super.liesDich(buf);
        nummern.clear();
        fremdsls.clear();
        for (int i = 0; getItemByFieldName("nummer" + i) != null; i++) {
            nummern.add(getItemByFieldName("nummer" + i));
            fremdsls.add(getItemByFieldName("fremdsl" + i));
        }
    }
}
