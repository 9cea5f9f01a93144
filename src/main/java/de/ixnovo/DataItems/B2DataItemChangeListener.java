package de.ixnovo.DataItems;

/**
 * Wird vor und nach jeder Änderung des Inhalts eines Datenelements aufgerufen.
 */
public interface B2DataItemChangeListener {
    void beforeChanged(B2DataItem item);

    void afterChanged(B2DataItem item);
}
