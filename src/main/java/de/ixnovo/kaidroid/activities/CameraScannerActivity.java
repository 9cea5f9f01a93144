package de.ixnovo.kaidroid.activities;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The zxing capture screen, declared in the app's manifest for CameraScanner
 */
public class CameraScannerActivity extends CaptureActivity {
}
