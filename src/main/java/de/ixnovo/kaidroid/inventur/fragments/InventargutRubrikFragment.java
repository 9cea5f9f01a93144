/*
 * Builds one section of the inventory item's free fields, selected by rubrikName.
 * createRubrikViews picks the item's free items whose rubrik matches, orders them by a position
 * key plus name, and evaluates the section's visibility formula. It then adds one EditFreeItem row
 * per field to llRubrik and keeps each row in efis under the field name. setContents fills the
 * rows from the model, and refreshViews tears the rows down and rebuilds them on the main thread,
 * keeping the focused field by its tag. rubrikName must be set before onCreateView runs, and it
 * survives recreation through the saved state.
 */
package de.ixnovo.kaidroid.inventur.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.kaidroid.inventur.KaiDroidApplication;
import de.ixnovo.kaidroid.inventur.KaiDroidInv;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.LocalServiceProvider;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.activities.InventargutActivity;
import de.ixnovo.kaidroid.inventur.sonstiges.EditFreeItem;

import java.util.HashMap;
import java.util.TreeMap;

public class InventargutRubrikFragment extends Fragment implements InventarFragment {
    /**
     * Bundle key under which rubrikName is saved and restored.
     */
    public static String SAVE_RUBRIK = "INVENTARGUT_RUBRIK";

    private KaiDroidInv kaiDroidInv;
    private KaiDroidApplication kaiDroidApp;

    private String rubrikName;
    LinearLayout llRubrik;

    /**
     * Field name to row; setContents looks up every field of the section here, so it must be
     * filled by createRubrikViews first.
     */
    private HashMap<String, EditFreeItem> efis;

    /**
     * Kept so that rebuilds in refreshViews can inflate rows into the same parent.
     */
    private ViewGroup container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        kaiDroidApp = (KaiDroidApplication)getActivity().getApplication();
        kaiDroidInv = KaiDroidSessionData.getInstance().getKaiInv();

