package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

/**
 * Answer of a bulk creation: the last number created, the temporary upload file name and one
 * result per inventory (ergebnis0, ergebnis1, ... in ergebnisse).
 */
public class DtaInvSammelPutResponse extends B3DataGroupItem {
    public B2DataElementFormatItem letzteNummer = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());
    public B2DataElementStringItem tempFileName = new B2DataElementStringItem(255);
    public B3DataGroupItem ergebnisse = new B3DataGroupItem();

    public DtaInvSammelPutResponse() {
        super();
        registerItem("letzteNummer", letzteNummer);
        registerItem("tempFileName", tempFileName);
        registerItem("ergebnisse", ergebnisse);
    }

    /**
     * Haengt das Ergebnis eines Inventarguts an.
     */
    public void putNummer(String nummer, String fremdschluessel, String returnCode, String message) {
        DtaInvSammelErgebnis e = new DtaInvSammelErgebnis();
        e.nummer.setContent(nummer);
        e.fremdschluessel.setContent(fremdschluessel);
        e.returnCode.setContent(returnCode);
        e.message.setContent(message);
        ergebnisse.registerItem("ergebnis" + ergebnisse.getFields().size(), e);
    }
}
