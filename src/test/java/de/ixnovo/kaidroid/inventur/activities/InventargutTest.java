/*
 * Tests creating, showing and editing items in InventargutActivity under Robolectric, on data from
 * Inventurdaten, with photos enabled and limited to 20 KB. New items are opened through
 * Inventurdaten.neuesInventargut. A counted item is reached through BestandActivity,
 * AufnahmeActivity and its item menu, which runs InventargutTask. The tests type into fields found
 * by a depth-first search of the tab views and save through the menu. They then read the screen's
 * result text and columns of inventartmp, inventarfototmp and zaehlliste. Photo handling gets a
 * generated noisy JPEG, and ShrinkFotoTask is also driven directly through its callbacks.
 */
package de.ixnovo.kaidroid.inventur.activities;

import static de.ixnovo.kaidroid.inventur.activities.Inventurdaten.value;
import static de.ixnovo.kaidroid.inventur.activities.Inventurdaten.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.ixnovo.Kai.client.freeitemsdef.FidMethods;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.kaidroid.inventur.KaiDroidApplication;
import de.ixnovo.kaidroid.inventur.KaiDroidInv;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.LocalServiceProvider;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.Settings;
import de.ixnovo.kaidroid.inventur.fragments.InventargutFotoFragment;
import de.ixnovo.kaidroid.inventur.tasks.InventargutTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;
import de.ixnovo.kaidroid.tasks.ShrinkFotoTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Capturing a new item (BestandActivity's new number dialog, InventargutActivity with its base data, rubric and photo
 * tabs) on the stocktaking of {@link Inventurdaten}; it is saved through KaiDroidInv into the app's local database.
 */
@RunWith(RobolectricTestRunner.class)
public class InventargutTest {