        // A recreated fragment gets its name back here; a new instance depends on setRubrikName,
        // because createRubrikViews calls trim() on the name.
        if (savedInstanceState != null) {
            setRubrikName(savedInstanceState.getString(SAVE_RUBRIK));
        }
    }

    public String getRubrikName() {
        return rubrikName;
    }

    public void setRubrikName(String rubrikName) {
        this.rubrikName = rubrikName;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        this.container = container;

        View v = inflater.inflate(R.layout.fragment_inventargut_rubrik, container, false);  //schablone laden

        llRubrik = v.findViewById(R.id.llRubrik);

        // A fresh map for each created view, so rows from an earlier view are not reused.
        efis = new HashMap<>();

        // null means no field is to be focused on the first build.
        createRubrikViews(null);

        return v;
    }

    // für setContents
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after the superclass has restored widget state, so the model values written by
        // setContents are what stays shown.
        setContents();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_RUBRIK, rubrikName);
    }

    @Override
    public void onPause() {
        // fokus freigeben
        ((InventargutActivity)getActivity()).clearFocus();

        super.onPause();
    }

    private void createRubrikViews(String focusedTag) {
        //Alle freien felder der jeweiligen rubrik, sortiert nach position und name
        TreeMap<String, FreeItem> freeItems = new TreeMap<>();

        // Names are compared after trimming, so names that differ only in outer spaces still
        // match.
        for (FreeItem fi : kaiDroidInv.getFreeItems().values()) {
            if (fi.getRubrik().trim().equals(rubrikName.trim())) {
                // namen zusammensetzen für ordnung
                B2DataElementKeyItem fiPKey = new B2DataElementKeyItem(4, '3', '0', 1, false, false);
                // Fields without a positive position use 1000 as their sort position; fields with
                // the same position are then ordered by name.
                if (fi.getPosition() > 0) {
                    fiPKey.fromExternalString(fi.getPosition() + "");
                } else {
                    fiPKey.fromExternalString("1000");
                }
                // Two fields with the same position and name give the same key, and the later one
                // replaces the earlier.
                freeItems.put(fiPKey.toString() + fi.getName(), fi);
            }
        }

        //sichtbarkeit der rubrik, bei fehler "A"
        String visib = "A";

        // If evaluation throws, visib stays "A", which makes every row of the section read-only.
        try {
            //sichtbarkeit der rubrik berechnen
            visib = Methods.calcRubrikSichtbarkeit(
                new FormelFunctions(LocalServiceProvider.getInstance(), kaiDroidApp.getUser_2().getUser(), kaiDroidApp.getUser_2().getBuckr()).setInv(kaiDroidInv.getDtaInv()),
                kaiDroidInv.getRubriken().get(rubrikName),
                freeItems);
        } catch (Exception e) {
            B2Protocol.getInstance().error(e);
        }

        final String visibFinal = visib;

        Activity activity = getActivity();
        // A detached fragment builds no rows, although the map and the visibility were already
        // computed.
        if (activity != null) {
            // für jedes freie feld der rubrik eine zeile machen
            for (FreeItem freeItemKliste : freeItems.values()) {
                //get a free item
                FreeItem fi =
                        kaiDroidInv.getFreeItems().get(freeItemKliste.getName());

                //get free item for muster part if any
                FreeItem fiMuster = null;
                // The template item is looked up by the same field name.
                if (kaiDroidInv.getmFreeItems() != null) {
                    fiMuster = kaiDroidInv.getmFreeItems().get(fi.getName());
                }

                //mit dem muster vergleichen, ergebnis wird nicht verwendet
                if (fiMuster != null) {
                    Methods.equals(fi.getDataItem(), fiMuster.getDataItem());
                }

                //gesperrt durch muster bzw. sichtbarkeit "A"
                boolean lockedIfM = fiMuster != null && fiMuster.getMusterFlag().equals("H") && Methods.isInTemplateRange(kaiDroidInv.getDtaInv().data.invMuster.toString());
                boolean lockedIfA = visibFinal.equalsIgnoreCase("A");

                //readonly, wenn anzeigen-modus, gesperrt, kein laptop-syncfeld oder benutzer darf nicht öffnen
                boolean readOnly = (((InventargutActivity) getActivity()).isAnzeigen() || lockedIfA || lockedIfM || !fi.isLaptopSyncfeld() || (!kaiDroidInv.isUserDarfOeffnen()));

                //get view
                EditFreeItem efi = new EditFreeItem(this, getLayoutInflater(), container, fi);
                // Stored before createRow, so setContents finds an entry even when createRow
                // returns null.
                efis.put(fi.getName(), efi);

                //create row
                LinearLayout llRow = efi.createRow(readOnly, focusedTag);

                if (llRow != null) {
                    //add row
                    llRubrik.addView(llRow);
                }
            }
        }
    }

    public void deleteRubrikViews() {
        // listener löschen
        for (EditFreeItem e : efis.values()) {
            // Listeners are removed first, so the discarded rows stop reacting to changes before
            // their views go.
            e.clearChangeListener();
        }

        efis.clear();

        //remove all views to make sure
        llRubrik.removeAllViews();
    }

    @Override
    public void refreshViews() {
        // zum ui-Thread senden
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // Posting makes refreshViews callable from any thread; the rebuild runs later on the UI
        // thread.
        mainHandler.post(() -> {
            // tag des fokussierten feldes merken
            String focusedTag = null;
            Activity activity = getActivity();
            // The fragment may have been detached by the time the posted task runs.
            if (activity == null) {
                return;
            }
            // The focused view's String tag is handed to createRubrikViews so the same field can
            // take focus again after the rebuild.
            View fieldToFocus = activity.getCurrentFocus();

            // haben wir was?
            if (fieldToFocus != null && fieldToFocus.getTag() instanceof String)
                focusedTag = (String) fieldToFocus.getTag();

            // löschen und neu laden
            deleteRubrikViews();
            createRubrikViews(focusedTag);

            setContents();
        });
    }

    private void setContents() {
        View mainView = getView();

        // Skips when no view exists yet or the section name is unknown to the item.
        if (mainView != null && kaiDroidInv.getRubriken().get(rubrikName) != null) {
            for (FreeItem freeItemKliste : kaiDroidInv.getFreeItems().values()) {
                if(freeItemKliste.getRubrik().trim().equals(rubrikName.trim())){
                    efis.get(freeItemKliste.getName()).setContent(mainView);
                }
            }
        }
    }
}
