/*
 * Test helpers that fill the app's local database with one stocktaking and then drive its screens
 * under Robolectric the way a user would. seed must run first: it resets the LocalServiceProvider
 * and writes every row the other helpers rely on, and angemeldet then logs in against that same
 * provider. The navigation helpers chain together. standort opens GangSelectActivity and builds
 * StandortBetretenActivity from the intent it started, betreten enters the room and returns
 * BestandActivity's intent, and verlassen and fertig leave the room again. Background tasks are
 * awaited through waitFor, which polls a task's isRunning flag while idling the main looper.
 */
package de.ixnovo.kaidroid.inventur.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.kaidroid.inventur.KaiDroidApplication;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.LocalServiceProvider;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.Settings;
import de.ixnovo.kaidroid.inventur.tasks.InventargutTask;
import de.ixnovo.kaidroid.inventur.tasks.RaumBetretenTask;
import de.ixnovo.kaidroid.inventur.tasks.RaumlisteTask;

import java.sql.ResultSet;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A stocktaking on the app's local database (the in-process server's SQLite file): mandant 001, booking circle 0001
 * (six-digit numbers, NumericPattern06), user MAX, stocktaking INV0000001 (status 2 "started") with walk 001 (numbers 500 to
 * 599 for new items) of device GERAET1, rooms G1/EG/R1 (open) and G1/EG/R2 (finished), items 100 and 101 to be found in
 * R1 (101 with foreign key FK-101), main type 001/01 with rubric TECH holding the free item SERIE.
 */
public final class Inventurdaten {
    /**
     * Stored in seed both as the device's ResourceID preference and as the resourceid of walk 001,
     * so the walk and the device agree.
     */
    static final String RESOURCEID = "GERAET1";

    /**
     * Only static helpers; the class is not meant to be instantiated.
     */
    private Inventurdaten() {
    }

