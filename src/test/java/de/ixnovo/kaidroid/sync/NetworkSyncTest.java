package de.ixnovo.kaidroid.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.IB2Thread;
import de.ixnovo.Kai.SyncStatusListener;
import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.LizenzFeature;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.SyncMode;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventur.KaiDroidApplication;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.KaiDroidSync;
import de.ixnovo.kaidroid.inventur.LocalServiceProvider;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.RemoteServiceProvider;
import de.ixnovo.kaidroid.inventur.Settings;
import de.ixnovo.kaidroid.inventur.activities.AnmeldActivity;
import de.ixnovo.kaidroid.inventur.activities.InventargutActivity;
import de.ixnovo.kaidroid.inventur.activities.Inventurdaten;
import de.ixnovo.kaidroid.inventur.activities.StandortBetretenActivity;
import de.ixnovo.kaidroid.inventur.activities.SyncActivity;
import de.ixnovo.kaidroid.inventur.tasks.RemoteLoginTask;
import de.ixnovo.kaidroid.inventur.tasks.SyncTask;
import de.ixnovo.kaidroid.tasks.GetMetadatenTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;

import java.sql.ResultSet;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Network login and sync against the Kai server of the web start (ServerSide: Jetty in this JVM, outside the sandbox),
 * reached over HTTP through RemoteServiceProvider. No licence is made: the server's mandant and this device are not
 * licensed, so the network login and the download stop at their licence checks with the code's messages. What runs
 * behind a check starts from the state the check guards: the session as the login leaves it (user, mandant and booking
 * circle fetched from the server with the login's own service calls) and, for the download, the call SyncTask makes
 * once the device licence passed (KaiDroidSync.sync with the screen's providers).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkSyncTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        configure(app);
    }

    /** the settings screen's values for the server of ServerSide, without SSL; no provider of an earlier test */
    static void configure(Context app) throws Exception {
        Properties server = (Properties) ServerSide.call("start");
        // java.sql.DriverManager may have been set up outside the sandbox (by the server): register the sandbox's driver
        Class.forName("org.sqlite.JDBC");
        app.getSharedPreferences(Settings.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("ResourceID", ServerSide.RESOURCEID)
                .putString("server.address", server.getProperty("server.address"))
                .putInt("server.port", Integer.parseInt(server.getProperty("server.port")))
                .putString("server.servlet.contextPath", server.getProperty("server.servlet.contextPath"))
                .putBoolean("client.ssl.enabled", false).commit();
        LocalServiceProvider.resetInstance();
        RemoteServiceProvider.resetInstance();
        KaiDroidSessionData.getInstance().setMandant(null);
        KaiDroidSessionData.getInstance().setBuckr(null);
    }

    @After
    public void tearDown() {
        LocalServiceProvider.resetInstance();
        RemoteServiceProvider.resetInstance();
    }

    static String onServer(String query, Object... args) throws Exception {
        return (String) ServerSide.call("value", query, args);
    }

    static String local(String query) throws Exception {
        AbstractSql sql = LocalServiceProvider.getInstance().getSqlBean().get();
        ResultSet rs = sql.executeQuery(query);
        try {
            return rs.next() ? String.valueOf(rs.getObject(1)).trim() : null;
        } finally {
            sql.close(rs);
        }
    }

    interface Running { boolean get(); }

    /** Lets a task's worker finish and its result reach the UI thread. */
    static void waitFor(Running running) throws Exception {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!running.get()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return;
            }
            Thread.sleep(10);
        }
        fail("task still running");
    }

    static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no message shown", dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Protocol lines and progress of a sync, as SyncTask takes them (it is a SyncStatusListener and an IB2Thread). */
    static class Listener implements SyncStatusListener, IB2Thread {
        final StringBuilder lines = new StringBuilder();
        public void newProtocolLine(String line) { lines.append(line).append('\n'); }
        public void progress(String title, int cur, int max) { }
        public void stop() { }
    }

    /**
     * The session as the network login leaves it once the mandant passed its licence check (RemoteLoginTask and its
     * callback in AnmeldActivity): the user logged in on the server, the mandant and booking circle it would list.
     */
    static void loggedIn(KaiDroidApplication kaiApp, SyncMode mode, ServiceProvider sp) throws Exception {
        loggedIn(kaiApp, mode, sp, ServerSide.MANDANT);
    }

    static void loggedIn(KaiDroidApplication kaiApp, SyncMode mode, ServiceProvider sp, String mandantId) throws Exception {
        User user = sp.getUserService().login(mandantId, ServerSide.USER, B2Utils.encryptAES(ServerSide.PASSWORD), false);
        Mandant mandant = sp.getMandantenService().getMandant(user, mandantId);
        Buchungskreis buckr = sp.getMandantenService().getBuchungskreis(user, mandantId, ServerSide.BUCKR);
        KaiDroidSessionData kaiData = KaiDroidSessionData.getInstance();
        kaiData.setSyncMode(mode);
        kaiData.setManMap(new TreeMap<>(Map.of(mandant.getMandant(), mandant)));
        kaiData.setBuckrMap(new TreeMap<>(Map.of(mandant.getMandant(), new TreeMap<>(Map.of(buckr.getBuckr(), buckr)))));
        UserSession session = new UserSession(user);
        if (mode == SyncMode.NETWORK)
            kaiApp.getRemoteCon().setUser(user.getUserid(), session.getProfile(2));
        kaiApp.setUser(session);
    }

    /** The call SyncTask makes for "!download" once the device licence passed. */
    static void downloadBehindTheLicenceCheck(KaiDroidApplication kaiApp) throws Exception {
        KaiDroidSessionData kaiData = KaiDroidSessionData.getInstance();
        KaiDroidSync.sync(RemoteServiceProvider.getInstance(), LocalServiceProvider.getInstance(), kaiApp.getUser_2().getUser(),
                kaiData.getBuchungskreisMap(kaiData.getManMap().values().iterator().next()).get(ServerSide.BUCKR),
                Settings.getInstance().getResourceid(), SyncMode.NETWORK, "!download", new Listener());
    }

    private SyncActivity syncScreen() {
        return syncScreen(app, null);
    }

    /** started as AnmeldActivity's login callbacks start it, with the login's task state (none over the network) */
    static SyncActivity syncScreen(Context app, Bundle taskState) {
        Intent intent = new Intent();
        intent.setClass(app, SyncActivity.class);
        if (taskState != null)
            intent.putExtras(taskState);
        return Robolectric.buildActivity(SyncActivity.class, intent).setup().get();
    }

    static String text(SyncActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** the screen's counters, not counted and counted (shown as the message's ten-digit numbers) */
    static String counters(SyncActivity screen) {
        return Integer.parseInt(text(screen, R.id.tvNotCounted)) + "|" + Integer.parseInt(text(screen, R.id.tvCounted));
    }

    @Test
    public void networkLoginOfAnUnlicensedMandantIsRefused() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AnmeldActivity screen = Robolectric.buildActivity(AnmeldActivity.class, launcher).setup().get();
        waitFor(() -> GetMetadatenTask.getInstance().isRunning());
        ServerSide.call("update", "update benutzer set lastloginok=0 where mandant=? and userid=?", new Object[]{ServerSide.MANDANT, ServerSide.USER});
        ((EditText) screen.findViewById(R.id.edtMandant)).setText(ServerSide.MANDANT);
        ((EditText) screen.findViewById(R.id.edtUser)).setText(ServerSide.USER);
        ((EditText) screen.findViewById(R.id.edtPassword)).setText(ServerSide.PASSWORD);
        assertTrue(screen.findViewById(R.id.btnSync).performClick());
        waitFor(() -> RemoteLoginTask.getInstance().isRunning());

        // the server accepted the password (over HTTP) ...
        assertEquals("0|1", onServer("select faultylogin from benutzer where mandant=? and userid=?", ServerSide.MANDANT, ServerSide.USER)
                + "|" + onServer("select lastloginok from benutzer where mandant=? and userid=?", ServerSide.MANDANT, ServerSide.USER));
        // ... but lists no unlicensed mandant for the sync
        assertEquals("Benutzer hat keine Berechtigung zur Synchronisation.", shownMessage());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void downloadOnAnUnlicensedDeviceIsRefused() throws Exception {
        KaiDroidApplication kaiApp = (KaiDroidApplication) app;
        loggedIn(kaiApp, SyncMode.NETWORK, RemoteServiceProvider.getInstance());
        SyncActivity screen = syncScreen();
        assertTrue(screen.findViewById(R.id.btnDownload).isEnabled());

        assertTrue(screen.findViewById(R.id.btnDownload).performClick());
        waitFor(() -> SyncTask.getInstance().isRunning());

        assertEquals("Komponente " + LizenzFeature.KAIDROID.getBezeichnung() + " ist für Mandant " + ServerSide.MANDANT
                + " nicht lizenziert.", shownMessage());
        assertEquals("0", local("select count(*) from abistamm"));
    }

    @Test
    public void downloadBringsTheStocktakingOntoTheDevice() throws Exception {
        KaiDroidApplication kaiApp = (KaiDroidApplication) app;
        loggedIn(kaiApp, SyncMode.NETWORK, RemoteServiceProvider.getInstance());

        downloadBehindTheLicenceCheck(kaiApp);

        assertEquals("1|1|1|2", String.join("|", local("select count(*) from abistamm"), local("select count(*) from gangliste"),
                local("select count(*) from raumliste"), local("select count(*) from zaehlliste")));
        assertEquals("Tisch 101", local("select bezeichnung from inventar where nummer='101'"));
        // the screen counts the downloaded list of two items (the upload test may have counted one on the server)
        int counted = Integer.parseInt(onServer("select count(*) from zaehlliste where mandant=? and istgebaeude<>?", ServerSide.MANDANT, "          "));
        SyncActivity screen = syncScreen();
        assertEquals((2 - counted) + "|" + counted, counters(screen));
    }

    @Test
    public void countsCapturedItemsAndPhotosAreUploaded() throws Exception {
        KaiDroidApplication kaiApp = (KaiDroidApplication) app;
        loggedIn(kaiApp, SyncMode.NETWORK, RemoteServiceProvider.getInstance());
        downloadBehindTheLicenceCheck(kaiApp);
        // counted on the device: two unknown numbers, item 100 found, a new item 200 with a photo captured, the room finished
        Inventurdaten.angemeldet(app, ServerSide.MANDANT, ServerSide.BUCKR, ServerSide.USER, ServerSide.PASSWORD);
        Inventurdaten.unbekannteGezaehlt(Inventurdaten.betreten(app), "5550", "47112");
        loggedIn(kaiApp, SyncMode.NETWORK, RemoteServiceProvider.getInstance());
        AbstractSql d = LocalServiceProvider.getInstance().getSqlBean().get();
        d.executeUpdate("update zaehlliste set istgebaeude='G1', istetage='EG', istraum='R1', istmenge=1, einheit='STK' where nummer='100'");
        d.executeUpdate("update raumliste set status=3");
        d.executeUpdate("insert into inventartmp (mandant, haushalt, abinummer, gangnr, nummer, bezeichnung, gebaeude, etage, raum) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                ServerSide.MANDANT, ServerSide.BUCKR, "INV0000001", "001", "200", "Neu", "G1", "EG", "R1");
        byte[] foto = new byte[40000];
        Arrays.fill(foto, (byte) 7);
        d.executeUpdate("insert into inventarfototmp (mandant, haushalt, abinummer, gangnr, nummer, daten) values (?, ?, ?, ?, ?, ?)",
                ServerSide.MANDANT, ServerSide.BUCKR, "INV0000001", "001", "200", foto);

        SyncActivity screen = syncScreen();
        assertEquals("1|3", counters(screen));
        assertTrue(screen.findViewById(R.id.btnUpload).isEnabled());
        assertTrue(screen.findViewById(R.id.btnUpload).performClick());
        waitFor(() -> SyncTask.getInstance().isRunning());

        assertTrue(text(screen, R.id.tvProtokoll), text(screen, R.id.tvProtokoll).contains("!upload beendet."));
        String[] k = {ServerSide.MANDANT, "INV0000001"};
        assertEquals("G1", onServer("select istgebaeude from zaehlliste where mandant=? and abinummer=? and nummer='100'", (Object[]) k));
        assertEquals("3", onServer("select status from raumliste where mandant=? and abinummer=?", (Object[]) k));
        assertEquals("Neu", onServer("select bezeichnung from inventartmp where mandant=? and abinummer=? and nummer='200'", (Object[]) k));
        assertArrayEquals(foto, (byte[]) ServerSide.call("bytes", "select daten from inventarfototmp where mandant=? and abinummer=? and nummer='200'", k));
        // the server's statistics count the unknown numbers; they are removed again for the other tests' download
        Object unbekannt = ServerSide.call("unbekannt", ServerSide.MANDANT);
        ServerSide.call("update", "delete from zaehlliste where mandant=? and bezeichnung=?", new Object[]{ServerSide.MANDANT, "unbekanntes Inventargut"});
        assertEquals(2, unbekannt);
    }

    @Test
    public void finishedRoomsAndNewItemsEndTheStocktakingOnTheServer() throws Exception {
        ServerSide.call("erstErfassung");
        KaiDroidApplication kaiApp = (KaiDroidApplication) app;
        loggedIn(kaiApp, SyncMode.NETWORK, RemoteServiceProvider.getInstance(), ServerSide.MANDANT2);
        downloadBehindTheLicenceCheck(kaiApp);
        // counted on the device: a new item captured in R1 with a photo of more than 32767 bytes, both rooms left as
        // finished with a remark
        Inventurdaten.angemeldet(app, ServerSide.MANDANT2, ServerSide.BUCKR, ServerSide.USER, ServerSide.PASSWORD);
        InventargutActivity inventargut = Inventurdaten.neuesInventargut(app, "000500");
        KaiDroidSessionData.getInstance().getKaiInv().getDtaInv().data.bez.fromExternalString("Tisch neu");
        byte[] foto = new byte[91316];
        for (int i = 0; i < foto.length; i++)
            foto[i] = (byte) i;
        KaiDroidSessionData.getInstance().getKaiInv().setFotoDaten(foto);
        assertTrue(shadowOf(inventargut).clickMenuItem(R.id.save));
        assertTrue(inventargut.isFinishing());
        ActivityController<StandortBetretenActivity> standort = Inventurdaten.standort(app);
        for (int raum = 0; raum < 2; raum++) {
            KaiDroidMethods.findSpinner(standort.get(), R.id.spi, R.id.llSpiRaum).setSelection(raum);
            shadowOf(Looper.getMainLooper()).idle();
            Inventurdaten.fertig(Inventurdaten.verlassen(standort, Inventurdaten.betreten(standort.get())), "Raum " + (raum + 1), standort);
        }
        assertEquals("Es sind noch nicht alle Gänge fertig gemeldet.", ServerSide.call("status", 3));

        // uploaded after the network login
        loggedIn(kaiApp, SyncMode.NETWORK, RemoteServiceProvider.getInstance(), ServerSide.MANDANT2);
        SyncActivity screen = syncScreen();
        assertTrue(screen.findViewById(R.id.btnUpload).performClick());
        waitFor(() -> SyncTask.getInstance().isRunning());
        assertTrue(text(screen, R.id.tvProtokoll), text(screen, R.id.tvProtokoll).contains("!upload beendet."));
        for (String raum : new String[]{"R1", "R2"})
            assertEquals("3|Raum " + raum.charAt(1), onServer("select status from raumliste where mandant=? and raum=?", ServerSide.MANDANT2, raum)
                    + "|" + onServer("select bemerkung from raumliste where mandant=? and raum=?", ServerSide.MANDANT2, raum));

        // the end of the stocktaking on the server takes the new item into the inventory
        assertEquals(null, ServerSide.call("status", 3));
        ServerSide.call("schritt", "ENDE");
        assertEquals(null, ServerSide.call("status", 4));
        ServerSide.call("schritt", "FERT");
        assertEquals("Tisch neu|R1|STK", onServer("select bezeichnung from inventar where mandant=? and nummer=?", ServerSide.MANDANT2, "000500")
                + "|" + onServer("select raum from inventar where mandant=? and nummer=?", ServerSide.MANDANT2, "000500")
                + "|" + onServer("select einheit from inventar where mandant=? and nummer=?", ServerSide.MANDANT2, "000500"));
        assertArrayEquals(foto, (byte[]) ServerSide.call("bytes", "select daten from inventarfoto where mandant=? and nummer=?", new Object[]{ServerSide.MANDANT2, "000500"}));
    }

    /** The screen is closed before the sync's question whether to delete a finished walk's list: the sync goes on with "no". */
    @Test
    public void closedScreenAnswersTheDeleteQuestionWithNo() throws Exception {
        ActivityController<SyncActivity> controller = Robolectric.buildActivity(SyncActivity.class, new Intent(app, SyncActivity.class)).setup();
        KaiDroidAsyncTask.Callbacks<?, ?> callback = ReflectionHelpers.getField(controller.get(), "syncTaskCallback");
        controller.pause().stop().destroy();
        DtaGang gang = new DtaGang();
        gang.data.status.setContent(2);
        FutureTask<Boolean> answer = new FutureTask<>(() -> callback.onAnythingElse(gang));
        new Thread(answer).start();
        assertEquals(Boolean.FALSE, answer.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void deleteMandantAndProtocol() throws Exception {
        KaiDroidApplication kaiApp = (KaiDroidApplication) app;
        loggedIn(kaiApp, SyncMode.NETWORK, RemoteServiceProvider.getInstance());
        downloadBehindTheLicenceCheck(kaiApp);
        SyncActivity screen = syncScreen();

        assertTrue(screen.findViewById(R.id.btnDeleteMand).performClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> SyncTask.getInstance().isRunning());

        assertEquals("0|0|0", local("select count(*) from abistamm") + "|" + local("select count(*) from zaehlliste")
                + "|" + local("select count(*) from inventar"));
        assertEquals("0|0", counters(screen));
        assertTrue(text(screen, R.id.tvProtokoll).contains("!reset beendet."));
        assertTrue(screen.findViewById(R.id.btnDeleteProt).isEnabled());

        assertTrue(screen.findViewById(R.id.btnDeleteProt).performClick());
        assertEquals("", text(screen, R.id.tvProtokoll));
        assertTrue(!screen.findViewById(R.id.btnDeleteProt).isEnabled());
    }
}
