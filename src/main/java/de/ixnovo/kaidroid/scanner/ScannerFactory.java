package de.ixnovo.kaidroid.scanner;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Creates the scanner configured in the settings. The type is kept in the preferences
 * "KaiDroidInventur" beside the other settings.
 */
public class ScannerFactory {

    private static final String PREFERENCES = "KaiDroidInventur";
    private static final String KEY_SCANNER_TYPE = "scanner.type";

    /**
     * Create a scanner instance of the configured type. A built-in (internal) scanner types its
     * codes into the focused field like a keyboard, so it needs no more than the default scanner.
     */
    public static Scanner createScanner(Context context) {
        switch (getConfiguredScannerType(context)) {
            case BLUETOOTH:
                return new BluetoothScanner();
            case CAMERA:
                return new CameraScanner();
            default:
                return new DefaultScanner();
        }
    }

    /**
     * @return the configured scanner type, NONE if there is none
     */
    public static ScannerType getConfiguredScannerType(Context context) {
        String type = getPreferences(context).getString(KEY_SCANNER_TYPE, ScannerType.NONE.name());
        try {
            return ScannerType.valueOf(type);
        } catch (IllegalArgumentException e) {
            return ScannerType.NONE;
        }
    }

    /**
     * Store the scanner type; null removes the setting (NONE then)
     */
    public static void setConfiguredScannerType(Context context, ScannerType scannerType) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (scannerType == null) {
            editor.remove(KEY_SCANNER_TYPE);
        } else {
            editor.putString(KEY_SCANNER_TYPE, scannerType.name());
        }
        editor.commit();
    }

    /**
     * @return true if the device can run a scanner of this type
     */
    public static boolean isSupported(Context context, ScannerType scannerType) {
        switch (scannerType) {
            case BLUETOOTH:
                return BluetoothScanner.isSupported(context);
            case CAMERA:
                return CameraScanner.isSupported(context);
            default:
                return true;
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
