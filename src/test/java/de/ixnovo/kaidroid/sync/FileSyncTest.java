package de.ixnovo.kaidroid.sync;

import static de.ixnovo.kaidroid.sync.NetworkSyncTest.shownMessage;
import static de.ixnovo.kaidroid.sync.NetworkSyncTest.text;
import static de.ixnovo.kaidroid.sync.NetworkSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import de.ixnovo.Basics.FileUnzipper;
import de.ixnovo.Kai.client.LocalServiceProviderImpl;
import de.ixnovo.Kai.pojo.LizenzFeature;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.shared.enumeration.SyncMode;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.kaidroid.inventur.KaiDroidApplication;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.KaiDroidSync;
import de.ixnovo.kaidroid.inventur.LocalServiceProvider;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.RemoteServiceProvider;
import de.ixnovo.kaidroid.inventur.Settings;
import de.ixnovo.kaidroid.inventur.activities.AnmeldActivity;
import de.ixnovo.kaidroid.inventur.activities.SyncActivity;
import de.ixnovo.kaidroid.inventur.tasks.RemoteLoginTask;
import de.ixnovo.kaidroid.inventur.tasks.SyncTask;
import de.ixnovo.kaidroid.tasks.GetMetadatenTask;

import java.io.File;
import java.io.FileInputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * File sync: the device's database exported into a zip from the sync screen, then, after the mandant was deleted on
 * the device, imported again. No licence is made, so the import stops at the licence checks (the mandant's at the
 * login screen, the device's on the sync screen) with the code's messages; the import behind the device check starts
 * where SyncTask stands at that check: the zip unpacked into a temporary database (FileUnzipper) and
 * KaiDroidSync.sync from it into the device's database.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSyncTest {

    private static final String[] TABELLEN = {"mandanten", "buchungskreise", "benutzer", "permissions", "gebaeude",
            "haupttypen", "untertypen", "abistamm", "gangliste", "raumliste", "zaehlliste", "inventar", "inventartmp",
            "inventarfototmp"};

    private Context app;
    private KaiDroidApplication kaiApp;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        kaiApp = (KaiDroidApplication) app;
        NetworkSyncTest.configure(app);
    }

    @After
    public void tearDown() {
        LocalServiceProvider.resetInstance();
        RemoteServiceProvider.resetInstance();
    }

    /**
     * Every row of the tables, columns and values as text, sorted. Text is trimmed and NULL is blank: the app's records
     * write blank-padded fields where this test's own inserts leave them out. The time of the last login is left out:
     * the test's logins change it.
     */
    private static String daten(AbstractSql sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String t : TABELLEN) {
            List<String> rows = new ArrayList<>();
            ResultSet rs = sql.executeQuery("select * from " + t);
            try {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    StringBuilder row = new StringBuilder(t);
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object v = rs.getObject(i);
                        if (!md.getColumnName(i).equals("lastlogin"))
                            row.append('|').append(md.getColumnName(i)).append('=')
                                    .append(v instanceof byte[] ? Arrays.hashCode((byte[]) v) : v == null ? "" : v.toString().trim());
                    }
                    rows.add(row.toString());
                }
            } finally {
                sql.close(rs);
            }
            rows.sort(null);
            sb.append(String.join("\n", rows)).append('\n');
        }
        return sb.toString();
    }

    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                names.add(e.getName());
        }
        return names;
    }

    @Test
    public void exportAndReimportGiveTheSameLocalData() throws Exception {
        // the device holds a downloaded stocktaking with one item counted and one new item with a photo
        NetworkSyncTest.loggedIn(kaiApp, SyncMode.NETWORK, RemoteServiceProvider.getInstance());
        NetworkSyncTest.downloadBehindTheLicenceCheck(kaiApp);
        AbstractSql d = LocalServiceProvider.getInstance().getSqlBean().get();
        d.executeUpdate("update zaehlliste set istgebaeude='G1', istetage='EG', istraum='R1', istmenge=1, einheit='STK' where nummer='101'");
        d.executeUpdate("insert into inventartmp (mandant, haushalt, abinummer, gangnr, nummer, bezeichnung, gebaeude, etage, raum, menge) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                ServerSide.MANDANT, ServerSide.BUCKR, "INV0000001", "001", "300", "Regal", "G1", "EG", "R1", 0);
        d.executeUpdate("insert into inventarfototmp (mandant, haushalt, abinummer, gangnr, nummer, daten) values (?, ?, ?, ?, ?, ?)",
                ServerSide.MANDANT, ServerSide.BUCKR, "INV0000001", "001", "300", new byte[]{1, 2, 3});
        String vorher = daten(d);

        // export: after the local login for export (LocalLoginTask with SyncMode.FILEEXP; its task state is empty)
        NetworkSyncTest.loggedIn(kaiApp, SyncMode.FILEEXP, LocalServiceProvider.getInstance());
        SyncActivity screen = NetworkSyncTest.syncScreen(app, new Bundle());
        assertTrue(screen.findViewById(R.id.btnExport).isEnabled());
        assertTrue(screen.findViewById(R.id.btnExport).performClick());
        Intent create = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        String name = create.getStringExtra(Intent.EXTRA_TITLE);
        assertTrue(name, name.matches("Droid2Client-\\d{8}-\\d{6}_S01_0001_GERAET1\\.zip"));
        File zip = new File(app.getCacheDir(), name);
        shadowOf(screen).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        waitFor(() -> SyncTask.getInstance().isRunning());
        assertTrue(text(screen, R.id.tvProtokoll), text(screen, R.id.tvProtokoll).contains("!download beendet."));
        assertEquals(List.of("DB/database.db"), entries(zip));

        // the mandant is deleted on the device
        assertTrue(screen.findViewById(R.id.btnDeleteMand).performClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> SyncTask.getInstance().isRunning());
        assertNotEquals(vorher, daten(d));
        screen.finish();

        // import at the login screen: the login on the zip's database refuses the unlicensed mandant
        app.getSharedPreferences(Settings.PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("client.filesync.enabled", true).commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AnmeldActivity login = Robolectric.buildActivity(AnmeldActivity.class, launcher).setup().get();
        waitFor(() -> GetMetadatenTask.getInstance().isRunning());
        ((EditText) login.findViewById(R.id.edtMandant)).setText(ServerSide.MANDANT);
        ((EditText) login.findViewById(R.id.edtUser)).setText(ServerSide.USER);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(ServerSide.PASSWORD);
        assertTrue(login.findViewById(R.id.btnImport).performClick());
        Intent chooser = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        waitFor(() -> RemoteLoginTask.getInstance().isRunning());
        assertEquals("Benutzer hat keine Berechtigung zur Synchronisation.", shownMessage());

        // the sync screen as the import login would open it (its task state names the file): the device licence refuses
        Bundle state = new Bundle();
        state.putString(RemoteLoginTask.FILEIMPORT_URI, Uri.fromFile(zip).toString());
        File tmp = new File(app.getCacheDir(), "import");
        new FileUnzipper(new FileInputStream(zip), tmp.getPath()).run();
        Map<String, String> config = new HashMap<>();
        config.put("dbClass", "SQLite");
        config.put("dbName", tmp.getPath() + "/DB/database.db");
        config.put("dbScriptRes", "/db/create.sql");
        LocalServiceProviderImpl datei = new LocalServiceProviderImpl(new KaiSQLBean(config));
        try {
            NetworkSyncTest.loggedIn(kaiApp, SyncMode.FILEIMP, datei);
            screen = NetworkSyncTest.syncScreen(app, state);
            assertTrue(screen.findViewById(R.id.btnImport).isEnabled());
            assertTrue(screen.findViewById(R.id.btnImport).performClick());
            waitFor(() -> SyncTask.getInstance().isRunning());
            assertEquals("Komponente " + LizenzFeature.KAIDROID.getBezeichnung() + " ist für Mandant " + ServerSide.MANDANT
                    + " nicht lizenziert.", shownMessage());
            assertEquals("0", NetworkSyncTest.local("select count(*) from abistamm"));

            // behind the device check: the unpacked database into the device's
            KaiDroidSessionData kaiData = KaiDroidSessionData.getInstance();
            KaiDroidSync.sync(datei, LocalServiceProvider.getInstance(), kaiApp.getUser_2().getUser(), kaiData.getBuckr(),
                    Settings.getInstance().getResourceid(), SyncMode.FILEIMP, "!fileImport", new NetworkSyncTest.Listener());
        } finally {
            datei.getIpLen10Service().reset();
            datei.getSqlBean().invalidate();
        }
        assertEquals(vorher, daten(d));
    }
}
