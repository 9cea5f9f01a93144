package de.ixnovo.kaidroid.scanner;

/**
 * Receiver of scanner events, i.e. the activity that integrates the scanner
 */
public interface ScannerListener {

    /**
     * A code was read
     * @param data the code as read by the scanner
     */
    void onData(String data);

    /**
     * The scanner state changed (connected, disconnected, ...)
     * @param state a message describing the new state
     * @param showToast true if the message should be shown to the user
     */
    void onStateChanged(String state, boolean showToast);
}
