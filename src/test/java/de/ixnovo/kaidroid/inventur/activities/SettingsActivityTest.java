/*
 * Drives the settings screen under Robolectric: it fills in resource id, server address, port and
 * the internal scanner, saves, and checks the result code, the scanner type and the stored
 * connection. It then opens a second, fresh screen to prove the values come back from storage
 * alone.
 */
package de.ixnovo.kaidroid.inventur.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioGroup;

import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.Settings;
import de.ixnovo.kaidroid.scanner.ScannerFactory;
import de.ixnovo.kaidroid.scanner.ScannerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The settings screen stores its values in the preferences "KaiDroidInventur" and shows them again
 * when it is opened the next time; the scanner type goes through ScannerFactory.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void storesServerAddressAndScannerAndReadsThemBack() {
        // setup() runs the create, start and resume steps, so the views exist before they are
        // filled in.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.edtRessourceId)).setText("geraet1");
        ((EditText) activity.findViewById(R.id.edtServerAddress)).setText("localhost");
        ((EditText) activity.findViewById(R.id.edtServerPort)).setText("8081");
        ((RadioGroup) activity.findViewById(R.id.rgScanner)).check(R.id.rdbInternal);

        // Saving finishes the screen, so the checks below run on the same, now finishing,
        // instance.
        activity.findViewById(R.id.btnSpeichern).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.SETTINGS_CHANGED, shadowOf(activity).getResultCode());
        assertEquals(ScannerType.INTERNAL, ScannerFactory.getConfiguredScannerType(activity));
        assertTrue(Settings.getInstance().isConfigured());
        assertEquals("https://localhost:8081", Settings.getInstance().getRemoteConnectionString());
        // The first screen is torn down so the second one can only show what was stored.
        controller.pause().stop().destroy();

        Activity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Entered as "geraet1" and read back as "GERAET1", so the resource id is upper-cased on
        // the way.
        assertEquals("GERAET1", ((EditText) again.findViewById(R.id.edtRessourceId)).getText().toString());
        assertEquals("localhost", ((EditText) again.findViewById(R.id.edtServerAddress)).getText().toString());
        assertEquals("8081", ((EditText) again.findViewById(R.id.edtServerPort)).getText().toString());
        assertEquals(R.id.rdbInternal, ((RadioGroup) again.findViewById(R.id.rgScanner)).getCheckedRadioButtonId());
    }
}
