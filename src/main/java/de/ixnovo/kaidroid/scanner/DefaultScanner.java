/*
 * Holds the single listener passed to attach until release clears it. After that, getListener
 * returns null.
 */
package de.ixnovo.kaidroid.scanner;

/**
 * Default implementation holding the scanner listener
 */
public class DefaultScanner implements Scanner {

    private ScannerListener listener;

    @Override
    public void attach(ScannerListener listener) {
        this.listener = listener;
    }

    @Override
    public ScannerListener getListener() {
        return listener;
    }

    @Override
    public void release() {
        listener = null;
    }
}
