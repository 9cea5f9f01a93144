/*
 * Runs the stock-taking screen: the user types or scans an inventory number or foreign key, and
 * the screen hands it to a capture screen. For first-capture inventories (`ersterf` true), a
 * background `InventargutTask` runs first and then `InventargutActivity` opens. Otherwise count
 * lists are looked up in the cache and on the local server, and `AufnahmeActivity` starts,
 * sometimes after a picker dialog. State is shared through the `KaiDroidSessionData` singleton,
 * and `pagerCurrentItem` tracks the tab to show again. The scanner is attached on resume, released
 * on pause and before some dialogs, and reattached when those dialogs close, while `initDialog`
 * locks the inputs while the task runs.
 */
package de.ixnovo.kaidroid.inventur.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.cache.ZaehllisteCache;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventur.KaiDroidApplication;
import de.ixnovo.kaidroid.inventur.KaiDroidInv;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.adapters.InvAuswahlAdapter;
import de.ixnovo.kaidroid.inventur.adapters.SpiAdapter;
import de.ixnovo.kaidroid.inventur.fragments.BestandIstFragment;
import de.ixnovo.kaidroid.inventur.fragments.BestandSollFragment;
import de.ixnovo.kaidroid.inventur.fragments.InfoFragment;
import de.ixnovo.kaidroid.inventur.tasks.InventargutTask;
import de.ixnovo.kaidroid.misc.TextValidator;
import de.ixnovo.kaidroid.scanner.ScannerFactory;
import de.ixnovo.kaidroid.scanner.ScannerListener;
import de.ixnovo.kaidroid.scanner.ScannerType;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements `ScannerListener`, so codes from the configured scanner arrive in `onData` and status
 * texts arrive in `onStateChanged`.
 */
@SuppressWarnings({"unchecked", "ObjectEqualsNull"})
public class BestandActivity extends AppCompatActivity implements ScannerListener {
    // Request code for `AufnahmeActivity`; `onActivityResult` handles it the same way as
    // `REQUEST_INV`.
    public static int REQUEST_AUFNAHME = 1;
    public static int REQUEST_INV = 2;

    // Bundle keys for the typed number and the selected tab index, written in
    // `onSaveInstanceState` and read back in `onCreate`.
    public static String SAVE_INVNR = "BESTAND_INVNR";
    public static String SAVE_SOLLIST = "BESTAND_SOLLIST";
    // Fragment tags that `onData` uses to find an open picker dialog or new-number dialog and
    // route or drop a scan.
    private static String NAME_INV_AUSWAHL = "FRAGMENTINVAUSWAHL";
    private static String NAME_INV_NEU = "FRAGMENTINVNEU";
    // Maximum external lengths, read from the field definitions of a fresh `DtaInv`; they feed the
    // `LengthFilter` on `edtNummer`.
    private static int MAXLENGTH_INVNUMMER = new DtaInv().pKey.nummer.extLen();
    private static int MAXLENGTH_FREMDSCHL = new DtaInv().data.fremdschluessel.extLen();
    private Button btnErfassen;
    private Button btnCamera;
    private Spinner spiAuswahl;
    private EditText edtNummer;
    private CheckBox chbAuto;
    // Progress overlay, shown from `InventargutTaskCallback.onAttach` and hidden in
    // `onPostExecute`.
    protected LinearLayout llProgress;
    protected TextView tvProgress;
    private ViewPager pager;
    private TabLayout tabLayout;

    // One callback instance that is handed to the task on start and reattached in `onResume`, so a
    // task started before a pause can still deliver its result.
    private InventargutTaskCallback inventargutTaskCallback;
    // Dialog that asks whether to use the inventory number or the foreign key; it is kept so that
    // `onPause` and a later dialog can dismiss it.
    private AlertDialog alertDialog;

    // Both flags are set only through `initDialog`; `onPrepareOptionsMenu` and `onBackPressed`
    // read them to block navigation while the task runs.
    private boolean isMenuEnabled = true;
    private boolean isBackButtonEnabled = true;
    private KaiDroidApplication kaiApp;
    private KaiDroidSessionData kaiData;

    // Tab to show again after returning from a capture screen or being recreated; it is clamped to
    // the page count in `onResume`.
    private int pagerCurrentItem = 0;


