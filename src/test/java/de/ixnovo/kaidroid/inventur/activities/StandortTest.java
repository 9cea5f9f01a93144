/*
 * Robolectric tests for choosing a walk on GangSelectActivity and entering, hiding and leaving its
 * rooms on StandortBetretenActivity. Each test starts from the seeded local stocktaking and a
 * logged-in session, and tearDown drops the local provider singleton. Background tasks are awaited
 * with waitFor, which polls each task singleton's isRunning, and alert texts are read with
 * shownMessage. The last test counts an item directly in the database and compares the control
 * number before and after the room is finished.
 */
package de.ixnovo.kaidroid.inventur.activities;

import static de.ixnovo.kaidroid.inventur.activities.Inventurdaten.shownMessage;
import static de.ixnovo.kaidroid.inventur.activities.Inventurdaten.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.LocalServiceProvider;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.tasks.KontrollZahlTask;
import de.ixnovo.kaidroid.inventur.tasks.RaumBetretenTask;
import de.ixnovo.kaidroid.inventur.tasks.RaumlisteTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Choosing a walk (GangSelectActivity with Kontrollzahl and statistics) and entering a room of it
 * (StandortBetretenActivity), on the stocktaking of {@link Inventurdaten} in the app's local database.
 */
@RunWith(RobolectricTestRunner.class)
public class StandortTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The database is seeded first and the login is made second, so every test opens its
        // screens already logged in.
        Inventurdaten.seed(app);
        Inventurdaten.angemeldet(app);
    }

    @After
    public void tearDown() {
        // Resetting here makes the next test build a fresh local provider instead of reusing this
        // one.
        LocalServiceProvider.resetInstance();
    }

    /**
     * Layouts reuse the id spi for every spinner, so the surrounding container id picks which one
     * is read.
     */
    private static Object selected(Activity screen, int parent) {
        return KaiDroidMethods.findSpinner(screen, R.id.spi, parent).getSelectedItem();
    }

    @Test
    public void walkIsChosenWithControlNumberAndStatistics() throws Exception {
        // as the login callback starts it
        Intent intent = new Intent(app, GangSelectActivity.class);
        GangSelectActivity screen = Robolectric.buildActivity(GangSelectActivity.class, intent).setup().get();
        // Idling the main looper runs the posted work, such as the spinner selections, before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // mandant, booking circle, the started stocktaking and its walk are chosen
        DtaGang gang = (DtaGang) selected(screen, R.id.llSpiGang);
        assertNotNull(gang);
        assertEquals("001", gang.pKey.gangnr.toString().trim());
        // Selecting the walk in the spinner also stores it in the session data.
        assertEquals(gang, KaiDroidSessionData.getInstance().getGang());
        assertEquals("20260101", gang.data.datumstart.toString().trim());
        assertEquals(gang.data.datumstart.toString().trim(), ((TextView) screen.findViewById(R.id.tvStart)).getText().toString());
        assertTrue(screen.findViewById(R.id.btnSelect).isEnabled());

        assertTrue(screen.findViewById(R.id.btnKontrollzahl).performClick());
        // waitFor polls until the task stops running and then idles once more, so its result
        // dialog is shown.
        waitFor(() -> KontrollZahlTask.getInstance().isRunning());
        assertTrue(shownMessage(), shownMessage().startsWith(app.getString(R.string.tv_kontrollzahl_result)));
        // The result text must be followed by something, namely the computed number.
        assertTrue(shownMessage().length() > app.getString(R.string.tv_kontrollzahl_result).length());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.statistik));
        shadowOf(Looper.getMainLooper()).idle();
        // The statistics menu item opens a dialog fragment, which is found here by its tag.
        DialogFragment statistik = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("STATISTIKFRAGMENT_STATISTIK");
        assertNotNull(statistik);
        TableLayout rows = statistik.getView().findViewById(R.id.tlMain);
        assertTrue(rows.getChildCount() > 0);
        // the walk's two items, none counted yet
        assertEquals("2", ((TextView) rows.getChildAt(0).findViewById(R.id.tvAnzahl)).getText().toString().trim());
    }

    @Test
    public void roomIsEnteredAndFinishedRoomsCanBeHidden() throws Exception {
        Intent intent = new Intent(app, GangSelectActivity.class);
        GangSelectActivity gangSelect = Robolectric.buildActivity(GangSelectActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not start the next screen, so the started intent is taken and used to
        // build StandortBetretenActivity.
        assertTrue(gangSelect.findViewById(R.id.btnSelect).performClick());
        Intent betreten = shadowOf(gangSelect).getNextStartedActivity();
        assertEquals(StandortBetretenActivity.class.getName(), betreten.getComponent().getClassName());

        ActivityController<StandortBetretenActivity> controller = Robolectric.buildActivity(StandortBetretenActivity.class, betreten).setup();
        StandortBetretenActivity screen = controller.get();
        // The room list is loaded by RaumlisteTask, so the spinners are only filled after it ends.
        waitFor(() -> RaumlisteTask.getInstance().isRunning());

        Spinner raeume = KaiDroidMethods.findSpinner(screen, R.id.spi, R.id.llSpiRaum);
        assertEquals("G1", ((TextView) KaiDroidMethods.findSpinner(screen, R.id.spi, R.id.llSpiGebaeude).getSelectedView()
                .findViewById(R.id.tvKey)).getText().toString());
        // Both rooms, R1 and the finished R2, are listed before any are hidden.
        assertEquals(2, raeume.getCount());
        assertEquals("Büro", ((DtaRaum) raeume.getItemAtPosition(0)).data.bezeichnung.toString().trim());
        // R1 is chosen: its room list entry and status
        assertEquals("R1", KaiDroidSessionData.getInstance().getRaumListe().pKey.raum.toString().trim());
        assertEquals("betreten", ((TextView) screen.findViewById(R.id.tvStatus)).getText().toString());

        // the finished room R2 is hidden
        assertTrue(screen.findViewById(R.id.chkHideReady).performClick());
        // Ticking the box reloads the list. Only R1 is left, and the spinner is then disabled.
        waitFor(() -> RaumlisteTask.getInstance().isRunning());
        assertEquals(1, raeume.getCount());
        assertFalse(raeume.isEnabled());

        assertTrue(screen.findViewById(R.id.btnSelect).performClick());
        // Entering the room runs RaumBetretenTask, and its result starts BestandActivity.
        waitFor(() -> RaumBetretenTask.getInstance().isRunning());
        Intent bestand = shadowOf(screen).getNextStartedActivity();
        assertEquals(BestandActivity.class.getName(), bestand.getComponent().getClassName());

        // back to the walk: GangSelectActivity refreshes it on RESULT_OK
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /**
     * Clicks the control number button, waits for the task and returns the dialog text, so two
     * runs can be compared.
     */
    private static String kontrollzahl(GangSelectActivity screen) throws Exception {
        assertTrue(screen.findViewById(R.id.btnKontrollzahl).performClick());
        waitFor(() -> KontrollZahlTask.getInstance().isRunning());
        return shownMessage();
    }

    @Test
    public void roomIsLeftAsFinished() throws Exception {
        // item 100 counted in R1: the control number takes it in once R1 is finished
        LocalServiceProvider.getInstance().getSqlBean().get().executeUpdate("update zaehlliste set istgebaeude=?, istetage=?, istraum=?, istmenge=1, zeitstempel=? where nummer=?",
                "G1", "EG", "R1", "1", "000100");
        // This screen stays open for the whole test, so the control number can be asked again at
        // the end.
        GangSelectActivity gangSelect = Robolectric.buildActivity(GangSelectActivity.class, new Intent(app, GangSelectActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Taken before R1 is finished, while the counted item 100 is not yet included.
        String vorher = kontrollzahl(gangSelect);

        // back from R1's item list the room is left: a status must be chosen; closed is shown as closed
        ActivityController<StandortBetretenActivity> standort = Inventurdaten.standort(app);
        // betreten enters the selected room, and verlassen goes back from its item list to the
        // leave screen.
        StandortVerlassenActivity verlassen = Inventurdaten.verlassen(standort, Inventurdaten.betreten(standort.get()));
        assertTrue(verlassen.findViewById(R.id.btnOkay).performClick());
        // Pressing Okay without a chosen status only shows this alert and leaves the screen open.
        assertEquals(app.getString(R.string.alert_Verlassen_no_raum_status), shownMessage());
        ((RadioButton) verlassen.findViewById(R.id.closed)).setChecked(true);
        verlassen.findViewById(R.id.btnOkay).performClick();
        assertTrue(verlassen.isFinishing());
        // Restarting the room screen reloads its list, so the new status is shown once
        // RaumlisteTask ends.
        standort.restart().resume();
        waitFor(() -> RaumlisteTask.getInstance().isRunning());
        assertEquals("verschlossen", ((TextView) standort.get().findViewById(R.id.tvStatus)).getText().toString());
        // entered again and left as finished
        Inventurdaten.fertig(Inventurdaten.verlassen(standort, Inventurdaten.betreten(standort.get())), "Fenster offen", standort);

        // The status line shows "fertig" with the remark on a second line.
        assertEquals("fertig\nFenster offen", ((TextView) standort.get().findViewById(R.id.tvStatus)).getText().toString());
        // hidden with the finished rooms, like R2
        assertTrue(standort.get().findViewById(R.id.chkHideReady).performClick());
        waitFor(() -> RaumlisteTask.getInstance().isRunning());
        // R1 is now finished like R2, so hiding the finished rooms leaves none.
        assertEquals(0, KaiDroidMethods.findSpinner(standort.get(), R.id.spi, R.id.llSpiRaum).getCount());
        // Once R1 is finished, item 100 enters the control number, so its value differs from the
        // one taken before.
        assertNotEquals(vorher, kontrollzahl(gangSelect));
    }
}
