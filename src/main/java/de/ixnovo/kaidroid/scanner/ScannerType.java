package de.ixnovo.kaidroid.scanner;

/**
 * Scanner types offered in the settings screen
 */
public enum ScannerType {
    NONE, INTERNAL, BLUETOOTH, CAMERA
}