    /**
     * starting point
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bestand);

        // Our own tooolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // add back arrow to toolbar
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        kaiApp = (KaiDroidApplication) getApplication();
        kaiData = KaiDroidSessionData.getInstance();

        isMenuEnabled = true;

        llProgress = (LinearLayout)findViewById(R.id.llProgress);
        llProgress.setVisibility(View.GONE);
        tvProgress = (TextView)llProgress.findViewById(R.id.tvProgress);

        spiAuswahl = KaiDroidMethods.findSpinner(this, R.id.spi,R.id.llSpiAuswahl);
        edtNummer = (EditText) findViewById(R.id.edtNummer);
        chbAuto = (CheckBox) findViewById(R.id.chbAuto);
        btnCamera = (Button)findViewById(R.id.btnCamera);
        btnErfassen = (Button)findViewById(R.id.btnErfassen);

        pager = (ViewPager)findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabs);

        // `initSpinner` must run first, because `initSpiAuswahl` casts the spinner's adapter to
        // `SpiAdapter` and fills it.
        initSpinner();
        initSpiAuswahl();

        // The stored selection picks the length: the inventory-number label gives
        // `MAXLENGTH_INVNUMMER`, the foreign-key label gives `MAXLENGTH_FREMDSCHL`, and any other
        // label (such as mixed) gives the larger one. For example, lengths of 10 and 20 would
        // allow 20 characters.
        int maxLength = kaiData.getAuswahl().equals(getResources().getString(R.string.invNr)) ? MAXLENGTH_INVNUMMER : kaiData.getAuswahl().equals(getResources().getString(R.string.fremd)) ? MAXLENGTH_FREMDSCHL : Math.max(MAXLENGTH_INVNUMMER, MAXLENGTH_FREMDSCHL);
        edtNummer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        // The validator is chosen once from the selection stored at creation; the spinner listener
        // later changes only the length filter.
        if(kaiData.getAuswahl().equals(getResources().getString(R.string.invNr))) {
            edtNummer.setOnFocusChangeListener(new CTextValidator(new DtaInv().pKey.nummer));
        } else if(kaiData.getAuswahl().equals(getResources().getString(R.string.fremd))) {
            edtNummer.setOnFocusChangeListener(new CTextValidator(new DtaInv().data.fremdschluessel));
        } else {
            edtNummer.setOnFocusChangeListener(new CTextValidator(new B2DataElementStringItem(50)));
        }

        // Restores the auto-capture setting from the session, so it survives leaving and reopening
        // the screen.
        chbAuto.setChecked(kaiData.isAutoErfassung());

        // The page count depends on `ersterf`, so the adapter needs the session's current
        // inventory to be set before this line.
        pager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        // Updates `pagerCurrentItem` during scrolling as well as on selection, so the saved state
        // always holds the tab last touched.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                pagerCurrentItem = position;
            }

            @Override
            public void onPageSelected(int position) {
                pagerCurrentItem = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // don't care about that
            }
        });
        tabLayout.setupWithViewPager(pager);

        // Only the field is restored here; `onResume` moves the pager to this tab after clamping
        // it.
        if(savedInstanceState != null) {
            edtNummer.setText(savedInstanceState.getString(SAVE_INVNR));
            pagerCurrentItem = savedInstanceState.getInt(SAVE_SOLLIST);
        }

        // Clears the current count list and enables all inputs; if a task is still running, the
        // callback's `onAttach` locks them again.
        initKaiData();
        initDialog(false);

        inventargutTaskCallback = new InventargutTaskCallback();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Sends the toolbar up arrow through `onBackPressed`, so the lock that applies while the
        // task runs covers it too.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while `initDialog(true)` is in effect; otherwise the screen closes and
        // reports `RESULT_OK`.
        if(isBackButtonEnabled) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bestand,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the new-number dialog under `NAME_INV_NEU`, so scans arriving while it is open go
        // into that dialog.
        if(item.getItemId() == R.id.invNeu) {
            InvNeuFragment invNeuFragment = new InvNeuFragment();
            invNeuFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            invNeuFragment.show(getSupportFragmentManager(), NAME_INV_NEU);
            return true;
        } else if(item.getItemId() == R.id.info) {
            InfoFragment infoFragment = new InfoFragment();
            infoFragment.setCancelable(true);
            infoFragment.setShow("INFOFRAGMENT_STANDORT");
            infoFragment.show(getSupportFragmentManager());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt through `invalidateOptionsMenu` from `initDialog` and from the
        // spinner listener, so both items follow the lock.
        menu.findItem(R.id.invNeu).setEnabled(isMenuEnabled);
        menu.findItem(R.id.info).setEnabled(isMenuEnabled);

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the raw, untrimmed text and the tracked tab for recreation.
        outState.putString(SAVE_INVNR, edtNummer.getText().toString());
        outState.putInt(SAVE_SOLLIST, pagerCurrentItem);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Drops any `KaiDroidInv` left over from an earlier `InventargutActivity` run before new
        // input arrives.
        kaiData.setKaiInv(null);

        // Scans reach this screen only while it is in the foreground; `onPause` releases the
        // scanner again.
        kaiApp.getScanner().attach(this);

        // A saved index can exceed the page count, for example index 1 when a first-capture
        // inventory has only one page; it then falls back to 0.
        if(pagerCurrentItem >= pager.getAdapter().getCount()) {
            pagerCurrentItem = 0;
        }
        pager.setCurrentItem(pagerCurrentItem);

        // Reconnects the callback to a task that kept running while the screen was paused.
        InventargutTask.getInstance().attachIfRunning(inventargutTaskCallback);
    }

    @Override
    protected void onPause() {
        kaiApp.getScanner().release();
        // Detaching stops task callbacks from touching a paused screen, and the open alert dialog
        // is closed so its window does not outlive the screen.
        InventargutTask.getInstance().detach();
        if(alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        super.onPause();
    }

    @Override
    public void onData(String data) {
        // Scanner callbacks can come from other threads, so fragment lookups and screen launches
        // are posted to the UI thread.
        runOnUiThread(() -> {
            // Sets up the number formatter for the session's `buckr` value before any number is
            // parsed from the scan.
            KaiDroidMethods.initInvNumFormatter(kaiData.getBuckr());

            // Fragment für neue InvNr verfügbar → Daten dort hinein
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(NAME_INV_NEU);
            // An open new-number dialog takes priority: `setData` fills it, starts the
            // first-capture flow and dismisses it, and the scan goes no further.
            if(fragment instanceof InvNeuFragment) {
                InvNeuFragment invNeuFragment = (InvNeuFragment) fragment;
                invNeuFragment.setData(data);
                invNeuFragment.dismiss();
                return;
            }

            // Fragment für Auswahl laufender Inventurliste → keine Daten
            fragment = getSupportFragmentManager().findFragmentByTag(NAME_INV_AUSWAHL);
            // While the count-list picker is open, scans are dropped so the user must pick from
            // the list.
            if(fragment instanceof InvAuswahlFragment) {
                return;
            }

            // sonst direkt aus der Software barcodes einlesen
            if(kaiData.getInventur().data.ersterf.isTrue()) {
                callInventargutActivity(data);
            } else {
                callAufnahmeActivity(data);
            }
        });
    }

    @Override
    public void onStateChanged(String state, boolean showToast) {
        // Only messages flagged for display give a toast, and the lock state is refreshed from
        // whether the task is still running.
        if(showToast) {
            runOnUiThread(() -> {
                Toast toast = Toast.makeText(BestandActivity.this, state, showToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                toast.show();
                initDialog(InventargutTask.getInstance().isRunning());
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The ZXing integrator returns a non-null result only for its own scan request; its
        // contents are null when the scan was cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(result != null) {
            if(result.getContents() != null) {
                // Converts Code 39 Full ASCII escape pairs to plain characters, so camera scans
                // follow the same path as hardware scans in `onData`.
                String data = KaiDroidMethods.convertCode39FullAscii(result.getContents());
                onData(data);
            }
        } else {
            // When a capture screen returns, the session's `KaiDroidInv` is cleared. On
            // `RESULT_OK` the input is emptied for the next item, and any `EXTRA_RESULT` text is
            // shown as a toast.
            if (requestCode == REQUEST_AUFNAHME || requestCode == REQUEST_INV) {
                kaiData.setKaiInv(null);
                if(resultCode == RESULT_OK) {
                    edtNummer.setText("");
                }
                if(intent != null) {
                    String result2 = intent.getStringExtra(AufnahmeActivity.EXTRA_RESULT);
                    Toast.makeText(this, result2, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void onClickChbAuto(View v) {
        // Stored in the session, where `CTextValidator` and every `startAufnahme` call read it.
        kaiData.setAutoErfassung(chbAuto.isChecked());
    }

    public void onClickBtnCamera(View v) {
        // Starts a scan; camera results come back through `onActivityResult` and other scanner
        // results through `onData`.
        kaiApp.getScanner().scan();
    }

    public void onClickBtnErfassen(View v) {
        // Trims the typed text before it goes through the same branching as a scan.
        if(kaiData.getInventur().data.ersterf.isTrue()) {
            callInventargutActivity(edtNummer.getText().toString().trim());
        } else {
            callAufnahmeActivity(edtNummer.getText().toString().trim());
        }
    }

    // Non-first-capture inventories get a target ("Soll") tab at 0 and an actual ("Ist") tab at 1.
    // First-capture inventories get only the Ist tab, at position 0.
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch(position) {
                case 0:
                    return kaiData.getInventur().data.ersterf.isTrue() ? new BestandIstFragment() : new BestandSollFragment();
                case 1:
                    return new BestandIstFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            // For example, `ersterf` true gives 1 page and false gives 2, which is why `onResume`
            // clamps the saved index and `onPostExecute` uses count minus 1 for the last tab.
            return kaiData.getInventur().data.ersterf.isTrue() ? 1 : 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch(position) {
                case 0:
                    return kaiData.getInventur().data.ersterf.isTrue() ? getResources().getText(R.string.ist_tab) : getResources().getText(R.string.soll_tab);
                case 1:
                    return getResources().getText(R.string.ist_tab);
            }
            return null;
        }
    }

    private void initKaiData() {
        // An empty count list rather than null, so no selection from an earlier lookup stays
        // current when the screen opens.
        kaiData.setZaehlListe(new DtaZaehlListe());
    }

    private void initSpinner() {
        spiAuswahl.setAdapter(new SpiAdapter(this));
        spiAuswahl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView arg0, View arg1, int position,long id) {
                // Stores the selected label in the session. Position 0 (inventory number) gets its
                // own length, and every other position, including a mixed option, gets the
                // foreign-key length.
                String pos = (String)spiAuswahl.getSelectedItem();
                kaiData.setAuswahl(pos);

                int maxLength = position == 0 ? MAXLENGTH_INVNUMMER : MAXLENGTH_FREMDSCHL;
                edtNummer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                invalidateOptionsMenu();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // With no selection the stored label is empty, and input is limited to the
                // inventory-number length.
                kaiData.setAuswahl("");
                edtNummer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAXLENGTH_INVNUMMER)});
                invalidateOptionsMenu();
            }
        });
    }

    /*
     * Spinner: Auswahl mögliche Nummernart 0 = InventarNr, 1 = Fremdschlüssel
     */
    private void initSpiAuswahl() {
        // Refills the options for the current inventory; the label that `selectItem` returns
        // becomes the stored selection, which keeps the session and spinner in step.
        SpiAdapter adapter = (SpiAdapter)spiAuswahl.getAdapter();
        adapter.clear();
        adapter.addAll(getAuswahl());
        kaiData.setAuswahl(KaiDroidMethods.selectItem(spiAuswahl, kaiData.getAuswahl()));
    }

