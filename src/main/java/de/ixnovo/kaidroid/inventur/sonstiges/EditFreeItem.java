/*
 * Builds one on-screen row of input widgets for a free item and keeps those widgets and the
 * session's inventory data in step. createRow inflates the row and asks createField for one widget
 * per data item. The widget is a spinner, a checkbox or a text field, chosen from the item's
 * category, its data type and whether the group is valid. Text fields edit a clone of the item. A
 * change on the clone is copied into the same-named item in the session's free-item map, and
 * spinner and checkbox listeners write to that map item directly. setContent later fills the
 * widgets by the ids recorded during createRow, so it must only be called after createRow.
 */
package de.ixnovo.kaidroid.inventur.sonstiges;

import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B2DataItemChangeListener;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventur.KaiDroidInv;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.LocalServiceProvider;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.activities.InventargutActivity;
import de.ixnovo.kaidroid.inventur.adapters.SpiAdapter;
import de.ixnovo.kaidroid.inventur.fragments.InventargutRubrikFragment;
import de.ixnovo.kaidroid.misc.TextValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class EditFreeItem {

    /**
     * Category names compared with getKategorie(). A Werte item gets a spinner from a plain value
     * list, and a Werte2 item gets a spinner from a list or a key/value map. A Formel item gets a
     * widget that is always disabled.
     */
    private static final String KAT_WERTE = "Werte";
    private static final String KAT_WERTE2 = "Werte2";
    private static final String KAT_FORMEL = "Formel";

    /**
     * Data type names compared with getDataType(). createText trims the type before comparing,
     * while createField and createCheckbox compare it untrimmed.
     */
    private static final String TYP_TEXT = "Text";
    private static final String TYP_ZAHLEN = "Zahlen";
    private static final String TYP_DATUM = "Datum";
    private static final String TYP_MULTI = "Multi";
    private static final String TYP_SCHLUESSEL = "Schlüssel";
    private static final String TYP_SCHALTER = "Schalter";
    private static final String TYP_URL = "Url";

    /**
     * Widget kinds recorded in edtTyp so setContent knows how to read the first field.
     */
    private static final String EDTTYP_TEXT = "T";
    private static final String EDTTYP_CHECKBOX = "C";
    private static final String EDTTYP_SPINNER = "S";
    /**
     * createText sets this only for index 0, but createCheckbox and createSpinner set it for
     * whatever index they are called with, so the last such call wins.
     */
    private String edtTyp;

    /**
     * Generated in createRow and used by setContent to find this row again under a root view.
     */
    private int rowId;

    private ViewGroup container;
    private LayoutInflater inflater;
    private FreeItem fi;
    /**
     * Edited copy of fi that text fields validate against. It stays null if cloning fails, and
     * then text fields get no validator and no change listener.
     */
    private FreeItem fiClone;
    /**
     * View ids of the created widgets, indexed like the item's data items.
     */
    private List<Integer> edtFiIds;

    private FormelFunctions formelFunctions;
    private InventargutRubrikFragment rubrikFragment;

    private KaiDroidInv kaiDroidInv;

    public EditFreeItem(InventargutRubrikFragment rubrikFragment, LayoutInflater inflater, ViewGroup container, FreeItem fi) {
        this.rubrikFragment = rubrikFragment;
        this.inflater = inflater;
        this.container = container;
        this.fi = fi;
        fiClone = null;

        try {
            fiClone = (FreeItem) fi.clone();
        } catch (CloneNotSupportedException e) {
            B2Protocol.getInstance().error(e);
        }
        edtFiIds = new ArrayList<>();

        kaiDroidInv = KaiDroidSessionData.getInstance().getKaiInv();
        // Formula support is bound to the session user, its user field and the current inventory
        // data, and is then used to evaluate value lists.
        formelFunctions = new FormelFunctions(LocalServiceProvider.getInstance(), kaiDroidInv.getUser().getUser(), kaiDroidInv.getUser().getBuckr()).setInv(kaiDroidInv.getDtaInv());
    }

    public LinearLayout createRow(boolean isFRsGrpValid, String showError) {
        final LinearLayout row = (LinearLayout) inflater.inflate(R.layout.inventargut_rubrik_row, container, false);
        ((TextView) row.findViewById(R.id.tvBez)).setText(fi.getBezeichnung().trim());

        // With a single data item, column 0 shrinks and stretches so the one widget fills the row.
        if (fi.getDataItemCount() < 2) {
            final TableLayout tab = row.findViewById(R.id.tlMulti);
            tab.setColumnShrinkable(0, true);
            tab.setColumnStretchable(0, true);
        }

        TableRow tr = row.findViewById(R.id.trMulti);
        for (int idx = 0; idx < fi.getDataItemCount(); idx++) {
            tr.addView(createField(tr, idx, isFRsGrpValid, showError));
        }

        // The id is generated after the fields exist, and setContent depends on it.
        row.setId(rowId = View.generateViewId());

        return row;
    }

    /**
     * When the group is invalid, the widget at index 0 follows the category. Werte gives a
     * spinner, Werte2 gives a spinner or plain text, and Formel gives a read-only checkbox or text
     * field. Indexes above 0, other categories, and a valid group all fall through to a checkbox
     * for Schalter or a text field, and both are disabled when isFRsGrpValid is true.
     */
    private View createField(ViewGroup parent, int idx, boolean isFRsGrpValid, String showError) {
        View edt = null;
        if (!isFRsGrpValid) {
            if (idx > 0) {
                if (!fi.getKategorie().equals(KAT_FORMEL)) {
                    edt = createText(parent, idx, false);
                }
            } else {
                if (fi.getKategorie().equals(KAT_WERTE)) {
                    // The cast assumes this overload returns a String array for Werte items.
                    edt = createSpinner(parent, Arrays.asList((String[]) fi.getWerteVorrat(formelFunctions)));
                } else if (fi.getKategorie().equals(KAT_WERTE2)) {
                    Object werte = fi.getWerteVorrat(0, kaiDroidInv.getFreeItems(), formelFunctions);

                    if (werte instanceof Map) {
                        // Map entries are placed in the spinner as they are, and the selection
                        // listener later takes each entry's key.
                        edt = createSpinner(parent, new ArrayList<>(((Map) werte).entrySet()));
                    } else if (werte instanceof String[]) {
                        edt = createSpinner(parent, Arrays.asList((String[]) werte));
                    } else {
                        // A Werte2 value list that is neither a map nor a String array falls back
                        // to free text.
                        edt = createText(parent, idx, false);
                    }
                } else if (fi.getKategorie().equals(KAT_FORMEL)) {
                    if (fi.getDataType().equals(TYP_SCHALTER)) {
                        edt = createCheckbox(parent, true);
                    } else {
                        // Passing true makes the formula result shown but disabled and not
                        // focusable.
                        edt = createText(parent, idx, true);
                    }
                }
            }
        }

        if (edt == null) {
            if (fi.getDataType().equals(TYP_SCHALTER)) {
                edt = createCheckbox(parent, isFRsGrpValid);
            } else {
                edt = createText(parent, idx, isFRsGrpValid);
            }
        }

        // The tag holds the item's name, so the widget can be matched to its free item. The focus
        // request puts the cursor on the field named in showError.
        Integer id = View.generateViewId();
        edt.setId(id);
        edt.setTag(fi.getName());
        if (fi.getName().equalsIgnoreCase(showError)) {
            edt.requestFocus();
        }
        // Fields are created in index order, so insertion at idx lines up with the data item
        // index.
        edtFiIds.add(idx, id);

        return edt;
    }

    private View createText(ViewGroup parent, int idx, boolean isFRsGrpValid) {
        EditText edt = (EditText) inflater.inflate(R.layout.inventargut_rubrik_edittext, parent, false);
        // The first field of a Werte2 item gets no length or key restriction, because setContent
        // may show a key together with its mapped value there.
        if (!fi.getKategorie().equals(KAT_WERTE2) || idx != 0) {
            if (fi.getDataType().trim().equals(TYP_DATUM)) {
                edt.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
            } else if (fi.getDataType().trim().equals(TYP_TEXT)) {
                // Text and Multi take the length of the data item at idx, while Schlüssel and
                // other types take the default data item's length.
                edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fi.getDataItem(idx).extLen())});

            } else if (fi.getDataType().trim().equals(TYP_SCHLUESSEL)) {
                edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fi.getDataItem().extLen())});
            } else if (fi.getDataType().trim().equals(TYP_ZAHLEN)) {
                edt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // Only digits, comma and dot can be typed, so both decimal separators are
                // accepted.
                edt.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
                edt.setGravity(Gravity.RIGHT);
            } else if (fi.getDataType().trim().equals(TYP_MULTI)) {
                edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fi.getDataItem(idx).extLen())});
            } else {
                edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fi.getDataItem().extLen())});
            }
        }

        edt.setSelectAllOnFocus(true);
        if (fiClone != null) {
            // Validation and change tracking both run against the clone, not fi, so the session
            // item only changes through COnDataItemChangeListener.
            edt.setOnFocusChangeListener(new CTextValidator(fiClone, idx));
            fiClone.getDataItem(idx).addChangeListener(new COnDataItemChangeListener(edt, idx));
        }

        // URL fields are always disabled whatever the group state, and isFRsGrpValid controls only
        // focusability for them.
        if (fi.getDataType().trim().equals(TYP_URL)) {
            edt.setEnabled(false);
        } else {
            edt.setEnabled(!isFRsGrpValid);
        }

        if (isFRsGrpValid) {
            edt.setFocusable(false);
        } else {
            edt.setFocusable(true);
        }

        TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) edt.getLayoutParams();
        // Widths in a row are split by external length. For example, items of length 10 and 30 get
        // one quarter and three quarters of the space.
        layoutParams.weight = ((float) fi.getDataItem(idx).extLen());
        edt.setLayoutParams(layoutParams);

        if (idx == 0) edtTyp = EDTTYP_TEXT;
        return edt;
    }

    /**
     * Removes every change listener on the clone's data items, including those added by
     * createText, so old EditTexts stop receiving updates.
     */
    public void clearChangeListener() {
        if( fiClone != null ) {
            for( int idx = 0; idx < fi.getDataItemCount(); idx++) {
                fiClone.getDataItem(idx).removeAllChangeListeners();
            }
        }
    }

    private View createCheckbox(ViewGroup parent, boolean isFRsGrpValid) {
        CheckBox chk = (CheckBox) inflater.inflate(R.layout.inventargut_rubrik_checkbox, parent, false);
        chk.setOnCheckedChangeListener(new COnCheckedChangeListener(fi));
        // The box starts from fi's stored boolean at index 0, whatever index the field was created
        // for.
        chk.setChecked(((B2DataElementBooleanItem) fi.getDataItem(0)).getContent());
        chk.setEnabled(!isFRsGrpValid);
        edtTyp = EDTTYP_CHECKBOX;
        return chk;
    }

    /**
     * SpiAdapter receives the raw values, which are strings or map entries. A null collection
     * gives an empty spinner.
     */
    private <T> View createSpinner(ViewGroup parent, Collection<T> werte) {
        View view = inflater.inflate(R.layout.spinner, parent, false);
        ArrayAdapter<T> adp = new SpiAdapter<>(parent.getContext());
        if (werte != null) adp.addAll(werte);

        Spinner spi = KaiDroidMethods.findSpinner(view, R.id.spi, R.id.llSpinner);
        spi.setAdapter(adp);
        spi.setOnItemSelectedListener(new COnItemSelectedListener(fi));
        edtTyp = EDTTYP_SPINNER;
        return view;
    }

    public void setContent(View root) {
        // Returns without doing anything when the row built by createRow is not under root.
        LinearLayout ll = (LinearLayout) root.findViewById(rowId);
        if (ll != null) {
            for (int idx = 0; idx < edtFiIds.size(); idx++) {
                int id = edtFiIds.get(idx);
                // Every field after the first is treated as an EditText, and the first only when
                // edtTyp says text.
                if (edtTyp.equals(EDTTYP_TEXT) || idx > 0) {
                    EditText edt = ll.findViewById(id);
                    if (edt != null) {
                        if (fi.getKategorie().equals(KAT_WERTE2) && idx == 0) {
                            Object werte = fi.getWerteVorrat(0, kaiDroidInv.getFreeItems(), formelFunctions);

                            // For a map, the key is shown with its mapped text. For example, key
                            // "A1 " and value "Blau" show as "A1 Blau", and an unmapped key shows
                            // alone.
                            if (!(werte instanceof Map)) {
                                edt.setText(fi.getDataItem(0).toExternalString().trim());
                            } else {
                                Map<String, String> map = (Map<String, String>) werte;
                                String key = fi.getDataItem(0).toExternalString();
                                String value = map.get(key);
                                edt.setText(key.trim() + ((value != null) ? (" " + value) : ""));
                            }
                        } else {
                            edt.setText(fi.getDataItem(idx).toExternalString().trim());
                        }
                    }
                } else if (edtTyp.equals(EDTTYP_SPINNER)) {
                    // The spinner is selected by the stored value's text, trimmed only when the
                    // list is a map, which matches the map entry key.
                    Spinner spi = KaiDroidMethods.findSpinner(ll, R.id.spi, id);
                    Object werte = fi.getWerteVorrat(0, kaiDroidInv.getFreeItems(), formelFunctions);

                    if (werte instanceof String[]) {
                        KaiDroidMethods.selectItem(spi, fi.getDataItem(0).toString());
                    } else if (werte instanceof Map) {
                        KaiDroidMethods.selectItem(spi, fi.getDataItem(0).toString().trim());
                    }
                } else if (edtTyp.equals(EDTTYP_CHECKBOX)) {
                    CheckBox chk = ll.findViewById(id);
                    chk.setChecked(((B2DataElementBooleanItem) fi.getDataItem(0)).getContent());
                }
            }
        }
    }

    public FreeItem getFi() {
        return fi;
    }

    public List<Integer> getEdtFiIds() {
        return edtFiIds;
    }

    /**
     * Validates a text field's input against the clone's data item when focus changes.
     */
    protected class CTextValidator extends TextValidator {
        private FreeItem fi;
        private Integer idx;

        public CTextValidator(FreeItem fi, Integer idx) {
            super(fi.getDataItem(idx));
            this.fi = fi;
            this.idx = idx;
        }

        @Override
        public void onError(View view, Exception e) {
            // Before the error is reported, the pager is moved to the tab holding this fragment,
            // so the failing field becomes visible.
            if (view.getContext() instanceof InventargutActivity) {
                InventargutActivity activity = (InventargutActivity) view.getContext();
                final TabLayout tabLayout = activity.findViewById(R.id.tabs);
                final ViewPager mViewPager = activity.findViewById(R.id.pager);
                InventargutActivity.SectionsPagerAdapter adp = (InventargutActivity.SectionsPagerAdapter) mViewPager.getAdapter();

                // switch to this fragment's tab only if it is not already selected
                int loc = -1;
                // The loop stops at this fragment's tab. loc stays -1 when that tab is already
                // selected or this fragment isn't in the adapter.
                for (int tabIdx = 0; tabIdx < adp.getCount(); tabIdx++) {
                    if (adp.getFragment(tabIdx) == rubrikFragment) {
                        if (tabLayout.getSelectedTabPosition() != tabIdx) {
                            loc = tabIdx;
                        }
                        break;
                    }
                }

                if (loc != -1) {
                    final int fLoc = loc;
                    // The switch is posted to run after the current focus callback returns, and
                    // the tab strip scrolls to match the pager.
                    new Handler().post(() -> {
                        mViewPager.setCurrentItem(fLoc);
                        tabLayout.setScrollPosition(fLoc, 0f, true);
                    });
                }
            }
            super.onError(view, e);
        }

        @Override
        public void validate(View view, B2DataElementItem dataElementItem) {
            super.validate(view, dataElementItem);
        }
    }

    /**
     * Writes a spinner selection into the session's same-named free item.
     */
    protected class COnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        private FreeItem fi;

        public COnItemSelectedListener(FreeItem fi) {
            this.fi = fi;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int idx, long id) {
            String value;
            // Plain list entries are used as they are, and map entries contribute only their key.
            if (adapterView.getSelectedItem() instanceof String) {
                value = (String) adapterView.getSelectedItem();
            } else if (adapterView.getSelectedItem() instanceof Map.Entry) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) adapterView.getSelectedItem();
                value = entry.getKey();
            } else {
                value = null;
            }

            // The current session value is compared with the selection, so re-selecting the same
            // value writes nothing and does not refresh.
            String old = kaiDroidInv.getFreeItems().get(fi.getName()).getDataItem(0).toString().trim();
            Object werte = kaiDroidInv.getFreeItems().get(fi.getName()).getWerteVorrat(formelFunctions);
            String checked = old;
            if (werte instanceof String[]) {
                // A stored value not found in the list's text is treated as empty. For example,
                // with ["A","B"] and a stored "C", selecting "A" differs from "" and is written.
                checked = Arrays.toString((String[]) werte).contains(checked) ? checked : "";
            }
            if (!checked.equals(value.trim())) {
                kaiDroidInv.getFreeItems().get(fi.getName()).getDataItem(0).fromExternalString(value);
                if (view != null) {
                    if (view.getContext() instanceof InventargutActivity) {
                        ((InventargutActivity) view.getContext()).refreshDaten();
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            /* nichts tun */
        }
    }

    /**
     * Copies a changed clone data item into the session item at the same index and refreshes the
     * activity.
     */
    protected class COnDataItemChangeListener implements B2DataItemChangeListener {
        private View view;
        private int idx;

        public COnDataItemChangeListener(View view, int idx) {
            this.view = view;
            this.idx = idx;
        }

        @Override
        public void beforeChanged(B2DataItem dataItem) {
            /* nichts tun */
        }

        @Override
        public void afterChanged(B2DataItem dataItem) {
            // Content equality gates the copy, so an unchanged value causes no refresh.
            if (!kaiDroidInv.getFreeItems().get(fi.getName()).getDataItem(idx).isContentEqual(dataItem)) {
                kaiDroidInv.getFreeItems().get(fi.getName()).getDataItem(idx).copyFrom(dataItem);
                if (view.getContext() instanceof InventargutActivity) {
                    ((InventargutActivity) view.getContext()).refreshDaten();
                }
            }
        }
    }

    protected class COnCheckedChangeListener implements CheckBox.OnCheckedChangeListener {
        private FreeItem fi;

        public COnCheckedChangeListener(FreeItem fi) {
            this.fi = fi;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Compares with the session item's boolean and writes and refreshes only when the
            // checked state actually differs.
            Boolean old = ((B2DataElementBooleanItem) kaiDroidInv.getFreeItems().get(fi.getName()).getDataItem(0)).getContent();
            boolean value = buttonView.isChecked();
            if (!old.equals(value)) {
                ((B2DataElementBooleanItem) kaiDroidInv.getFreeItems().get(fi.getName()).getDataItem(0)).setContent(value);
                if (buttonView.getContext() instanceof InventargutActivity) {
                    ((InventargutActivity) buttonView.getContext()).refreshDaten();
                }
            }
        }
    }
}
