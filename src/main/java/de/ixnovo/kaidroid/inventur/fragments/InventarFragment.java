package de.ixnovo.kaidroid.inventur.fragments;

/**
 * Ein Fragment-Interface für das Inventar-Fragment.
 */
public interface InventarFragment {

    /**
     * Lets callers refresh an inventory fragment without knowing its concrete class.
     */
    public void refreshViews();
}