    private String[] getAuswahl() {
        // First-capture inventories allow only inventory numbers; otherwise the `R.array.suche`
        // options apply, which `checkNummer` compares against the inventory-number, foreign-key
        // and mixed labels.
        if(kaiData.getInventur().data.ersterf.getContent()) {
            return new String[] {getResources().getString(R.string.invNr)};
        } else {
            return getResources().getStringArray(R.array.suche);
        }
    }

    // Receives the `InventargutTask` lifecycle: `onAttach` when the task starts or is reattached,
    // and `onPostExecute` with its wrapped result.
    private class InventargutTaskCallback implements KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<KaiDroidInv>> {
        @Override
        public void onAttach(Bundle args) {
            // The overlay is brought to the front so it sits above the pager while the inputs are
            // locked.
            llProgress.setVisibility(View.VISIBLE);
            llProgress.bringToFront();
            tvProgress.setText(getResources().getText(R.string.msg_InventargutTask_Waiting));

            initDialog(true);
        }

        @Override
        public void onPostExecute(KaiDroidAsyncTaskResult<KaiDroidInv> result) {
            // Unlocks the screen and puts the loaded `KaiDroidInv` into the session, clearing the
            // count list, then opens `InventargutActivity` with an `INV_EDIT` extra. Any failure,
            // including one thrown by `getResult`, is shown as a message instead.
            try {
                llProgress.setVisibility(View.GONE);
                initDialog(false);

                KaiDroidInv kaiInv = result.getResult();

                kaiData.setKaiInv(kaiInv);
                kaiData.setZaehlListe(null);

                // Returns to the last tab afterwards: 0 for first-capture inventories and 1
                // otherwise.
                pagerCurrentItem = pager.getAdapter().getCount() - 1;

                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), InventargutActivity.class);
                intent.putExtra("INV_EDIT", " ");
                startActivityForResult(intent, REQUEST_INV);
            }
            catch (Throwable e) {
                KaiDroidMethods.showMessage(BestandActivity.this, e);
            }
        }
    }

    // Dialog for entering a new inventory number. When the session's current gang has a start
    // number (`numvon`), it asks the local server for the next number and pre-fills the field.
    public static class InvNeuFragment extends DialogFragment {
        private EditText edtNummer;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_inv_neu, container, false);

            edtNummer = (EditText) view.findViewById(R.id.edtNummer);

            KaiDroidApplication kaiApp = ((BestandActivity) getActivity()).kaiApp;
            KaiDroidSessionData kaiData = ((BestandActivity) getActivity()).kaiData;

            // On a return code of 0 the proposed number is filled in trimmed; any other code shows
            // the connection's message, and the field stays empty.
            if(!kaiData.getGang().data.numvon.isContentEmpty()) {
                B2Connection con = kaiApp.getLocalCon();
                B3MessageGetRequest reg = MessageFactory.newGetReq(MessageFactory.getGangInvNumReq);
                B3MessageGetResponse ret = MessageFactory.newGetResp(MessageFactory.getGangInvNumResp);

                ((DtaZaehlListePKey) reg.pKey).gangkey.copyFrom(kaiData.getGang().pKey);
                if (con.anfragen3("GANGGET", "INUM", reg, ret) == 0) {
                    edtNummer.setText(((DtaInvPKey) ret.data).nummer.toString().trim());
                }
                else {
                    KaiDroidMethods.showMessage(getActivity(), "", con.getMessage(), false, 0);
                }
            }

            (view.findViewById(R.id.btnOkay)).setOnClickListener(view1 -> setData(edtNummer.getText().toString().trim()));

            return view;
        }

        /**
         * Fills the field, starts the first-capture flow on the host screen, and closes the
         * dialog.
         */
        public void setData(String data) {
            edtNummer.setText(data);
            ((BestandActivity) getActivity()).callInventargutActivity(data);
            dismiss();
        }

        /**
         * Reattaches the host screen as scanner listener whenever the dialog closes.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            ((BestandActivity) getActivity()).kaiApp.getScanner().attach(((BestandActivity) getActivity()));
        }
    }

    // Lists the count lists that `callAufnahmeActivity` stored in the session. A tap makes the
    // chosen list current and starts a target capture with its trimmed number and foreign key.
    public static class InvAuswahlFragment extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_inv_auswahl, container, false);
            ListView lvList = (ListView)view.findViewById(R.id.lvList);
            ViewGroup tlInvAuswahlHeader = (ViewGroup)view.findViewById(R.id.tlInvAuswahlHeader);
            lvList.setAdapter(new InvAuswahlAdapter(getActivity(), R.layout.invauswahlliste, KaiDroidSessionData.getInstance().getZaehlListen(), inflater, tlInvAuswahlHeader));
            lvList.setOnItemClickListener((parent, view1, position, id) -> {
                BestandActivity bestandActivity = (BestandActivity) getActivity();
                KaiDroidSessionData kaiData = bestandActivity.kaiData;

                kaiData.setZaehlListe((DtaZaehlListe)parent.getItemAtPosition(position));

                bestandActivity.startAufnahme(AufnahmeActivity.SOLL, kaiData.getZaehlListe().pKey.nummer.toExternalString().trim(), kaiData.getZaehlListe().data.fremdschluessel.toExternalString().trim(), kaiData.isAutoErfassung());

                dismiss();
            });
            return view;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The scanner was released before this picker was shown, so it is reattached when the
            // picker closes, whether by a tap or by cancelling.
            super.onDismiss(dialog);
            ((BestandActivity) getActivity()).kaiApp.getScanner().attach(((BestandActivity) getActivity()));
        }
    }

    // Runs the capture when auto-capture is on, so leaving the field works like pressing the
    // capture button.
    protected class CTextValidator extends TextValidator {
        B2DataElementItem nummer;

        public CTextValidator(B2DataElementItem item) {
            super(item);
            nummer = item;
        }

        @Override
        public void validate(View v, B2DataElementItem item) {
            if(kaiData.isAutoErfassung()) {
                if(kaiData.getInventur().data.ersterf.isTrue()) {
                    callInventargutActivity(edtNummer.getText().toString().trim());
                } else {
                    callAufnahmeActivity(edtNummer.getText().toString().trim());
                }
            }
        }
    }

    // Handles input that matched no count list. A number without a foreign key starts a target
    // capture with the number. When both are set, the user chooses which to use. Otherwise the
    // capture starts with the foreign key, which may be empty.
    private void unbekannteNummer(DtaZaehlListe kaiZaehlliste) {
        String nummer = kaiZaehlliste.pKey.nummer.toExternalString();
        String fremdschl = kaiZaehlliste.data.fremdschluessel.toExternalString();

        if(!nummer.trim().isEmpty() && fremdschl.trim().isEmpty()) {
            kaiApp.getScanner().release();

            kaiData.setZaehlListe(null);
            startAufnahme(AufnahmeActivity.SOLL, nummer, fremdschl, kaiData.isAutoErfassung());
        } else if(!nummer.trim().isEmpty() && !fremdschl.trim().isEmpty()) {
            kaiApp.getScanner().release();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.msg_Bestand_barcode_no_nummer));
            builder.setPositiveButton(getResources().getString(R.string.tv_bestand_bestand_fremdschl), (dialog, which) -> {
                kaiData.setZaehlListe(null);
                startAufnahme(AufnahmeActivity.SOLL, "", fremdschl, kaiData.isAutoErfassung());
            });
            builder.setNegativeButton(getResources().getString(R.string.tv_bestand_bestand_invnr), (dialog, which) -> {
                kaiData.setZaehlListe(null);
                startAufnahme(AufnahmeActivity.SOLL, nummer, "", kaiData.isAutoErfassung());
            });
            // Only cancelling reattaches the scanner here; the two buttons go on to open
            // `AufnahmeActivity`.
            builder.setOnCancelListener(dialog -> kaiApp.getScanner().attach(this));
            // Closes any dialog still open before its reference is replaced, so none stays open
            // without a reference.
            if(alertDialog != null) {
                alertDialog.dismiss();
            }
            alertDialog = builder.show();
        } else {
            kaiData.setZaehlListe(null);

            startAufnahme(AufnahmeActivity.SOLL, nummer, fremdschl, kaiData.isAutoErfassung());
        }
    }

    // `checkNummer` parses and validates the input for the current selection and throws with a
    // message text. The matches are then counted: more than one opens the picker, exactly one
    // starts a capture, and none goes to `unbekannteNummer`. Every exception is shown as a
    // message.
    private void callAufnahmeActivity(String data) {
        // Übergebenen Code (data) in Zählliste finden; zurückkommende Zählliste wird evtl. durch entsprechende Felder der Reihe nach bestimmt
        try {
            DtaZaehlListe reqZaehlliste = checkNummer((String)spiAuswahl.getSelectedItem(), data);

            Map<String, DtaZaehlListe> mapZaehllisten = getZaehlDatenProInventarnummerUndFremdschluessel(reqZaehlliste);

            if(mapZaehllisten.size() > 1) {
                // mehrere Zählisten zur InvNr.
                kaiData.setZaehlListen(new ArrayList<>(mapZaehllisten.values()));

                // The scanner is released and the picker is shown from a posted runnable on the
                // main looper; the picker's `onDismiss` reattaches the scanner.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        kaiApp.getScanner().release();
                        DialogFragment invAuswahlFragment = new InvAuswahlFragment();
                        invAuswahlFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                        invAuswahlFragment.show(BestandActivity.this.getSupportFragmentManager(), NAME_INV_AUSWAHL);
                    }
                });
            } else {
                if(mapZaehllisten.size() > 0) {
                    // eine Zählliste zur InvNr
                    DtaZaehlListe kaiZaehlliste = mapZaehllisten.values().iterator().next();

                    String nummer = kaiZaehlliste.pKey.nummer.toExternalString();
                    String fremdschl = kaiZaehlliste.data.fremdschluessel.toExternalString();

                    kaiData.setZaehlListe(kaiZaehlliste);

                    startAufnahme(AufnahmeActivity.SOLL, nummer, fremdschl, kaiData.isAutoErfassung());

                    // Set after `startAufnahme` has stored the current tab, so lists with an
                    // actual building (`istgebaeude`) show the Ist tab on return.
                    if(!kaiZaehlliste.data.istgebaeude.isContentEmpty()) {
                        pagerCurrentItem = 1;
                    }
                } else {
                    // keine Zählliste zur Inventarnummer
                    unbekannteNummer(reqZaehlliste);
                }
            }
        }
        catch (Throwable e) {
            KaiDroidMethods.showMessage(this, e);
        }
    }

    // Builds a request holding only the given number and checks it against the gang's number
    // rules. A valid request starts `InventargutTask`, whose callback opens `InventargutActivity`.
    private void callInventargutActivity(String data) {
        try {
            DtaZaehlListe reqZaehlListe = new DtaZaehlListe();
            if(data != null) {
                reqZaehlListe.pKey.nummer.fromExternalString(data);
            }

            // Bei laufender Inventur Prüfung auf Inv.-Nr. bzw. Bereich
            if(kaiData.getGang().data.numvon.isContentEmpty()) {
                if(reqZaehlListe.pKey.nummer.isContentEmpty()) { // gefordert: Inv.-Nr. für Inventur ohne Nummernvorgabe
                    KaiDroidMethods.showMessage(this, "", getResources().getString(R.string.alert_Bestand_no_invnr), true, 0);
                    kaiApp.getScanner().attach(this);
                    return;
                }
            }
            else {
                if (!reqZaehlListe.pKey.nummer.isContentEmpty()) {
                    if (!kaiData.getGang().data.numvon.isContentEmpty() && reqZaehlListe.pKey.nummer.toExternalString().compareTo(kaiData.getGang().data.numvon.toExternalString()) < 0
                            || !kaiData.getGang().data.numbis.isContentEmpty() && reqZaehlListe.pKey.nummer.toExternalString().compareTo(kaiData.getGang().data.numbis.toExternalString()) > 0) {
                        KaiDroidMethods.showMessage(this, "", getResources().getString(R.string.alert_Bestand_no_numkreis), true, 0);
                        kaiApp.getScanner().attach(this);
                        return;
                    }
                }
            }

            // Non-first-capture inventories show the Ist tab when they return.
            if(kaiData.getInventur().data.ersterf.isFalse()) {
                pagerCurrentItem = 1;
            }

            // The task is started from the main looper and gets the callback, intent key,
            // application, the "IWRI" operation and the request.
            Handler invHandler = new Handler(Looper.getMainLooper());
            invHandler.post(new Runnable() {
                @Override
                public void run() {
                    InventargutTask task = InventargutTask.getInstance();
                    task.startAndAttach(inventargutTaskCallback, AufnahmeActivity.INVENTARTASK_INV_INTENT, kaiApp, "IWRI", reqZaehlListe);
                }
            });
        }
        catch(Exception e) {
            KaiDroidMethods.showMessage(this, e);
        }
    }

    // Returns a count-list key that holds the gang key and, depending on the selection, the
    // number, the foreign key or both. Missing or invalid input in the number or foreign-key modes
    // throws with a user message.
    private DtaZaehlListe checkNummer(String auswahl, String data) throws Exception {
        DtaZaehlListe kaiZaehlliste = new DtaZaehlListe();
        kaiZaehlliste.pKey.gangkey.copyFrom(kaiData.getGang().pKey);

        if (auswahl.equals(getResources().getString(R.string.invNr))) {
            /*
             * Barcode ist gleich Inv.-Nummer.
             */
            kaiZaehlliste.pKey.nummer.fromExternalString(data);
            if(kaiZaehlliste.pKey.nummer.isContentEmpty()) {
                throw new Exception(getResources().getString(R.string.alert_Bestand_no_invnr));
            } else {
                IInvNumFormatter inv = (IInvNumFormatter) kaiZaehlliste.pKey.nummer.getFormatter();
                // A number containing "." whose formatter can increment counts as incomplete; a
                // number that fails the formatter check or falls in the template range counts as
                // invalid.
                if(kaiZaehlliste.pKey.nummer.toString().contains(".") && inv.canIncrement()) {
                    throw new Exception(getResources().getString(R.string.alert_Bestand_unvollstaendige_invnr));
                } else {
                    if(!inv.isValidInvNr(kaiZaehlliste.pKey.nummer.toString()) || Methods.isInTemplateRange(kaiZaehlliste.pKey.nummer.toString())) {
                        throw new Exception(getResources().getString(R.string.alert_Bestand_ungueltige_invnr));                    }
                }
            }
        } else if (auswahl.equals(getResources().getString(R.string.fremd))) {
            /*
             * nur Fremdschlüssel
             */
            kaiZaehlliste.data.fremdschluessel.fromExternalString(data);
            if(kaiZaehlliste.data.fremdschluessel.isContentEmpty()) {
                throw new Exception(getResources().getString(R.string.alert_Bestand_no_fremd));
            }
        } else if (auswahl.equals(getResources().getString(R.string.mixed))) {
            /*
             * kann inventarnummer oder fremdschlüssel sein
             */
            try {
                // Mixed mode always sets the foreign key. It sets the number only when the input
                // fits the number's external length, and a parse error clears it. For example, an
                // input longer than that length becomes a foreign-key-only lookup.
                kaiZaehlliste.data.fremdschluessel.fromExternalString(data);
                if(data.length() <= kaiZaehlliste.pKey.nummer.extLen()) {
                    kaiZaehlliste.pKey.nummer.fromExternalString(data);
                } else {
                    kaiZaehlliste.pKey.nummer.fromExternalString("");
                }
            }
            catch (Exception e) {
                kaiZaehlliste.pKey.nummer.fromExternalString("");
            }

            // Unlike the inventory-number mode, incomplete or invalid numbers are cleared here
            // rather than rejected, so the lookup can still go by foreign key.
            if(kaiZaehlliste.pKey.nummer.isContentEmpty() && kaiZaehlliste.data.fremdschluessel.isContentEmpty()) {
                throw new Exception(getResources().getString(R.string.alert_Bestand_no_invnr_fremd));
            } else {
                IInvNumFormatter inv = (IInvNumFormatter)kaiZaehlliste.pKey.nummer.getFormatter();
                if(kaiZaehlliste.pKey.nummer.toString().contains(".") && inv.canIncrement()) {
                    kaiZaehlliste.pKey.nummer.fromExternalString("");
                }
                if(!inv.isValidInvNr(kaiZaehlliste.pKey.nummer.toString()) || Methods.isInTemplateRange(kaiZaehlliste.pKey.nummer.toString())) {
                    kaiZaehlliste.pKey.nummer.fromExternalString("");
                }
            }
        }
        return kaiZaehlliste;
    }

    // Collects matching count lists keyed by number in a `TreeMap`, so a cache hit and a server
    // row with the same number count once. The cache is looked up by the full key; the server
    // query runs only when a foreign key is set.
    private Map<String, DtaZaehlListe> getZaehlDatenProInventarnummerUndFremdschluessel(DtaZaehlListe kaiZaehlliste) {
        Map<String, DtaZaehlListe> mapZaehlListen = new TreeMap<>();
        DtaZaehlListe tmpZaehlliste = kaiApp.getCacheManager().get(ZaehllisteCache.class).get(kaiZaehlliste.pKey);
        if(tmpZaehlliste != null) {
            mapZaehlListen.put(tmpZaehlliste.pKey.nummer.toString(), tmpZaehlliste);
        }

        if(!kaiZaehlliste.data.fremdschluessel.isContentEmpty()) {
            // es gibt einen gültigen Fremdschlüssel
            int ret;
            B3MessageQryRequest reg = MessageFactory.newQryReq(MessageFactory.qryZlstByFremdReq);
            B3MessageQryResponse ret1 = MessageFactory.newQryResp(MessageFactory.qryZlstResp);
            reg.sKey.copyFrom(kaiZaehlliste);

            // get all filtered
            if ((ret = kaiApp.getLocalCon().anfragen3("ZLSTQRY", "IQRF", reg, ret1)) == 0) {
                // Reads the results page by page. A full page, with count equal to `zeile.length`,
                // sends its token to fetch the next page. A short page or a count of 0 ends the
                // loop; for example, with room for 20 rows, 20 rows fetch more and 7 rows stop. A
                // non-zero return code throws with the connection's message.
                while (ret == 0 && ret1.count.getContent() != 0) {
                    for (int i = 0; i < ret1.count.getContent(); i++) {
                        DtaZaehlListe kaiZaehlliste2 = new DtaZaehlListe();
                        kaiZaehlliste2.copyFrom(ret1.getZeile(i));

                        mapZaehlListen.put(kaiZaehlliste2.pKey.nummer.toString(), kaiZaehlliste2);
                    }
                    if (ret1.count.getContent() < ret1.zeile.length) {
                        break;
                    }

                    // Get nachfolgende Daten anfordern
                    reg.token.copyFrom(ret1.token);
                    ret = kaiApp.getLocalCon().anfragen3("ZLSTQRY", "IQRF", reg, ret1);
                }
                if (ret != 0) {
                    throw new RuntimeException(kaiApp.getLocalCon().getMessage());
                }
            } else {
                throw new RuntimeException(kaiApp.getLocalCon().getMessage());
            }
        }
        return mapZaehlListen;
    }

    // Records the current tab, then opens `AufnahmeActivity`, passing the capture type, number,
    // foreign key and auto-capture flag as extras; the result comes back under `REQUEST_AUFNAHME`.
    public void startAufnahme(String sollist,String nummer,String fremd,boolean auto) {
        pagerCurrentItem = pager.getCurrentItem();

        Intent intent = new Intent(BestandActivity.this, AufnahmeActivity.class);
        intent.putExtra(AufnahmeActivity.EXTRA_ART, sollist);
        intent.putExtra(AufnahmeActivity.EXTRA_INVNR, nummer);
        intent.putExtra(AufnahmeActivity.EXTRA_FREMD, fremd);
        intent.putExtra(AufnahmeActivity.EXTRA_AUTO, auto);
        startActivityForResult(intent, REQUEST_AUFNAHME);
    }

    // A value of true locks the selection, input, checkbox, capture button, back and menu, and
    // false unlocks them. The camera button is shown only when a camera scanner is configured,
    // whatever the lock state.
    private void initDialog(boolean running) {
        spiAuswahl.setEnabled(!running);
        edtNummer.setEnabled(!running);
        chbAuto.setEnabled(!running);
        if(ScannerFactory.getConfiguredScannerType(this) == ScannerType.CAMERA) {
            btnCamera.setVisibility(View.VISIBLE);
        } else {
            btnCamera.setVisibility(View.INVISIBLE);
        }
        btnErfassen.setEnabled(!running);

        isBackButtonEnabled = !running;
        isMenuEnabled = !running;

        invalidateOptionsMenu();
    }

}
