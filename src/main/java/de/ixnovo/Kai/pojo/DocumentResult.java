package de.ixnovo.Kai.pojo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ergebnis eines Dokumentendrucks
 */
public class DocumentResult implements Serializable {

    private byte[] reportData;

    /**
     * LinkedHashMap, so errors iterate in the order they were recorded.
     */
    private Map<Object, Throwable> errors = new LinkedHashMap<>();

    /**
     * Gibt die Dokumentdaten zurueck
     * @return die Dokumentdaten
     */
    public byte[] getDocumentData() {
        return reportData;
    }

    public void setDocumentData(byte[] reportData) {
        this.reportData = reportData;
    }

    /**
     * Speichert einen aufgetretenen Fehler; der Schluessel erhaelt die
     * bisherige Anzahl der Fehler als Suffix.
     * @param errors Schluesselpraefix
     * @param t der Fehler
     */
    public void putError(String errors, Throwable t) {
        // Two calls with "druck" give the keys "druck0" and "druck1". A null prefix gives "null0".
        this.errors.put(errors+this.errors.size(), t);
    }

    public void putAllErrors(Map<Object, Throwable> errors) {
        this.errors.putAll(errors);
    }

    /**
     * Gibt die aufgetretenen Fehler zurueck
     * @return die Fehler
     */
    public Map<Object, Throwable> getErrors() {
        return errors;
    }

}