    private Context app;
    /**
     * Local database handle from Inventurdaten.seed, used for extra rows and to read back saved
     * columns.
     */
    private AbstractSql sql;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sql = Inventurdaten.seed(app);
        Inventurdaten.angemeldet(app);
        // as the network login takes them from the server
        Settings.getInstance().setFotosEnabled(true);
        // The limit 20 is read as kilobytes: the photo tests compare sizes against 20 * 1024
        // bytes.
        Settings.getInstance().setFotosMaxSize(20);
    }

    @After
    public void tearDown() {
        // Discards the provider singleton so the next test does not reuse this test's database.
        LocalServiceProvider.resetInstance();
    }

    /** A photo as a camera app or gallery hands it over: a noisy 800x600 JPEG file. */
    private File foto() throws Exception {
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        // A fixed seed makes the picture the same in every run.
        Random random = new Random(1);
        // A random colour per pixel leaves JPEG little to compress, so the 800x600 file is well
        // above 20 KB and shrinking has real work to do.
        for (int y = 0; y < 600; y++)
            for (int x = 0; x < 800; x++)
                image.setRGB(x, y, random.nextInt(0x1000000));
        // Written to the app's cache directory under one fixed name, so each call replaces the
        // previous file.
        File file = new File(app.getCacheDir(), "bild.jpg");
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /**
     * Pre-order depth-first search: the root is tested before its children and the first match in
     * child order wins; null means no view of the type at or below root. The unchecked cast is
     * backed by the isInstance test.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root))
            return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void eingeben(EditText edit, String text) {
        // Focus, text, then loss of focus, so listeners that take the value on leaving the field
        // see the new text.
        edit.requestFocus();
        edit.setText(text);
        edit.clearFocus();
    }

    @Test
    public void newItemIsCapturedWithRubricValueAndPhoto() throws Exception {
        // Opens the new-item screen for number 000500 through the shared helper.
        InventargutActivity screen = Inventurdaten.neuesInventargut(app, "000500");
        TabLayout tabs = screen.findViewById(R.id.tabs);
        ViewPager pager = screen.findViewById(R.id.pager);
        // The adapter hands out the tab fragments by position: 0 base data, 1 rubric, 2 photo.
        InventargutActivity.SectionsPagerAdapter adapter = (InventargutActivity.SectionsPagerAdapter) pager.getAdapter();
        // base data, the rubric of the item's type (the only one, so it is preset) and photo
        View grunddaten = adapter.getFragment(0).getView();
        // The type spinner sits inside llTyp; its selected DtaHType carries the main type key.
        Spinner typ = first(grunddaten.findViewById(R.id.llTyp), Spinner.class);
        assertEquals("001", ((DtaHType) typ.getSelectedItem()).pKey.haupttyp.toString().trim());
        // The subtype is read from the item held in the session, not from a view.
        assertEquals("01", KaiDroidSessionData.getInstance().getKaiInv().getDtaInv().data.unterTyp.toString().trim());
        assertEquals(3, tabs.getTabCount());
        // The middle tab carries the rubric's title.
        assertEquals("Technik", tabs.getTabAt(1).getText().toString());
        // The name field is the first EditText inside llBez.
        eingeben(first(grunddaten.findViewById(R.id.llBez), EditText.class), "Drucker");

        // rubric: the free item SERIE
        pager.setCurrentItem(1);
        // Idling lets the pager build the rubric tab's view before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        eingeben(first(adapter.getFragment(1).getView().findViewById(R.id.llRubrik), EditText.class), "SN-4711");

        // photo: a picture chosen from the gallery, shrunk to the configured 20 KB
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((InventargutFotoFragment) adapter.getFragment(2)).callFotoMethod(InventargutFotoFragment.BTN_UPLOAD);
        // The upload button started a chooser for a result, which is taken from the for-result
        // queue.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The picture comes back as a file Uri, as a gallery would deliver it, and this starts the
        // shrinking.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto())));
        // Waits until ShrinkFotoTask has stopped running.
        waitFor(() -> ShrinkFotoTask.getInstance().isRunning());
        // The shrunk bytes are held on the session's item until the save.
        byte[] fotoDaten = KaiDroidSessionData.getInstance().getKaiInv().getFotoDaten();
        assertNotNull(fotoDaten);
        assertTrue(fotoDaten.length + " bytes", fotoDaten.length <= 20 * 1024);

        // Saving finishes the screen and sets the result text that BestandActivity shows.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.save));
        assertTrue(screen.isFinishing());
        assertEquals("Inventargut 000500 erfasst.", shadowOf(screen).getResultIntent().getStringExtra(AufnahmeActivity.EXTRA_RESULT));
        // Four columns of the new row are joined with "|" and compared in one assertion.
        assertEquals("Drucker|001|01|R1", value(sql, "select bezeichnung from inventartmp where nummer='000500'") + "|"
                + value(sql, "select haupttyp from inventartmp where nummer='000500'") + "|"
                + value(sql, "select untertyp from inventartmp where nummer='000500'") + "|"
                + value(sql, "select raum from inventartmp where nummer='000500'"));
        // the rubric value, read back as the app reads stored free items
        DtaInv gespeichert = new DtaInv();
        // Rebuilds a DtaInv with the same mandant key, types and stored free-item data, so
        // FidMethods can decode the rubric the way the app does.
        gespeichert.pKey.manHH.copyFrom(((KaiDroidApplication) app).getManHH());
        gespeichert.data.hauptTyp.fromExternalString("001");
        gespeichert.data.unterTyp.fromExternalString("01");
        gespeichert.data.freeItemsData.setContent(value(sql, "select freeitemsdata from inventartmp where nummer='000500'"));
        assertEquals("SN-4711", FidMethods.getFreeItems(((KaiDroidApplication) app).getCacheManager(), gespeichert, null)
                .get("SERIE").getDataItem().toString().trim());
        // The stored photo length must match the byte count held in the session before the save.
        assertEquals(String.valueOf(fotoDaten.length), value(sql, "select length(daten) from inventarfototmp where nummer='000500'"));

        // the photo in full screen
        InventarFotoActivity foto = Robolectric.buildActivity(InventarFotoActivity.class).setup().get();
        // Built without an intent; its full-screen view is expected to hold the photo as a bitmap.
        ImageView image = foto.findViewById(R.id.fullScreenImage);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
    }

    /** A photo that the local database cannot store: the item is not reported as captured and the screen stays. */
    @Test
    public void photoThatCannotBeStoredIsNotReportedAsSaved() throws Exception {
        InventargutActivity screen = Inventurdaten.neuesInventargut(app, "000500");
        View grunddaten = ((InventargutActivity.SectionsPagerAdapter) ((ViewPager) screen.findViewById(R.id.pager)).getAdapter()).getFragment(0).getView();
        eingeben(first(grunddaten.findViewById(R.id.llBez), EditText.class), "Drucker");
        // Six bytes of photo data, so the save has a photo row to write.
        KaiDroidSessionData.getInstance().getKaiInv().setFotoDaten("000500".getBytes());
        // With the photo table gone, writing the photo fails.
        sql.executeUpdate("drop table inventarfototmp", (Object[]) null);
        // The menu item is still handled; the failure shows in the screen staying open and no
        // result being set.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.save));
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getResultIntent());
    }

    /** A template (number 98...) of the type chosen for a new item: it brings name, unit, description and SERIE (flag "W"). */
    @Test
    public void newItemTakesTheChosenTemplatesFields() throws Exception {
        // Template row 980001 of type 001/01 whose compressed free-item XML holds SERIE with the
        // value SN-MUSTER.
        Inventurdaten.insert(sql, "inventar", "mandant, haushalt, nummer, haupttyp, untertyp, bezeichnung, beschreibung, menge, einheit, freeitemsdata",
                "001", "0001", "980001", "001", "01", "Drucker", "Laserdrucker", 1, "STK", FreeItem.compress(FreeItem.updateDataInXmlString("SERIE", "SN-MUSTER", "")));
        // Sets flag W on SERIE, the setting under which the template's SERIE value is expected to
        // carry over.
        sql.executeUpdate("update freeitemsdef set musterflag=? where name=?", "W", "SERIE");
        InventargutActivity screen = Inventurdaten.neuesInventargut(app, "000500");

        Spinner muster = first(screen.findViewById(R.id.llSpiMuster), Spinner.class);
        // Two entries are expected, and position 1 is taken as the template.
        assertEquals(2, muster.getCount());
        muster.setSelection(1);
        // Idling lets the selection callback copy the template into the session's item.
        shadowOf(Looper.getMainLooper()).idle();
        KaiDroidInv kaiInv = KaiDroidSessionData.getInstance().getKaiInv();
        // The new item records the number of the template it came from.
        assertEquals("980001", kaiInv.getDtaInv().data.invMuster.toString().trim());
        assertEquals("Laserdrucker|STK|SN-MUSTER", kaiInv.getDtaInv().data.beschreib.toString().trim() + "|" + kaiInv.getDtaInv().data.einheit.toString().trim()
                + "|" + kaiInv.getFreeItems().get("SERIE").getDataItem().toString().trim());
        // the template's name is shown and locked
        EditText bez = first(((InventargutActivity.SectionsPagerAdapter) ((ViewPager) screen.findViewById(R.id.pager)).getAdapter()).getFragment(0).getView()
                .findViewById(R.id.llBez), EditText.class);
        assertEquals("Drucker", bez.getText().toString());
        // The name taken from the template cannot be edited.
        assertTrue(!bez.isEnabled());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.save));
        assertEquals("Inventargut 000500 erfasst.", shadowOf(screen).getResultIntent().getStringExtra(AufnahmeActivity.EXTRA_RESULT));
        // The template number is stored with the new item.
        assertEquals("980001|Drucker", value(sql, "select invMuster from inventartmp where nummer='000500'") + "|"
                + value(sql, "select bezeichnung from inventartmp where nummer='000500'"));
    }

    /** Item 100 on the count screen, shown through its menu. */
    private ActivityController<InventargutActivity> gezaehltesInventargut() throws Exception {
        // Built with the room-entering intent and idled before the number is entered.
        ActivityController<BestandActivity> bestandController = Robolectric.buildActivity(BestandActivity.class, Inventurdaten.betreten(app)).setup();
        BestandActivity bestand = bestandController.get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText nummer = bestand.findViewById(R.id.edtNummer);
        nummer.setText("100");
        bestand.findViewById(R.id.btnErfassen).performClick();
        // The count screen is started for a result here, so its intent is in the for-result queue.
        Intent intent = shadowOf(bestand).getNextStartedActivityForResult().intent;
        // Backgrounds BestandActivity before the count screen is built.
        bestandController.pause().stop();
        AufnahmeActivity aufnahme = Robolectric.buildActivity(AufnahmeActivity.class, intent).setup().get();

        // the count screen's menu shows the item
        assertTrue(shadowOf(aufnahme).clickMenuItem(R.id.inv));
        // The inv menu item loads the item through InventargutTask, whose result then starts
        // InventargutActivity.
        waitFor(() -> InventargutTask.getInstance().isRunning());
        intent = shadowOf(aufnahme).getNextStartedActivityForResult().intent;
        assertEquals(InventargutActivity.class.getName(), intent.getComponent().getClassName());
        // Returns the controller rather than the activity so callers can recreate it.
        return Robolectric.buildActivity(InventargutActivity.class, intent).setup();
    }

    @Test
    public void countedItemIsShownThenEditedAndLeftWithoutSaving() throws Exception {
        ActivityController<InventargutActivity> controller = gezaehltesInventargut();
        InventargutActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Opened in display mode: fields are filled but locked.
        assertTrue(screen.isAnzeigen());
        ViewPager pager = screen.findViewById(R.id.pager);
        EditText bez = first(((InventargutActivity.SectionsPagerAdapter) pager.getAdapter()).getFragment(0).getView().findViewById(R.id.llBez), EditText.class);
        assertEquals("Stuhl 100", bez.getText().toString());
        assertTrue(!bez.isEnabled());

        // "Bearbeiten" rebuilds the tabs for editing
        assertTrue(shadowOf(screen).clickMenuItem(R.id.mode));
        // Recreating through the controller applies the mode chosen by the menu, and the new
        // instance is used from here on.
        screen = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!screen.isAnzeigen());
        pager = screen.findViewById(R.id.pager);
        bez = first(((InventargutActivity.SectionsPagerAdapter) pager.getAdapter()).getFragment(0).getView().findViewById(R.id.llBez), EditText.class);
        assertTrue(bez.isEnabled());
        eingeben(bez, "Stuhl, rot");

        // back with a change: the code asks before it drops it
        screen.onBackPressed();
        // Back with an unsaved change opens a confirmation instead of leaving.
        assertEquals(app.getString(R.string.msg_inv_goBack), Inventurdaten.shownMessage());
        // Confirming drops the change: the screen finishes with RESULT_CANCELED and neither
        // inventar nor inventartmp holds the new name.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("Stuhl 100", value(sql, "select bezeichnung from inventar where nummer='000100'"));
        assertEquals("0", value(sql, "select count(*) from inventartmp where nummer='000100'"));
    }

    @Test
    public void countedItemIsSavedWithItsUnit() throws Exception {
        ActivityController<InventargutActivity> controller = gezaehltesInventargut();
        // The unit comes from item 100's stored data.
        assertEquals("STK", KaiDroidSessionData.getInstance().getKaiInv().getDtaInv().data.einheit.toString().trim());
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.mode));
        InventargutActivity screen = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.save));
        // An existing item reports "geändert" where a new one reports "erfasst".
        assertEquals("Inventargut 000100 ge\u00e4ndert.", shadowOf(screen).getResultIntent().getStringExtra(AufnahmeActivity.EXTRA_RESULT));
        // The unit is written with the edited copy in inventartmp.
        assertEquals("STK", value(sql, "select einheit from inventartmp where nummer='000100'"));
    }

    @Test
    public void twoNewItemsInARoomGetTwoNumbersAndCountAsNew() throws Exception {
        // Each pass captures one new item in the same room.
        for (String nummer : new String[]{"000500", "000501"}) {
            InventargutActivity screen = Inventurdaten.neuesInventargut(app, nummer);
            View grunddaten = ((InventargutActivity.SectionsPagerAdapter) ((ViewPager) screen.findViewById(R.id.pager)).getAdapter()).getFragment(0).getView();
            eingeben(first(grunddaten.findViewById(R.id.llBez), EditText.class), "Drucker " + nummer);
            // The photo is the bytes of the item's own number, six bytes, which is the 6 expected
            // in the check below.
            KaiDroidSessionData.getInstance().getKaiInv().setFotoDaten(nummer.getBytes());
            assertTrue(shadowOf(screen).clickMenuItem(R.id.save));
            assertEquals("Inventargut " + nummer + " erfasst.", shadowOf(screen).getResultIntent().getStringExtra(AufnahmeActivity.EXTRA_RESULT));
        }
        // both kept with their data and photo, counted in R1 as new
        for (String nummer : new String[]{"000500", "000501"})
            assertEquals("Drucker " + nummer + "|6|X|R1", value(sql, "select bezeichnung from inventartmp where nummer=?", nummer)
                    + "|" + value(sql, "select length(daten) from inventarfototmp where nummer=?", nummer)
                    + "|" + value(sql, "select neu from zaehlliste where nummer=?", nummer)
                    + "|" + value(sql, "select istraum from zaehlliste where nummer=?", nummer));
        // the walk's statistics
        assertEquals(app.getString(R.string.tv_statistik_neu) + " 2", Inventurdaten.statistik(app, 4));
    }

    @Test
    public void shrinkFotoTaskScalesAPictureToTheConfiguredSize() throws Exception {
        // A one-element array lets the callback hand its result out, since the anonymous class can
        // only capture effectively final locals.
        byte[][] result = new byte[1][];
        // Started with the callbacks, the context, the picture's Uri and the size limit 20.
        ShrinkFotoTask.getInstance().start(new KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<byte[]>>() {
            public void onAttach(android.os.Bundle state) {
            }

            public void onPostExecute(KaiDroidAsyncTaskResult<byte[]> r) {
                try {
                    // getResult may throw; any throwable is wrapped so the test fails with it.
                    result[0] = r.getResult();
                } catch (Throwable t) {
                    throw new AssertionError(t);
                }
            }
        }, app, Uri.fromFile(foto()), 20);
        // Waits for the task to stop running; by then the callback is expected to have filled
        // result[0].
        waitFor(() -> ShrinkFotoTask.getInstance().isRunning());

        assertTrue(result[0].length + " bytes", result[0].length <= 20 * 1024);
        // Decodes the shrunk JPEG to check its size; for example 400x300 passes the proportion
        // check below, because 400 * 3 == 300 * 4 and 400 < 800.
        Bitmap bitmap = BitmapFactory.decodeByteArray(result[0], 0, result[0].length);
        // fewer pixels, same proportions
        assertTrue(bitmap.getWidth() + "x" + bitmap.getHeight(), bitmap.getWidth() < 800 && bitmap.getWidth() * 3 == bitmap.getHeight() * 4);
    }
}
