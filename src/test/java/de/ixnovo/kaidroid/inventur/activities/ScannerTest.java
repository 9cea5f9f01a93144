/*
 * Robolectric tests that check that a scanned code reaches the count screen for item 000101. setUp
 * seeds the database and logs in. Each test chooses a scanner type through ScannerFactory,
 * installs it on the application, enters room R1, feeds the code and waits for AufnahmeActivity to
 * be started. The Bluetooth case relies on the ScannerGeraet shadow registered in @Config to
 * capture the socket the app opens. tearDown installs a NONE scanner and resets the provider, so
 * the next test starts without a scanner or stale data.
 */
package de.ixnovo.kaidroid.inventur.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.zxing.client.android.Intents;

import de.ixnovo.kaidroid.activities.CameraScannerActivity;
import de.ixnovo.kaidroid.inventur.KaiDroidApplication;
import de.ixnovo.kaidroid.inventur.LocalServiceProvider;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.scanner.BluetoothScanner;
import de.ixnovo.kaidroid.scanner.CameraScanner;
import de.ixnovo.kaidroid.scanner.ScannerFactory;
import de.ixnovo.kaidroid.scanner.ScannerType;

import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * Items found in the entered room R1 of {@link Inventurdaten} by the camera scanner (zxing) and by a Bluetooth scanner,
 * each configured as the settings screen does it (ScannerFactory) and attached by BestandActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScannerTest.ScannerGeraet.class)
public class ScannerTest {

    /**
     * A bonded Bluetooth barcode scanner: Robolectric's device, whose serial port socket (RFCOMM) is kept so that the
     * test can send what the scanner reads.
     */
    @Implements(BluetoothDevice.class)
    public static class ScannerGeraet extends ShadowBluetoothDevice {
        /**
         * Static so that the test, which only holds the device, can reach the socket the app
         * created through it; it holds the most recently created socket.
         */
        static BluetoothSocket socket;

        /**
         * Replaces the creation of the insecure RFCOMM socket with a Robolectric BluetoothSocket,
         * whose input stream the test can feed.
         */
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            socket = Shadow.newInstanceOf(BluetoothSocket.class);
            return socket;
        }
    }

    private Context app;
    private KaiDroidApplication kaiApp;

    @Before
    public void setUp() throws Exception {
        // seed must come before angemeldet, because the login reads the user that seed writes.
        app = RuntimeEnvironment.getApplication();
        Inventurdaten.seed(app);
        kaiApp = Inventurdaten.angemeldet(app);
    }

    @After
    public void tearDown() {
        // The type is stored before the scanner is rebuilt, the same order scanner() uses.
        ScannerFactory.setConfiguredScannerType(app, ScannerType.NONE);
        kaiApp.setScanner(ScannerFactory.createScanner(app));
        LocalServiceProvider.resetInstance();
    }

    /** The scanner chosen in the settings; AnmeldActivity makes it anew when the settings come back changed. */
    private void scanner(ScannerType type) {
        // The type is stored in the settings first, and createScanner is then called to build the
        // scanner the test checks with instanceof.
        ScannerFactory.setConfiguredScannerType(app, type);
        kaiApp.setScanner(ScannerFactory.createScanner(app));
    }

    /**
     * Polls up to 500 rounds of 10 ms, about 5 seconds. getNextStartedActivity removes each intent
     * it returns, so other started screens are skipped and each call consumes one count screen.
     */
    private static Intent aufnahme(Activity bestand) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(bestand).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(AufnahmeActivity.class.getName()))
                return next;
            Thread.sleep(10);
        }
        fail("no count screen started");
        // fail throws, so this return is never reached.
        return null;
    }

    @Test
    public void cameraScanThroughZxing() throws Exception {
        scanner(ScannerType.CAMERA);
        assertTrue(kaiApp.getScanner() instanceof CameraScanner);
        BestandActivity bestand = Robolectric.buildActivity(BestandActivity.class, Inventurdaten.betreten(app)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bestand.findViewById(R.id.btnCamera).getVisibility());

        // The camera button starts CameraScannerActivity for a result with zxing's scan action,
        // which the next assertions check.
        assertTrue(bestand.findViewById(R.id.btnCamera).performClick());
        ShadowActivity.IntentForResult capture = shadowOf(bestand).getNextStartedActivityForResult();
        assertEquals(CameraScannerActivity.class.getName(), capture.intent.getComponent().getClassName());
        assertEquals(Intents.Scan.ACTION, capture.intent.getAction());

        // zxing's capture screen returns what the camera read
        Intent gelesen = new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, "101")
                .putExtra(Intents.Scan.RESULT_FORMAT, "CODE_39");
        // Passing the same capture intent routes the result to the request BestandActivity made.
        shadowOf(bestand).receiveResult(capture.intent, Activity.RESULT_OK, gelesen);

        // The read code "101" comes back as the six-digit item number "000101" of the seeded
        // booking circle's format.
        assertEquals("000101", aufnahme(bestand).getStringExtra(AufnahmeActivity.EXTRA_INVNR).trim());
    }

    @Test
    public void bluetoothScannerSendsALine() throws Exception {
        // The scanner's Bluetooth permissions are granted first, then the adapter is enabled and
        // the device made bonded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BluetoothScanner.PERMISSIONS);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice geraet = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        // Shadow.extract returns a ScannerGeraet because @Config registers it as the shadow of
        // BluetoothDevice.
        ScannerGeraet shadow = Shadow.extract(geraet);
        shadow.setName("Handscanner");
        // device class 0x1f00 (uncategorized): the class the code takes for a scanner
        shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ReflectionHelpers.ClassParameter.from(int.class, 0x1f00)));
        shadowOf(adapter).setBondedDevices(Set.of(geraet));
        scanner(ScannerType.BLUETOOTH);
        assertTrue(kaiApp.getScanner() instanceof BluetoothScanner);

        BestandActivity bestand = Robolectric.buildActivity(BestandActivity.class, Inventurdaten.betreten(app)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Connecting happens off the main thread, so the test waits up to 500 rounds of 10 ms for
        // the socket to exist and be connected.
        for (int i = 0; i < 500 && (ScannerGeraet.socket == null || !ScannerGeraet.socket.isConnected()); i++)
            Thread.sleep(10);
        assertNotNull(ScannerGeraet.socket);

        // the scanner sends the code it read, ended by CR LF
        shadowOf(ScannerGeraet.socket).getInputStreamFeeder().write("101\r\n".getBytes());

        // The helper consumed the first count screen's intent, so the next assertion sees only
        // what the second line started.
        assertEquals("000101", aufnahme(bestand).getStringExtra(AufnahmeActivity.EXTRA_INVNR).trim());

        // a scanner that ends the line with CR alone: the code keeps its last digit
        shadowOf(ScannerGeraet.socket).getInputStreamFeeder().write("101\r".getBytes());
        assertEquals("000101", aufnahme(bestand).getStringExtra(AufnahmeActivity.EXTRA_INVNR).trim());
    }
}
