/*
 * Drives the counting screens for room R1 end to end under Robolectric. Each test starts from data
 * put in place by Inventurdaten and a BestandActivity opened on the room. It fills fields and
 * clicks buttons and menu items, then hands AufnahmeActivity's result back to BestandActivity by
 * hand, as the framework would. Outcomes are read from the screens' lists and messages, the toast
 * shown once the result is back, and zaehlliste rows read through Inventurdaten.value. The helpers
 * keep the lifecycle order: BestandActivity is paused and stopped before a count screen is built,
 * and restarted after its result.
 */
package de.ixnovo.kaidroid.inventur.activities;

import static de.ixnovo.kaidroid.inventur.activities.Inventurdaten.shownMessage;
import static de.ixnovo.kaidroid.inventur.activities.Inventurdaten.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventur.LocalServiceProvider;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.fragments.BestandIstFragment;
import de.ixnovo.kaidroid.inventur.fragments.BestandSollFragment;
import de.ixnovo.kaidroid.inventur.fragments.InfoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Counting in the entered room R1 (BestandActivity with its soll and ist tabs, AufnahmeActivity), on the
 * stocktaking of {@link Inventurdaten}; the counts go to the app's local database through ZLSTPUT.
 */
@RunWith(RobolectricTestRunner.class)
public class BestandTest {

