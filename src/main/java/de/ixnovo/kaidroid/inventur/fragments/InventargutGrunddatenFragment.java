/*
 * Shows and edits the basic data of the inventory record held in the session, building its input
 * rows at runtime inside containers from the fragment layout. In display mode (`isAnzeigen()`
 * true) every field is a text box, and the type, unit and area descriptions come from cache maps
 * filled while the view is built. Otherwise five spinners are filled from application caches keyed
 * by the record, and their selections are written back into the record before `refreshDaten()` is
 * called on the activity. `onResume` and `refreshViews` run the same steps in the same order:
 * write the texts, reload the spinners in edit mode, then set enabled states in `initDialog`. The
 * cache maps are shared between spinner selection, text descriptions and the cascade from main
 * type to subtype and from org unit to area.
 */
package de.ixnovo.kaidroid.inventur.fragments;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.cache.BereichCache;
import de.ixnovo.Kai.cache.HTypenCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.MengeneinheitCache;
import de.ixnovo.Kai.cache.OrgeinheitCache;
import de.ixnovo.Kai.cache.UTypenCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventur.KaiDroidApplication;
import de.ixnovo.kaidroid.inventur.KaiDroidInv;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.activities.InventargutActivity;
import de.ixnovo.kaidroid.inventur.adapters.SpiAdapter;
import de.ixnovo.kaidroid.misc.TextValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InventargutGrunddatenFragment extends Fragment implements InventarFragment {
    /**
     * Keys into `viewIds`, one per generated row, so a spinner's generated container id can be
     * looked up again after `addSpinner` has stored it.
     */
    private static final String NAME_BEZ = "bez";
    private static final String NAME_BESCHREIBUNG = "beschreibung";
    private static final String NAME_ZUGANG = "zugang";
    private static final String NAME_STATUS = "status";
    private static final String NAME_GRUND = "grund";
    private static final String NAME_ABGANG = "abgang";
    private static final String NAME_TYP = "typ";
    private static final String NAME_UTYP = "utyp";
    private static final String NAME_ORGEINHEIT = "orgeinheit";
    private static final String NAME_BEREICH = "bereich";
    private static final String NAME_MENGE = "menge";
    private static final String NAME_EINHEIT = "einheit";

    /**
     * Maps each key to the id from `View.generateViewId()`. It is rebuilt in every `onCreateView`,
     * so the ids always refer to the current view hierarchy.
     */
    private HashMap<String, Integer> viewIds;
    private KaiDroidInv kaiDroidInv;
    private KaiDroidSessionData kaiData;

    /**
     * Kept from `onCreateView` because `addText` and `addSpinner` inflate row layouts later. It
     * must be set before `createViewRows` runs.
     */
    private LayoutInflater inflater;

    private EditText edtBez;
    private EditText edtBeschreibung;
    private EditText edtZugang;
    private EditText edtStatus;
    private EditText edtGrund;
    private EditText edtAbgang;

    /**
     * Created only in display mode; in edit mode these stay null, and `setContents` and
     * `initDialog` check for that. `edtMenge` exists in both modes.
     */
    private EditText edtTyp;
    private EditText edtUTyp;
    private EditText edtOrgEinheit;
    private EditText edtBereich;
    private EditText edtMenge;
    private EditText edtEinheit;

    /**
     * Set only in edit mode. `initDialog` skips them when null; `initSpi*` and `refreshViews` only
     * touch them when `isAnzeigen()` is false.
     */
    private Spinner spiTyp;
    private Spinner spiUTyp;
    private Spinner spiOrgEinheit;
    private Spinner spiBereich;
    private Spinner spiEinheit;

    /**
     * Label of the disposal date row, made invisible by `initDialog` when that row was not
     * created.
     */
    private TextView tvAbgang;

    // Einheiten
    private Map<String, DtaMengenEinheit> uniMap;
    // Bereiche
    private Map<String, DtaBereich> berMap;
    // Orgeinheiten
    private Map<String, DtaOrgEinheit> orgMap;
    // Haupttypen
    private Map<String, DtaHType> hTypeMap;
    // Untertypen
    private Map<String, DtaUType> uTypeMap;

    /**
     * Stores the session singleton and its inventory object once. Later code calls `getDtaInv()`
     * on every access, so it always reads the record that object currently holds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        kaiData = KaiDroidSessionData.getInstance();
        kaiDroidInv = kaiData.getKaiInv();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        // Inflated with `attachToRoot` false because the fragment returns the view and the
        // framework attaches it.
        View view = inflater.inflate(R.layout.fragment_inventargut_grunddaten, container, false);
        ((TextView) view.findViewById(R.id.tvOrgEinheit)).setText(this.kaiData.getBuckr().getBezeichnungorgeinheit());
        ((TextView) view.findViewById(R.id.tvBereich)).setText(this.kaiData.getBuckr().getBezeichnungbereich());

        // Must exist before `createViewRows`, since every `addText`/`addSpinner` call writes into
        // it.
        viewIds = new HashMap<>();
        createViewRows(view);

        return view;
    }

    /**
     * For each row it finds the container, builds the child with `addText` or `addSpinner`, and
     * adds it itself, because the helpers inflate without attaching. The casts to
     * `LinearLayout.LayoutParams` rely on those containers being LinearLayouts, whose params the
     * inflater generates.
     */
    private void createViewRows(View view) {
        ViewGroup llBez = view.findViewById(R.id.llBez);
        // The length filter comes from the data element's `extLen()`, so the field never accepts
        // more characters than the element's external length.
        edtBez = addText(llBez,  NAME_BEZ, kaiDroidInv.getDtaInv().data.bez.extLen(), InputType.TYPE_CLASS_TEXT, kaiDroidInv.getDtaInv().data.bez);
        llBez.addView(edtBez);

        ViewGroup llBeschreibung = view.findViewById(R.id.llBeschreibung);
        edtBeschreibung = addText(llBeschreibung, NAME_BESCHREIBUNG, kaiDroidInv.getDtaInv().data.beschreib.extLen(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, kaiDroidInv.getDtaInv().data.beschreib);
        llBeschreibung.addView(edtBeschreibung);

        ViewGroup llZugang = view.findViewById(R.id.llZugang);
        // Date fields get no length filter (`bufsize` null), only a date input type and a
        // validator on `datumZugang`.
        edtZugang = addText(llZugang, NAME_ZUGANG, null, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, kaiDroidInv.getDtaInv().data.datumZugang);
        llZugang.addView(edtZugang);

        ViewGroup llStatus = view.findViewById(R.id.llStatus);
        // No input type and no validator: `initDialog` always disables this field, and it only
        // shows `kzAbgang` through `setContents`.
        edtStatus = addText(llStatus, NAME_STATUS, null, null, null);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) edtStatus.getLayoutParams();
        // Width 0 lets the weights split the row: status weight 1 and reason weight 5 give status
        // 1/6 and the reason 5/6 of the width.
        layoutParams.width = 0;
        layoutParams.weight = 1;
        edtStatus.setLayoutParams(layoutParams);
        llStatus.addView(edtStatus);
        edtGrund = addText(llStatus, NAME_GRUND, kaiDroidInv.getDtaInv().data.grundabgang.extLen(), InputType.TYPE_CLASS_TEXT, kaiDroidInv.getDtaInv().data.grundabgang);
        layoutParams = (LinearLayout.LayoutParams) edtGrund.getLayoutParams();
        layoutParams.width = 0;
        layoutParams.weight = 5;
        edtGrund.setLayoutParams(layoutParams);
        llStatus.addView(edtGrund);

        tvAbgang = view.findViewById(R.id.tvAbgang);
        // The disposal date row exists only when `kzAbgang` has content. Otherwise `edtAbgang`
        // stays null, which `setContents` skips and `initDialog` answers by hiding `tvAbgang`.
        if (!kaiDroidInv.getDtaInv().data.kzAbgang.isContentEmpty()) {
            ViewGroup llAbgang = view.findViewById(R.id.llAbgang);
            edtAbgang = addText(llAbgang, NAME_ABGANG, null, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, kaiDroidInv.getDtaInv().data.datumAbgang);
            llAbgang.addView(edtAbgang);
        }

        // Display mode: read-only text boxes. The
        // `getHTypes`/`getUTypes`/`getOrgEinheiten`/`getBereiche` calls are made only to fill the
        // maps that `setContents` reads for descriptions; their returned lists are dropped.
        if (((InventargutActivity) getActivity()).isAnzeigen()) {
            ViewGroup llTyp = view.findViewById(R.id.llTyp);
            edtTyp = addText(llTyp, NAME_TYP, null, null, null);
            llTyp.addView(edtTyp);
            getHTypes();

            ViewGroup llUntertyp = view.findViewById(R.id.llUntertyp);
            edtUTyp = addText(llUntertyp, NAME_UTYP, null, null, null);
            llUntertyp.addView(edtUTyp);
            getUTypes();

            ViewGroup llOrgEinheit = view.findViewById(R.id.llOrgEinheit);
            edtOrgEinheit = addText(llOrgEinheit, NAME_ORGEINHEIT, null, null, null);
            llOrgEinheit.addView(edtOrgEinheit);
            getOrgEinheiten();

            ViewGroup llBereich = view.findViewById(R.id.llBereich);
            edtBereich = addText(llBereich, NAME_BEREICH, null, null, null);
            llBereich.addView(edtBereich);
            getBereiche();

            ViewGroup llMengeEinheit = view.findViewById(R.id.llMengeEinheit);
            // In display mode quantity and unit get no input type, filter or validator, since
            // `initDialog` only enables quantity when not read-only.
            edtMenge = addText(llMengeEinheit, NAME_MENGE, null, null, null);
            layoutParams = (LinearLayout.LayoutParams) edtMenge.getLayoutParams();
            layoutParams.width = 0;
            layoutParams.weight = 3;
            edtMenge.setLayoutParams(layoutParams);
            llMengeEinheit.addView(edtMenge);
            edtEinheit = addText(llMengeEinheit, NAME_EINHEIT, null, null, null);
            layoutParams = (LinearLayout.LayoutParams) edtEinheit.getLayoutParams();
            layoutParams.width = 0;
            layoutParams.weight = 2;
            edtEinheit.setLayoutParams(layoutParams);
            llMengeEinheit.addView(edtEinheit);
        } else {
            ViewGroup llTyp = view.findViewById(R.id.llTyp);
            LinearLayout spinner = addSpinner(llTyp, NAME_TYP);
            llTyp.addView(spinner);
            // Passes the spinner's id inside the spinner layout together with the container id
            // from `viewIds`, because every inflated spinner layout reuses the same `R.id.spi`.
            spiTyp = KaiDroidMethods.findSpinner(view, R.id.spi, viewIds.get(NAME_TYP));

            ViewGroup llUntertyp = view.findViewById(R.id.llUntertyp);
            spinner = addSpinner(llUntertyp, NAME_UTYP);
            llUntertyp.addView(spinner);
            spiUTyp = KaiDroidMethods.findSpinner(view, R.id.spi, viewIds.get(NAME_UTYP));

            ViewGroup llOrgEinheit = view.findViewById(R.id.llOrgEinheit);
            spinner = addSpinner(llOrgEinheit, NAME_ORGEINHEIT);
            llOrgEinheit.addView(spinner);
            spiOrgEinheit = KaiDroidMethods.findSpinner(view, R.id.spi, viewIds.get(NAME_ORGEINHEIT));

            ViewGroup llBereich = view.findViewById(R.id.llBereich);
            spinner = addSpinner(llBereich, NAME_BEREICH);
            llBereich.addView(spinner);
            spiBereich = KaiDroidMethods.findSpinner(view, R.id.spi, viewIds.get(NAME_BEREICH));

            ViewGroup llMengeEinheit = view.findViewById(R.id.llMengeEinheit);
            // The key listener restricts typing to digits, comma and period, so both decimal
            // separators can be entered. `setSelectAllOnFocus` makes a new entry replace the old
            // value.
            edtMenge = addText(llMengeEinheit, NAME_MENGE, null, InputType.TYPE_NUMBER_FLAG_DECIMAL, kaiDroidInv.getDtaInv().data.menge);
            edtMenge.setSelectAllOnFocus(true);
            edtMenge.setKeyListener (DigitsKeyListener.getInstance("0123456789,."));
            edtMenge.setGravity(Gravity.RIGHT);
            // Quantity weight 3 against unit spinner weight 2 gives 3/5 and 2/5 of the row width.
            layoutParams = (LinearLayout.LayoutParams) edtMenge.getLayoutParams();
            layoutParams.width = 0;
            layoutParams.weight = 3;
            edtMenge.setLayoutParams(layoutParams);
            llMengeEinheit.addView(edtMenge);
            spinner = addSpinner(llMengeEinheit, NAME_EINHEIT);
            layoutParams = (LinearLayout.LayoutParams) spinner.getLayoutParams();
            layoutParams.width = 0;
            layoutParams.weight = 2;
            spinner.setLayoutParams(layoutParams);
            llMengeEinheit.addView(spinner);
            spiEinheit = KaiDroidMethods.findSpinner(view, R.id.spi, viewIds.get(NAME_EINHEIT));

            // Called only after all five spinners are found, since it sets an adapter on each. The
            // adapters stay empty until `onResume` fills them.
            initSpinner();
        }
    }

    /**
     * Generates a unique id, records it under `key` (a repeated key overwrites the earlier id) and
     * inflates an unattached EditText. Each optional argument that is null skips its step: the
     * length filter, the input type or the `TextValidator` focus listener.
     */
    private EditText addText(ViewGroup parent, String key, Integer bufsize, Integer inputType, B2DataElementItem content) {
        int id = View.generateViewId();
        viewIds.put(key, id);
        EditText editText = (EditText) inflater.inflate(R.layout.inventargut_grunddaten_text, parent, false);
        editText.setId(id);
        // Replaces any filters from the layout; for example an `extLen()` of 40 caps input at 40
        // characters.
        if (bufsize != null)
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(bufsize)});
        if (inputType != null)
            editText.setInputType(inputType);
        // The validator is attached as focus-change listener, so it acts when the field gains or
        // loses focus rather than on each keystroke.
        if (content != null)
           editText.setOnFocusChangeListener(new TextValidator(content));
        return editText;
    }

    /**
     * Same id scheme as `addText`. It returns the wrapping LinearLayout, not the Spinner, which
     * callers fetch afterwards with `findSpinner`.
     */
    private LinearLayout addSpinner(ViewGroup parent, String key) {
        int id = View.generateViewId();
        viewIds.put(key, id);
        LinearLayout spinner = (LinearLayout) inflater.inflate(R.layout.spinner, parent, false);
        spinner.setId(id);
        return spinner;
    }

    /**
     * Texts are set first; the spinner reloads may then clear record keys that are not found.
     * `initDialog` comes last so enabled states reflect the final adapter counts. `initSpiTyp`
     * also reloads subtypes and `initSpiOrgEinheit` reloads areas.
     */
    @Override
	public void onResume() {
		super.onResume();
		setContents();
		if (!((InventargutActivity) getActivity()).isAnzeigen()) {
            initSpiTyp();
            initSpiOrgEinheit();
            initSpiEinheit();
        }
		initDialog(false);
	}

    /**
     * `clearFocus` on the activity runs before `super.onPause()`, while the fragment is still
     * resumed.
     */
    @Override
    public void onPause() {
        ((InventargutActivity) getActivity()).clearFocus();
        super.onPause();
    }

    /**
     * Creates empty adapters and wires the listeners. The listeners for type, subtype, org unit
     * and area write and refresh only when the selected key differs from the record. Because each
     * `initSpi*` copies the selected key into the record itself, the selection event caused by a
     * reload finds them equal and does nothing.
     */
    private void initSpinner() {
        // Haupttypwerte
        SpiAdapter<DtaHType> spiAdapterHType = new SpiAdapter<>(getContext());
        spiTyp.setAdapter(spiAdapterHType);
        spiTyp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                DtaHType dtaHType = (DtaHType) spiTyp.getSelectedItem();
                if (!kaiDroidInv.getDtaInv().data.hauptTyp.isContentEqual(dtaHType.pKey.haupttyp)) {
                    kaiDroidInv.getDtaInv().data.hauptTyp.copyFrom(dtaHType.pKey.haupttyp);
                    // The record is updated before `initSpiUTyp`, because `getUTypes` builds its
                    // cache key from the record; the subtype list then matches the new main type.
                    initSpiUTyp();
                    ((InventargutActivity) getActivity()).refreshDaten();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //  Untertypwerte
        SpiAdapter<DtaUType> spiAdapterUType = new SpiAdapter<>(getContext());
        spiUTyp.setAdapter(spiAdapterUType);
        spiUTyp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                DtaUType dtaUType = (DtaUType) spiUTyp.getSelectedItem();
                if (!kaiDroidInv.getDtaInv().data.unterTyp.isContentEqual(dtaUType.pKey.untertyp)) {
                    kaiDroidInv.getDtaInv().data.unterTyp.copyFrom(dtaUType.pKey.untertyp);
                    ((InventargutActivity) getActivity()).refreshDaten();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Orgeinheitswerte
        SpiAdapter<DtaOrgEinheit> spiAdapterOrg = new SpiAdapter<>(getContext());
        spiOrgEinheit.setAdapter(spiAdapterOrg);
        spiOrgEinheit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                DtaOrgEinheit dtaOrg = (DtaOrgEinheit) spiOrgEinheit.getSelectedItem();
                if (!kaiDroidInv.getDtaInv().data.orgEinheit.isContentEqual(dtaOrg.pKey.orgeinheit)) {
                    kaiDroidInv.getDtaInv().data.orgEinheit.copyFrom(dtaOrg.pKey.orgeinheit);
                    // Same cascade as for the type: the new org unit goes into the record first,
                    // so `getBereiche` loads the areas for it.
                    initSpiBereich();
                    ((InventargutActivity) getActivity()).refreshDaten();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Bereichswerte
        SpiAdapter<DtaBereich> spiAdapterBereich = new SpiAdapter<>(getContext());
        spiBereich.setAdapter(spiAdapterBereich);
        spiBereich.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                DtaBereich dtaBereich = (DtaBereich) spiBereich.getSelectedItem();
                if (!kaiDroidInv.getDtaInv().data.bereich.isContentEqual(dtaBereich.pKey.bereich)) {
                    kaiDroidInv.getDtaInv().data.bereich.copyFrom(dtaBereich.pKey.bereich);
                    ((InventargutActivity) getActivity()).refreshDaten();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Mengeneinheitswerte
        SpiAdapter<DtaMengenEinheit> spiAdapterUnit = new SpiAdapter<>(getContext());
        spiEinheit.setAdapter(spiAdapterUnit);
        // Unlike the other four, this listener has no equality check, so every selection event,
        // including the one after `initSpiEinheit` selects an item, copies the unit and calls
        // `refreshDaten()`.
        spiEinheit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                DtaMengenEinheit dtaEinheit = (DtaMengenEinheit) spiEinheit.getSelectedItem();
                kaiDroidInv.getDtaInv().data.einheit.copyFrom(dtaEinheit.pKey.einheit);
                ((InventargutActivity) getActivity()).refreshDaten();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Refills the adapter from the cache and selects the entry whose map key equals the record's
     * `hauptTyp.toString()`. When `selectItem` returns null the record field is set to empty
     * content; otherwise the selected key is copied back so record and spinner agree. It always
     * ends by reloading the subtypes.
     */
    private void initSpiTyp () {
        SpiAdapter<DtaHType> spiAdapter = (SpiAdapter<DtaHType>) spiTyp.getAdapter();
        spiAdapter.clear();
        spiAdapter.addAll(getHTypes());
        DtaHType dtaHType = KaiDroidMethods.selectItem(spiTyp, hTypeMap.get(kaiDroidInv.getDtaInv().data.hauptTyp.toString()));
        if (dtaHType == null)
            kaiDroidInv.getDtaInv().data.hauptTyp.setContent("");
        else
            kaiDroidInv.getDtaInv().data.hauptTyp.copyFrom(dtaHType.pKey.haupttyp);
        initSpiUTyp();
    }

    /**
     * Loads the main types for the record's `manHH` into `hTypeMap`. An empty entry under `""` is
     * added only when there are more than one, so a single type stays the only choice. For example
     * 3 types give 4 entries and an enabled spinner, while 1 type gives 1 entry, which
     * `initDialog` disables because its count is under 2.
     */
    private List<DtaHType> getHTypes() {
        HTypenCache cache = ((KaiDroidApplication) getActivity().getApplicationContext()).getCacheManager().get(HTypenCache.class);
        hTypeMap = cache.getAll(kaiDroidInv.getDtaInv().pKey.manHH, CacheFilterModes.FLAT);
        // Spinner mit einem Wert anzeigen wir nicht!
        if (hTypeMap.size()>1)
            hTypeMap.put("", new DtaHType());
        return new ArrayList<>(hTypeMap.values());
    }

    /**
     * Same select-or-clear step as `initSpiTyp`. It then calls `initDialog(false)`, because the
     * new list may change the spinner's entry count and so its enabled state.
     */
    private void initSpiUTyp () {
        SpiAdapter<DtaUType> spiAdapter = (SpiAdapter<DtaUType>) spiUTyp.getAdapter();
        spiAdapter.clear();
        spiAdapter.addAll(getUTypes());
        DtaUType dtaUType = KaiDroidMethods.selectItem(spiUTyp, uTypeMap.get(kaiDroidInv.getDtaInv().data.unterTyp.toString()));
        if (dtaUType == null)
            kaiDroidInv.getDtaInv().data.unterTyp.setContent("");
        else
            kaiDroidInv.getDtaInv().data.unterTyp.copyFrom(dtaUType.pKey.untertyp);
        initDialog(false);
    }

    /**
     * The cache key is derived by `KeyConverter` from the current record, so the result depends on
     * what the record holds when this runs. The blank entry follows the same more-than-one rule as
     * the main types.
     */
    private List<DtaUType> getUTypes() {
        UTypenCache cache = ((KaiDroidApplication) getActivity().getApplicationContext()).getCacheManager().get(UTypenCache.class);
        uTypeMap = cache.getAll(KeyConverter.getHTypeKey(kaiDroidInv.getDtaInv()), CacheFilterModes.FLAT);
        // Spinner mit einem Wert anzeigen wir nicht!
        if (uTypeMap.size()>1)
            uTypeMap.put("", new DtaUType());
        return new ArrayList<>(uTypeMap.values());
    }

    /**
     * Same pattern as `initSpiTyp` for org units. The select-or-clear step keeps the record
     * consistent before `initSpiBereich` derives the area key from it.
     */
    private void initSpiOrgEinheit () {
        SpiAdapter<DtaOrgEinheit> spiAdapter = (SpiAdapter<DtaOrgEinheit>) spiOrgEinheit.getAdapter();
        spiAdapter.clear();
        spiAdapter.addAll(getOrgEinheiten());
        // jetzt die richtige orgEinheit selektieren
        DtaOrgEinheit dtaOrgEinheit = KaiDroidMethods.selectItem(spiOrgEinheit, orgMap.get(kaiDroidInv.getDtaInv().data.orgEinheit.toString()));
        if (dtaOrgEinheit == null)
            kaiDroidInv.getDtaInv().data.orgEinheit.setContent("");
        else
            kaiDroidInv.getDtaInv().data.orgEinheit.copyFrom(dtaOrgEinheit.pKey.orgeinheit);
        initSpiBereich();
    }

    /**
     * Org units are keyed by `manHH` like the main types. With 0 or 1 entries no blank is added,
     * and `initDialog` keeps the spinner disabled.
     */
    private List<DtaOrgEinheit> getOrgEinheiten() {
        OrgeinheitCache cache = ((KaiDroidApplication) getActivity().getApplicationContext()).getCacheManager().get(OrgeinheitCache.class);
        orgMap = cache.getAll(kaiDroidInv.getDtaInv().pKey.manHH, CacheFilterModes.FLAT);
        // Spi mit einem Wert nicht zu verwenden!
        if (orgMap.size()>1)
            orgMap.put("", new DtaOrgEinheit());
        return new ArrayList<>(orgMap.values());
    }

    /**
     * Reloads areas for the record's current org unit, syncs the record key with the selection,
     * and calls `initDialog` again, since the area count may have changed.
     */
    private void initSpiBereich () {
        SpiAdapter<DtaBereich> spiAdapter = (SpiAdapter<DtaBereich>) spiBereich.getAdapter();
        spiAdapter.clear();
        spiAdapter.addAll(getBereiche());
        DtaBereich dtaBereich = KaiDroidMethods.selectItem(spiBereich, berMap.get(kaiDroidInv.getDtaInv().data.bereich.toString()));
        if (dtaBereich == null)
            kaiDroidInv.getDtaInv().data.bereich.setContent("");
        else
            kaiDroidInv.getDtaInv().data.bereich.copyFrom(dtaBereich.pKey.bereich);
        initDialog(false);
    }

    /**
     * The cache key comes from `KeyConverter.getOrgeinheitKey` applied to the record, so the areas
     * follow the org unit stored there.
     */
    private List<DtaBereich> getBereiche() {
        BereichCache cache = ((KaiDroidApplication) getActivity().getApplicationContext()).getCacheManager().get(BereichCache.class);
        berMap = cache.getAll(KeyConverter.getOrgeinheitKey(kaiDroidInv.getDtaInv()), CacheFilterModes.FLAT);
        // Spi mit einem Wert nicht zu verwenden!
        if (berMap.size()>1)
            berMap.put("", new DtaBereich());
        return new ArrayList<>(berMap.values());
    }

    /**
     * Same select-or-clear step for units, but with no cascade and no `initDialog` call; callers
     * run `initDialog` afterwards.
     */
    private void initSpiEinheit() {
        SpiAdapter<DtaMengenEinheit> spiAdapter = (SpiAdapter<DtaMengenEinheit>) spiEinheit.getAdapter();
        spiAdapter.clear();
        spiAdapter.addAll(getEinheiten());
        DtaMengenEinheit dtaMengenEinheit = KaiDroidMethods.selectItem(spiEinheit, uniMap.get(kaiDroidInv.getDtaInv().data.einheit.toString()));
        if (dtaMengenEinheit == null)
            kaiDroidInv.getDtaInv().data.einheit.setContent("");
        else
            kaiDroidInv.getDtaInv().data.einheit.copyFrom(dtaMengenEinheit.pKey.einheit);
    }

    /**
     * Units are keyed by `manHH`; more than one unit adds a blank entry under `""`.
     */
    private List<DtaMengenEinheit> getEinheiten() {
        MengeneinheitCache cache = ((KaiDroidApplication) getActivity().getApplicationContext()).getCacheManager().get(MengeneinheitCache.class);
        uniMap = cache.getAll(kaiDroidInv.getDtaInv().pKey.manHH, CacheFilterModes.FLAT);
        // Spi mit einem Wert nicht zu verwenden;-)
        if (uniMap.size()>1)
            uniMap.put("", new DtaMengenEinheit());
        return new ArrayList<>(uniMap.values());
    }

	/**
	 * Runs the same sequence as `onResume`, so the texts, spinner lists and enabled states are
	 * rebuilt from the current record.
	 */
	@Override
	public void refreshViews() {
		setContents();
		if (!((InventargutActivity) getActivity()).isAnzeigen()) {
            initSpiTyp();
            initSpiOrgEinheit();
            initSpiEinheit();
        }
		initDialog(false);
	}

	/**
	 * Copies record fields into the texts through `toExternalString().trim()`. Fields that exist
	 * only in one mode, or only with disposal data, are null-checked; `edtMenge` exists in both
	 * modes and is not.
	 */
	private void setContents() {
		edtBez.setText(kaiDroidInv.getDtaInv().data.bez.toExternalString().trim());
		edtBeschreibung.setText(kaiDroidInv.getDtaInv().data.beschreib.toExternalString().trim());
		edtZugang.setText(kaiDroidInv.getDtaInv().data.datumZugang.toExternalString().trim());
		edtStatus.setText(kaiDroidInv.getDtaInv().data.kzAbgang.toExternalString().trim());
		edtGrund.setText(kaiDroidInv.getDtaInv().data.grundabgang.toExternalString().trim());
		if (edtAbgang != null)
		    edtAbgang.setText(kaiDroidInv.getDtaInv().data.datumAbgang.toExternalString().trim());
		// In display mode the key is followed by a space and the map entry's text when the map
		// holds an entry for `toString()` of the key. For example key `"12"` with an entry gives
		// `"12 "` plus that entry, and with no entry just `"12"`. The lookup uses `toString()`
		// while the shown key uses the trimmed external string.
		if (edtTyp != null)
            edtTyp.setText(kaiDroidInv.getDtaInv().data.hauptTyp.toExternalString().trim() + (hTypeMap.get(kaiDroidInv.getDtaInv().data.hauptTyp.toString()) == null?"":" " +hTypeMap.get(kaiDroidInv.getDtaInv().data.hauptTyp.toString())));
		if (edtUTyp != null)
            edtUTyp.setText(kaiDroidInv.getDtaInv().data.unterTyp.toExternalString().trim() + (uTypeMap.get(kaiDroidInv.getDtaInv().data.unterTyp.toString()) == null?"":" " +uTypeMap.get(kaiDroidInv.getDtaInv().data.unterTyp.toString())));
		if (edtOrgEinheit != null)
            edtOrgEinheit.setText(kaiDroidInv.getDtaInv().data.orgEinheit.toExternalString().trim() + (orgMap.get(kaiDroidInv.getDtaInv().data.orgEinheit.toString()) == null?"":" " +orgMap.get(kaiDroidInv.getDtaInv().data.orgEinheit.toString())));
		if (edtBereich != null)
            edtBereich.setText(kaiDroidInv.getDtaInv().data.bereich.toExternalString().trim() + (berMap.get(kaiDroidInv.getDtaInv().data.bereich.toString()) == null?"":" " +berMap.get(kaiDroidInv.getDtaInv().data.bereich.toString())));
		edtMenge.setText(kaiDroidInv.getDtaInv().data.menge.toExternalString().trim());
        if (edtEinheit != null)
            edtEinheit.setText(kaiDroidInv.getDtaInv().data.einheit.toExternalString().trim());
	}

	/**
	 * Read-only when in display mode, when `isUserDarfOeffnen()` is false, or when `freshDaten` is
	 * true. Every call in this class passes false, so here only the first two decide.
	 */
	private void initDialog(boolean freshDaten) {
		boolean isReadOnly = ((InventargutActivity) getActivity()).isAnzeigen() ||
                !kaiDroidInv.isUserDarfOeffnen()
                || freshDaten;
		// `bez` is disabled whenever `invMuster` falls in the template range, even when the dialog
		// is otherwise editable.
		if (Methods.isInTemplateRange(kaiDroidInv.getDtaInv().data.invMuster.toString()))
			edtBez.setEnabled(false);
		else
            edtBez.setEnabled(!isReadOnly);
        edtBeschreibung.setEnabled(!isReadOnly);
        edtZugang.setEnabled(!isReadOnly);
        // Status only shows `kzAbgang` and is never editable. The reason field is editable only
        // when `kzAbgang` has content and the dialog is not read-only.
        edtStatus.setEnabled(false);
        if (kaiDroidInv.getDtaInv().data.kzAbgang.isContentEmpty()) {
            edtGrund.setEnabled(false);
        } else {
            edtGrund.setEnabled(!isReadOnly);
        }
        // `INVISIBLE` rather than `GONE` keeps the label's space in the layout when there is no
        // disposal date field.
        if (edtAbgang == null) {
            tvAbgang.setVisibility(View.INVISIBLE);
        } else {
            edtAbgang.setEnabled(!isReadOnly);
        }
        // The display-mode text copies of type, subtype, org unit, area and unit are always
        // disabled; only their spinner counterparts can be edited.
        if (edtTyp != null)
		    edtTyp.setEnabled(false);
		if (edtUTyp != null)
            edtUTyp.setEnabled(false);
		if (edtOrgEinheit != null)
            edtOrgEinheit.setEnabled(false);
		if (edtBereich != null)
            edtBereich.setEnabled(false);
        edtMenge.setEnabled(!isReadOnly);
        if (edtEinheit != null)
            edtEinheit.setEnabled(false);
		// A spinner with fewer than 2 entries is always disabled. This pairs with the blank-entry
		// rule in the loaders, where a single cached value gets no blank and cannot be changed.
		if (spiTyp != null) {
            if (spiTyp.getAdapter().getCount() < 2)
                spiTyp.setEnabled(false);
            else
                spiTyp.setEnabled(!isReadOnly);
        }
		if (spiUTyp != null) {
            if (spiUTyp.getAdapter().getCount() < 2)
                spiUTyp.setEnabled(false);
            else
                spiUTyp.setEnabled(!isReadOnly);
        }
		if (spiOrgEinheit != null) {
            if (spiOrgEinheit.getAdapter().getCount() < 2)
                spiOrgEinheit.setEnabled(false);
            else
                spiOrgEinheit.setEnabled(!isReadOnly);
        }
		if (spiBereich != null) {
            if (spiBereich.getAdapter().getCount() < 2)
                spiBereich.setEnabled(false);
            else
                spiBereich.setEnabled(!isReadOnly);
        }
        if (spiEinheit != null) {
            if (spiEinheit.getAdapter().getCount() < 2)
                spiEinheit.setEnabled(false);
            else
                spiEinheit.setEnabled(!isReadOnly);
        }
	}
}
