package de.ixnovo.kaidroid.scanner;

/**
 * Some interface to attach listeners and handle some life cycle items
 */
public interface Scanner {

    /**
     * Use this method to attach the scanner listeners after creating the scanner instance
     * @param listener should be the instance that creates i.e. integrates the scanner
     */
    default void attach(ScannerListener listener) {}

    /**
     * This method will be used to signal the scanner interface that the contextual scope should be left
     */
    default void release() {}

    /**
     * This method will be used to make the scanner shut down for good
     */
    default void destroy() {}

    /**
     * This method will retrieve a scanner listener instance
     * @return the scanner listener or null if none is available
     */
    default ScannerListener getListener() {return null;}

    /**
     * Implement this method to launch some scanner operation (if applicable)
     */
    default void scan() {}
}