    private Context app;
    /**
     * Database handle from Inventurdaten.seed, used to add rows and to read back what the screens
     * stored.
     */
    private AbstractSql sql;
    /**
     * Kept so aufnahme and zurueck can stop and restart BestandActivity around a count screen.
     */
    private ActivityController<BestandActivity> controller;
    private BestandActivity bestand;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Data and login state are put in place before the activity is created, since setup()
        // takes it through onCreate to onResume at once.
        sql = Inventurdaten.seed(app);
        Inventurdaten.angemeldet(app);
        controller = Robolectric.buildActivity(BestandActivity.class, Inventurdaten.betreten(app)).setup();
        bestand = controller.get();
        // Runs work posted to the main looper during start-up before any test reads the lists.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Drops the provider singleton so the next test does not go on using this test's database.
        LocalServiceProvider.resetInstance();
    }

    /**
     * Finds the tab fragment by class among the attached fragments and returns its lvList; a tab
     * that is not attached fails with its name instead of a null pointer.
     */
    private ListView liste(Class<? extends Fragment> tab) {
        for (Fragment f : bestand.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f))
                return f.getView().findViewById(R.id.lvList);
        throw new AssertionError("no tab " + tab.getSimpleName());
    }

    private Intent nextAufnahme(Activity from) {
        // The shadow hands out started intents one at a time, so each call consumes the next one
        // and a second call for the same click returns null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(AufnahmeActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The count screen as BestandActivity starts it, which goes to the background meanwhile. */
    private AufnahmeActivity aufnahme(Intent intent) {
        // BestandActivity is paused and stopped first, matching the order in which Android moves
        // it to the background when the count screen opens.
        controller.pause().stop();
        return Robolectric.buildActivity(AufnahmeActivity.class, intent).setup().get();
    }

    /** The count screen's result goes back to BestandActivity, which comes to the front again, as Android does it. */
    private void zurueck(Intent intent, AufnahmeActivity aufnahme) {
        // The count screen must already have finished itself; its result code and data are then
        // delivered to BestandActivity with the original intent as the request.
        assertTrue(aufnahme.isFinishing());
        shadowOf(bestand).receiveResult(intent, shadowOf(aufnahme).getResultCode(), shadowOf(aufnahme).getResultIntent());
        // Brought back to the front after the result, then the looper is idled so the toast and
        // list refresh posted by the result handling run.
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String gezaehlt(String nummer) throws Exception {
        // Numbers are stored padded to six digits, so "100" is looked up as "000100"; the result
        // reads "room|quantity", such as "R1|2.0", which callers cut to "R1|2" by removing a
        // trailing separator and zeros.
        return value(sql, "select istraum from zaehlliste where nummer=?", "000" + nummer) + "|"
                + value(sql, "select istmenge from zaehlliste where nummer=?", "000" + nummer);
    }

    private void nummer(String nummer) {
        // Focus is taken before the text is set so that a later clearFocus is a real loss of focus
        // for the field.
        EditText edtNummer = bestand.findViewById(R.id.edtNummer);
        edtNummer.requestFocus();
        edtNummer.setText(nummer);
    }

    @Test
    public void twoItemsAreCountedOneFoundByScan() throws Exception {
        // soll tab: both items of R1; ist tab: none counted
        assertEquals(2, liste(BestandSollFragment.class).getCount());
        assertEquals(0, liste(BestandIstFragment.class).getCount());

        // 100 chosen from the soll list and counted with condition, remark and foreign key
        ListView soll = liste(BestandSollFragment.class);
        // Clicks the first row of the soll list, which opens the count screen for that item.
        soll.performItemClick(soll.getChildAt(0), 0, 0);
        Intent intent = nextAufnahme(bestand);
        // Started from the soll list, so the count screen is told it counts a listed item.
        assertEquals(AufnahmeActivity.SOLL, intent.getStringExtra(AufnahmeActivity.EXTRA_ART));
        AufnahmeActivity aufnahme = aufnahme(intent);
        assertEquals("000100", ((TextView) aufnahme.findViewById(R.id.tvInvNr)).getText().toString());
        EditText menge = aufnahme.findViewById(R.id.edtIstMenge);
        // The proposed quantity may be formatted as "1", "1.0" or "1,00"; the pattern reduces each
        // to "1".
        assertEquals("the soll quantity is proposed", "1", menge.getText().toString().replaceAll("[,.]0+$", ""));
        menge.setText("2");
        // findSpinner looks the spinner up by the two ids given, here inside the condition row.
        Spinner zustand = KaiDroidMethods.findSpinner(aufnahme, R.id.spi, R.id.trZustandTextSpinner);
        zustand.setSelection(1);
        ((EditText) aufnahme.findViewById(R.id.edtBemerkung)).setText("am Fenster");
        ((EditText) aufnahme.findViewById(R.id.edtFremd)).setText("FK-100");
        // clickMenuItem returns true when the item was handled; saving sets the result text and
        // finishes the count screen.
        assertTrue(shadowOf(aufnahme).clickMenuItem(R.id.save));
        assertEquals("Inventargut 000100 erfasst.", shadowOf(aufnahme).getResultIntent().getStringExtra(AufnahmeActivity.EXTRA_RESULT));
        zurueck(intent, aufnahme);
        assertEquals("Inventargut 000100 erfasst.", ShadowToast.getTextOfLatestToast());
        assertEquals("R1|2", gezaehlt("100").replaceAll("[,.]0+$", ""));
        // The chosen condition is stored as text in bemerkung1, the remark in bemerkung2 and the
        // foreign key in fremdschluessel.
        assertEquals(zustand.getItemAtPosition(1), value(sql, "select bemerkung1 from zaehlliste where nummer='000100'"));
        assertEquals("am Fenster", value(sql, "select bemerkung2 from zaehlliste where nummer='000100'"));
        assertEquals("FK-100", value(sql, "select fremdschluessel from zaehlliste where nummer='000100'"));
        // The counted item now appears in the ist tab.
        assertEquals(1, liste(BestandIstFragment.class).getCount());

        // 101 read by the keyboard wedge (DefaultScanner) into the number field; auto capture counts it as it is
        assertEquals("de.ixnovo.kaidroid.scanner.DefaultScanner", ((de.ixnovo.kaidroid.inventur.KaiDroidApplication) app).getScanner().getClass().getName());
        CheckBox auto = bestand.findViewById(R.id.chbAuto);
        // Ticks auto capture; with it, leaving the number field starts the count screen without
        // pressing the capture button.
        auto.performClick();
        nummer("101");
        bestand.findViewById(R.id.edtNummer).clearFocus();
        intent = nextAufnahme(bestand);
        assertTrue(intent.getBooleanExtra(AufnahmeActivity.EXTRA_AUTO, false));
        // Built and handed back at once with no input; zurueck asserts it already finished, so in
        // auto mode the count screen saves the item itself with quantity 1.
        aufnahme = aufnahme(intent);
        zurueck(intent, aufnahme);
        assertEquals("Inventargut 000101 erfasst.", ShadowToast.getTextOfLatestToast());
        assertEquals("R1|1", gezaehlt("101").replaceAll("[,.]0+$", ""));
        // The number field is emptied after the capture, ready for the next scan.
        assertEquals("", ((EditText) bestand.findViewById(R.id.edtNummer)).getText().toString());
        assertEquals(2, liste(BestandIstFragment.class).getCount());
    }

    @Test
    public void itemsAreFoundByForeignKeyOrEither() throws Exception {
        // The search mode spinner: position 1 searches by foreign key, position 2 by number or
        // foreign key.
        Spinner suche = KaiDroidMethods.findSpinner(bestand, R.id.spi, R.id.llSpiAuswahl);
        // by foreign key
        suche.setSelection(1);
        // Idling lets the selection callback, which the Spinner delivers through the looper,
        // switch the mode before the number is entered.
        shadowOf(Looper.getMainLooper()).idle();
        nummer("FK-101");
        bestand.findViewById(R.id.btnErfassen).performClick();
        // The extra may carry padding, so it is trimmed before comparing.
        assertEquals("000101", nextAufnahme(bestand).getStringExtra(AufnahmeActivity.EXTRA_INVNR).trim());
        // either: a number or a foreign key
        suche.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        nummer("100");
        bestand.findViewById(R.id.btnErfassen).performClick();
        assertEquals("000100", nextAufnahme(bestand).getStringExtra(AufnahmeActivity.EXTRA_INVNR).trim());
        // In the either mode a foreign key alone still finds its item.
        nummer("FK-101");
        bestand.findViewById(R.id.btnErfassen).performClick();
        assertEquals("000101", nextAufnahme(bestand).getStringExtra(AufnahmeActivity.EXTRA_INVNR).trim());

        // the info dialog shows the entered room
        assertTrue(shadowOf(bestand).clickMenuItem(R.id.info));
        // Idling lets the InfoFragment added by the menu create its view before the fragments are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        InfoFragment info = null;
        for (Fragment f : bestand.getSupportFragmentManager().getFragments())
            if (f instanceof InfoFragment)
                info = (InfoFragment) f;
        assertNotNull(info);
        TableLayout rows = info.getView().findViewById(R.id.tlMain);
        StringBuilder shown = new StringBuilder();
        // Only rows holding a tvNummer field contribute; each value is followed by a space, hence
        // the trailing space in the expected text.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View nummer = rows.getChildAt(i).findViewById(R.id.tvNummer);
            if (nummer != null)
                shown.append(((TextView) nummer).getText()).append(' ');
        }
        assertEquals("MAX 001 0001 INV0000001 001 G1 EG R1 ", shown.toString());
    }

    @Test
    public void mistakesShowTheCodesMessages() throws Exception {
        // nothing entered
        nummer("");
        // An empty number is refused with a message and no count screen is started.
        bestand.findViewById(R.id.btnErfassen).performClick();
        assertEquals(app.getString(R.string.alert_Bestand_no_invnr), shownMessage());

        // a number not in the count list: counted as found here, but the count is left empty
        nummer("555");
        // An unknown number still opens the count screen; its second table row shows the
        // unknown-number text and no quantity is proposed.
        bestand.findViewById(R.id.btnErfassen).performClick();
        Intent intent = nextAufnahme(bestand);
        AufnahmeActivity aufnahme = aufnahme(intent);
        TableLayout rows = aufnahme.findViewById(R.id.tlAufnahme);
        assertEquals(app.getString(R.string.alert_Bestand_unbekannte_nummer), ((TextView) rows.getChildAt(1).findViewById(R.id.zeile1)).getText().toString());
        assertEquals("", ((EditText) aufnahme.findViewById(R.id.edtIstMenge)).getText().toString());
        // Saving without a quantity shows a message and the screen stays open, so no zaehlliste
        // row is written for 000555.
        assertTrue(shadowOf(aufnahme).clickMenuItem(R.id.save));
        assertEquals("gezählte Menge erforderlich.", shownMessage());
        assertFalse(aufnahme.isFinishing());
        assertEquals("0", value(sql, "select count(*) from zaehlliste where nummer='000555'"));
    }

    @Test
    public void unknownNumberIsCountedWithAChosenUnit() throws Exception {
        // Adds the unit KG for the mandant, after which the unit spinner below is expected to
        // offer two entries.
        Inventurdaten.insert(sql, "mengeneinheit", "mandant, haushalt, einheit, bezeichnung", "001", "0001", "KG", "Kilogramm");
        String gewaehlt = null;
        // Both unknown numbers go through the same steps: pick the unit at position 1, enter 3,
        // save and return.
        for (String nummer : new String[]{"555", "4711"}) {
            nummer(nummer);
            bestand.findViewById(R.id.btnErfassen).performClick();
            Intent intent = nextAufnahme(bestand);
            AufnahmeActivity aufnahme = aufnahme(intent);

            // the mandant's units to choose from
            Spinner einheit = KaiDroidMethods.findSpinner(aufnahme, R.id.spi, R.id.trIstTextSpinner);
            assertEquals(2, einheit.getCount());
            // The key of the chosen unit is kept, trimmed of padding, to compare with the stored
            // unit afterwards.
            einheit.setSelection(1);
            gewaehlt = ((DtaMengenEinheit) einheit.getSelectedItem()).pKey.einheit.toString().trim();
            ((EditText) aufnahme.findViewById(R.id.edtIstMenge)).setText("3");
            assertTrue(shadowOf(aufnahme).clickMenuItem(R.id.save));
            zurueck(intent, aufnahme);
        }
        // Only 000555 is checked for room, quantity and unit; 4711 counts through the statistics
        // line below.
        assertEquals("R1|3", gezaehlt("555").replaceAll("[,.]0+$", ""));
        assertEquals(gewaehlt, value(sql, "select einheit from zaehlliste where nummer='000555'"));
        // both counted as unknown in the walk's statistics
        assertEquals(app.getString(R.string.tv_statistik_unbekannt) + " 2", Inventurdaten.statistik(app, 3));
    }
}