    /**
     * Returns the SQL bean of the fresh provider so that tests can read back what the screens
     * wrote, for example through value.
     */
    static AbstractSql seed(Context app) throws Exception {
        // commit writes the preferences synchronously, so they are stored before the provider and
        // any screen built afterwards read them.
        app.getSharedPreferences(Settings.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("ResourceID", RESOURCEID).putString("server.address", "localhost").commit();
        // Drops the provider of an earlier test, so the SQL bean fetched next belongs to a new
        // instance and the rows below land in its database.
        LocalServiceProvider.resetInstance();
        AbstractSql sql = LocalServiceProvider.getInstance().getSqlBean().get();
        insert(sql, "mandanten", "mandant, bezeichnung", "001", "Stadt");
        insert(sql, "buchungskreise", "mandant, buckr, bezeichnung, autoinvnum, noanlbu, invnumformatclass", "001", "0001", "Rathaus", 0, 0,
                "de.ixnovo.Kai.formatter.NumericPattern06");
        // The password is stored through B2Utils.crypt("geheim", 8), while angemeldet logs in with
        // the plain word "geheim" passed through B2Utils.encryptAES.
        insert(sql, "benutzer", "mandant, userid, passwd, name, faultylogin, gesperrt", "001", "MAX", B2Utils.crypt("geheim", 8), "Max", 0, 0);
        // Two permission rows for MAX, one with an empty booking circle and one for 0001, each
        // granting p_online and p_offline and nothing else.
        for (String buckr : new String[]{"", "0001"})
            insert(sql, "permissions", "mandant, userid, buckr, p_online, p_offline, p_anl, p_config, p_admin", "001", "MAX", buckr, 1, 1, 0, 0, 0);
        insert(sql, "gebaeude", "mandant, haushalt, gebaeude, bezeichnung", "001", "0001", "G1", "Haus");
        insert(sql, "etagen", "mandant, haushalt, gebaeude, etage, bezeichnung", "001", "0001", "G1", "EG", "Erdgeschoss");
        insert(sql, "raeume", "mandant, haushalt, gebaeude, etage, raum, bezeichnung", "001", "0001", "G1", "EG", "R1", "Büro");
        insert(sql, "raeume", "mandant, haushalt, gebaeude, etage, raum, bezeichnung", "001", "0001", "G1", "EG", "R2", "Lager");
        insert(sql, "mengeneinheit", "mandant, haushalt, einheit, bezeichnung", "001", "0001", "STK", "Stück");
        insert(sql, "haupttypen", "mandant, haushalt, haupttyp, bezeichnung", "001", "0001", "001", "Möbel");
        insert(sql, "untertypen", "mandant, haushalt, haupttyp, untertyp, bezeichnung", "001", "0001", "001", "01", "Stuhl");
        insert(sql, "rubrik", "mandant, haushalt, rubrik, bezeichnung, pos, bewegung, aenderbar", "001", "0001", "TECH", "Technik", 1, 0, 1);
        insert(sql, "freeitemsdef", "mandant, haushalt, haupttyp, untertyp, name, bezeichnung, datatyp, len, rubrik, pos, laptopsyncfeld",
                "001", "0001", "001", "01", "SERIE", "Seriennummer", "Text", 20, "TECH", 1, 1);
        insert(sql, "abistamm", "mandant, haushalt, abinummer, bezeichnung, status, ersterf", "001", "0001", "INV0000001", "Inventur 2026", 2, "0");
        insert(sql, "gangliste", "mandant, haushalt, abinummer, gangnr, status, numvon, numbis, datumstart, datumende, resourceid",
                "001", "0001", "INV0000001", "001", 1, "000500", "000599", "20260101", "20261231", RESOURCEID);
        insert(sql, "raumliste", "mandant, haushalt, abinummer, gangnr, gebaeude, etage, raum, status", "001", "0001", "INV0000001", "001", "G1", "EG", "R1", 1);
        insert(sql, "raumliste", "mandant, haushalt, abinummer, gangnr, gebaeude, etage, raum, status", "001", "0001", "INV0000001", "001", "G1", "EG", "R2", 3);
        // Each number gets an inventory row and a matching count-list row; nr.substring(3) turns
        // "000100" into "100", so the description reads "Stuhl 100". The actual location is empty
        // and istmenge is 0, so neither item is counted yet, and only 000101 gets a foreign key.
        for (String nr : new String[]{"000100", "000101"}) {
            insert(sql, "inventar", "mandant, haushalt, nummer, haupttyp, untertyp, bezeichnung, gebaeude, etage, raum, menge, einheit, abinummer",
                    "001", "0001", nr, "001", "01", "Stuhl " + nr.substring(3), "G1", "EG", "R1", 1, "STK", "INV0000001");
            insert(sql, "zaehlliste", "mandant, haushalt, abinummer, gangnr, nummer, fremdschluessel, bezeichnung, sollgebaeude, solletage, sollraum, "
                            + "istgebaeude, istetage, istraum, sollmenge, istmenge, einheit",
                    "001", "0001", "INV0000001", "001", nr, nr.equals("000101") ? "FK-101" : "", "Stuhl " + nr.substring(3), "G1", "EG", "R1", "", "", "", 1, 0, "STK");
        }
        return sql;
    }

    /**
     * Binds values in the order of the listed columns, with one placeholder per value: three
     * values give "?, ?, " from repeat(2) plus the final "?". At least one value is needed,
     * because String.repeat throws IllegalArgumentException for a count of -1.
     */
    static void insert(AbstractSql sql, String table, String columns, Object... values) throws Exception {
        sql.executeUpdate("insert into " + table + " (" + columns + ") values (" + "?, ".repeat(values.length - 1) + "?)", values);
    }

    /**
     * Returns the first column of the first row as trimmed text, or null when the query finds no
     * row; a SQL NULL in that column comes back as the text "null" through String.valueOf.
     */
    static String value(AbstractSql sql, String query, Object... args) throws Exception {
        ResultSet rs = sql.executeQuery(query, args);
        try {
            return rs.next() ? String.valueOf(rs.getObject(1)).trim() : null;
        } finally {
            // Closing in finally releases the result set even when reading it throws.
            sql.close(rs);
        }
    }

    /**
     * The session as LocalLoginTask leaves it once the mandant passed its licence check (no licence is made): the
     * user logged in through the local user service, mandant and booking circle of the session, the local connection's
     * user and the application's mandant context.
     */
    static KaiDroidApplication angemeldet(Context app) throws Exception {
        // The defaults are the mandant, booking circle, user and password written by seed.
        return angemeldet(app, "001", "0001", "MAX", "geheim");
    }

    /**
     * The login goes through the local user service, so seed must have run against the same
     * provider instance. The mandant and booking-circle maps end up holding only this one mandant
     * and this one circle.
     */
    public static KaiDroidApplication angemeldet(Context app, String mandantId, String buckrId, String userid, String passwort) throws Exception {
        KaiDroidApplication kaiApp = (KaiDroidApplication) app;
        ServiceProvider sp = LocalServiceProvider.getInstance();
        User user = sp.getUserService().login(mandantId, userid, B2Utils.encryptAES(passwort), false);
        Mandant mandant = sp.getMandantenService().getMandant(user, mandantId);
        Buchungskreis buckr = sp.getMandantenService().getBuchungskreis(user, mandantId, buckrId);
        KaiDroidSessionData kaiData = KaiDroidSessionData.getInstance();
        kaiData.setSyncMode(null);
        kaiData.setManMap(new TreeMap<>(Map.of(mandant.getMandant(), mandant)));
        kaiData.setBuckrMap(new TreeMap<>(Map.of(mandant.getMandant(), new TreeMap<>(Map.of(buckr.getBuckr(), buckr)))));
        // Empties the caches so that nothing from an earlier test's database survives, before the
        // new mandant and circle are set.
        CacheManager.resetCaches();
        kaiData.setMandant(mandant);
        kaiData.setBuckr(buckr);
        // Clears every selection below the booking circle, so each test starts before any
        // stocktaking, walk or room is chosen.
        kaiData.setInventur(null);
        kaiData.setGang(null);
        kaiData.setGebaeude(null);
        kaiData.setEtage(null);
        kaiData.setRaum(null);
        kaiData.setRaumListe(null);
        kaiData.setAutoErfassung(false);
        kaiData.setAuswahl(null);
        UserSession session = new UserSession(user);
        // The local connection gets the user id and the session's profile 2.
        kaiApp.getLocalCon().setUser(session.getUser().getUserid(), session.getProfile(2));
        kaiApp.setUser(session);
        kaiApp.setManHH(mandant, buckr);
        return kaiApp;
    }

    /**
     * Walk 001 chosen in GangSelectActivity and room R1 entered in StandortBetretenActivity, as the user does it.
     * @return the intent with which StandortBetretenActivity starts BestandActivity
     */
    public static Intent betreten(Context app) throws Exception {
        // Chains standort and the room-entering overload, so it includes both of their waits.
        return betreten(standort(app).get());
    }

    /** StandortBetretenActivity as GangSelectActivity starts it for walk 001, its room list read */
    public static ActivityController<StandortBetretenActivity> standort(Context app) throws Exception {
        // setup runs the create, start and resume steps, and idling lets the work they posted run
        // before the select button is clicked.
        GangSelectActivity gangSelect = Robolectric.buildActivity(GangSelectActivity.class, new Intent(app, GangSelectActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        gangSelect.findViewById(R.id.btnSelect).performClick();
        // StandortBetretenActivity is built from the very intent GangSelectActivity started, so it
        // sees the extras that screen put in it.
        ActivityController<StandortBetretenActivity> standort = Robolectric.buildActivity(StandortBetretenActivity.class,
                shadowOf(gangSelect).getNextStartedActivity()).setup();
        // The room list is read by RaumlisteTask in the background; the returned controller is
        // usable only after the task finishes.
        waitFor(() -> RaumlisteTask.getInstance().isRunning());
        return standort;
    }

    /** the chosen room entered: the intent with which StandortBetretenActivity starts BestandActivity */
    public static Intent betreten(StandortBetretenActivity standort) throws Exception {
        // Returns the intent of the next started activity, which is null if entering the room
        // started nothing.
        standort.findViewById(R.id.btnSelect).performClick();
        waitFor(() -> RaumBetretenTask.getInstance().isRunning());
        return shadowOf(standort).getNextStartedActivity();
    }

    /**
     * Back from the item list (BestandActivity answers RESULT_OK) StandortBetretenActivity, in the background meanwhile,
     * starts StandortVerlassenActivity.
     */
    public static StandortVerlassenActivity verlassen(ActivityController<StandortBetretenActivity> standort, Intent bestand) {
        // Pausing and stopping puts the room screen into the background, as when BestandActivity
        // is in front. receiveResult matches bestand against the activities this screen started
        // for a result, so it must be the intent betreten returned.
        standort.pause().stop();
        shadowOf(standort.get()).receiveResult(bestand, Activity.RESULT_OK, null);
        Intent intent = shadowOf(standort.get()).getNextStartedActivity();
        // The assertion fails the test if anything other than StandortVerlassenActivity was
        // started in answer to the result.
        assertEquals(StandortVerlassenActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(StandortVerlassenActivity.class, intent).setup().get();
    }

    /** the room left as finished with a remark (the question is answered yes); StandortBetretenActivity reads its room list again */
    public static void fertig(StandortVerlassenActivity screen, String bemerkung, ActivityController<StandortBetretenActivity> standort) throws Exception {
        ((RadioButton) screen.findViewById(R.id.ready)).setChecked(true);
        ((EditText) screen.findViewById(R.id.edtBemerkung)).setText(bemerkung);
        // OK asks a confirmation question, and shownMessage reads it from the latest alert dialog.
        screen.findViewById(R.id.btnOkay).performClick();
        assertEquals(screen.getString(R.string.msg_Verlassen_stop_zaehlung), shownMessage());
        // The positive button answers yes, and the idle lets the click's work run until the screen
        // finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // restart then resume brings the stopped room screen back to the front, and its room list
        // is reloaded in the background, hence the wait.
        standort.restart().resume();
        waitFor(() -> RaumlisteTask.getInstance().isRunning());
    }

    /**
     * BestandActivity's new number dialog (the walk's next free number is proposed) opens InventargutActivity for it.
     */
    public static InventargutActivity neuesInventargut(Context app, String nummer) throws Exception {
        // BestandActivity is built from the intent of a freshly entered room R1.
        ActivityController<BestandActivity> bestandController = Robolectric.buildActivity(BestandActivity.class, betreten(app)).setup();
        BestandActivity bestand = bestandController.get();
        shadowOf(Looper.getMainLooper()).idle();

        // The invNeu menu item shows the dialog fragment tagged FRAGMENTINVNEU. The caller passes
        // the number it expects to be proposed, and a mismatch fails the test before anything is
        // opened.
        assertTrue(shadowOf(bestand).clickMenuItem(R.id.invNeu));
        shadowOf(Looper.getMainLooper()).idle();
        BestandActivity.InvNeuFragment neu = (BestandActivity.InvNeuFragment) bestand.getSupportFragmentManager().findFragmentByTag("FRAGMENTINVNEU");
        assertEquals(nummer, ((EditText) neu.getView().findViewById(R.id.edtNummer)).getText().toString());
        neu.getView().findViewById(R.id.btnOkay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming runs InventargutTask, and only after it finishes is InventargutActivity
        // started for a result.
        waitFor(() -> InventargutTask.getInstance().isRunning());
        Intent intent = shadowOf(bestand).getNextStartedActivityForResult().intent;
        assertEquals(InventargutActivity.class.getName(), intent.getComponent().getClassName());
        // BestandActivity is stopped before the next screen is built, as it would be once covered.
        bestandController.pause().stop();

        InventargutActivity screen = Robolectric.buildActivity(InventargutActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The returned screen must not be in isAnzeigen mode.
        assertTrue(!screen.isAnzeigen());
        return screen;
    }

    /**
     * Lets a lambda such as () -> RaumlisteTask.getInstance().isRunning() be polled.
     */
    interface Running {
        boolean get();
    }

    /** Lets a task's worker finish and its result reach the UI thread. */
    static void waitFor(Running running) throws Exception {
        // At most 3000 rounds of a 10 ms sleep, about 30 seconds plus idle time, before the test
        // fails. Each round idles first, so results the worker posted to the main thread can run
        // and end the task.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!running.get()) {
                // Once the task has stopped, advancing the looper clock by 100 ms also runs
                // messages posted with a delay.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
            Thread.sleep(10);
        }
        fail("task still running");
    }

    /**
     * Numbers that neither the walk's count list nor the inventory holds, counted in the entered room through
     * BestandActivity and AufnahmeActivity, quantity 1 in the first unit.
     */
    public static void unbekannteGezaehlt(Intent bestand, String... nummern) {
        // Each number runs the full round trip: it is typed into edtNummer and btnErfassen is
        // clicked. BestandActivity is stopped, and AufnahmeActivity is built from the started
        // intent with quantity "1" and saved. Its result code and intent are handed back to
        // BestandActivity, which is then brought to the front again for the next number.
        ActivityController<BestandActivity> controller = Robolectric.buildActivity(BestandActivity.class, bestand).setup();
        shadowOf(Looper.getMainLooper()).idle();
        for (String nummer : nummern) {
            ((EditText) controller.get().findViewById(R.id.edtNummer)).setText(nummer);
            controller.get().findViewById(R.id.btnErfassen).performClick();
            Intent intent = shadowOf(controller.get()).getNextStartedActivity();
            controller.pause().stop();
            AufnahmeActivity aufnahme = Robolectric.buildActivity(AufnahmeActivity.class, intent).setup().get();
            ((EditText) aufnahme.findViewById(R.id.edtIstMenge)).setText("1");
            assertTrue(shadowOf(aufnahme).clickMenuItem(R.id.save));
            shadowOf(controller.get()).receiveResult(intent, shadowOf(aufnahme).getResultCode(), shadowOf(aufnahme).getResultIntent());
            controller.restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** a row of the walk's statistics as GangSelectActivity shows it: its name and count */
    public static String statistik(Context app, int zeile) {
        // Opens a new GangSelectActivity each time, so the statistics reflect what the database
        // holds now.
        GangSelectActivity gangSelect = Robolectric.buildActivity(GangSelectActivity.class, new Intent(app, GangSelectActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(gangSelect).clickMenuItem(R.id.statistik));
        shadowOf(Looper.getMainLooper()).idle();
        // zeile is the zero-based child index in the table tlMain of the fragment tagged
        // STATISTIKFRAGMENT_STATISTIK.
        View row = ((ViewGroup) gangSelect.getSupportFragmentManager().findFragmentByTag("STATISTIKFRAGMENT_STATISTIK").getView().findViewById(R.id.tlMain)).getChildAt(zeile);
        // Header and trimmed count are joined by one space, so a header "X" with a count " 3"
        // gives "X 3".
        return ((TextView) row.findViewById(R.id.tvHeader)).getText() + " " + ((TextView) row.findViewById(R.id.tvAnzahl)).getText().toString().trim();
    }

    /**
     * Fails the test when no alert dialog was shown; otherwise returns the text of its
     * android.R.id.message view.
     */
    static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no message shown", dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
