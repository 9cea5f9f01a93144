/*
 * Starts a ZXing camera scan with CameraScannerActivity as the capture screen. It only works when
 * the attached listener is an Activity, because the integrator is built from that Activity;
 * otherwise scan does nothing. isSupported only checks the camera feature flag.
 */
package de.ixnovo.kaidroid.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.zxing.integration.android.IntentIntegrator;

import de.ixnovo.kaidroid.activities.CameraScannerActivity;

public class CameraScanner extends DefaultScanner {

    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public void scan() {
        final ScannerListener destination = getListener();
        if (destination instanceof Activity) {
            IntentIntegrator integrator = new IntentIntegrator((Activity) destination);
            integrator.setOrientationLocked(false);
            integrator.setCaptureActivity(CameraScannerActivity.class);
            integrator.initiateScan();
        }
    }

}
