/*
 * Runs the synchronization screen: the user picks a Mandant and a Buchungskreis, then starts a
 * download, upload, file import, file export or reset through the shared SyncTask singleton. The
 * session's SyncMode decides in onCreate which controls are shown. initDialog decides which are
 * enabled by querying counters over the application's local connection. Every spinner selection
 * writes into KaiDroidSessionData and the application's manHH, then re-runs initDialog.
 * SyncTaskCallback receives the task's attach, progress, completion and question events, and
 * onAnythingElse blocks the task's thread on alertDialogLock until a dialog answer or onDestroy
 * wakes it.
 */
package de.ixnovo.kaidroid.inventur.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaUser;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.shared.enumeration.SyncMode;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.adapters.DefaultSpiAdapter;
import de.ixnovo.kaidroid.inventur.KaiDroidApplication;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.LocalServiceProvider;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.RemoteServiceProvider;
import de.ixnovo.kaidroid.inventur.Settings;
import de.ixnovo.kaidroid.inventur.adapters.SpiAdapter;
import de.ixnovo.kaidroid.inventur.tasks.SyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;
import de.ixnovo.spring.PojoHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Keeps no selection of its own: the chosen Mandant and Buckr live in the KaiDroidSessionData
 * singleton, which this activity writes on every selection and resets to null in onDestroy.
 */
public class SyncActivity extends AppCompatActivity {
    private final static String SAVE_MANDANT = "SYNCACTIVITY_MANDANT";
    private final static String SAVE_BUCKR = "SYNCACTIVITY_BUCKR";
    private final static String SAVE_PROTOKOLL = "SYNCACTIVITY_PROTOKOLL";
    /**
     * Request code for the document-creation picker; onActivityResult starts the export only for
     * this code together with RESULT_OK.
     */
    private final int REQUEST_EXPORT = 1;

    /**
     * Static, so one lock is shared by all instances; it guards destroyed and the answer array
     * between the UI thread and the thread running onAnythingElse.
     */
    private static Object alertDialogLock = new Object();
    private Spinner spiMand;
    private Spinner spiBuckr;
    private TextView lblConnection;
    private TextView tvConnection;
    private TextView tvResourceid;
    private TextView tvCounted;
    private TextView tvNotCounted;
    private TextView tvProtokoll;
    private TextView tvProgress;
    private View sepProgress;
    private ProgressBar pb;
    private Button btnDownload;
    private Button btnUpload;
    private Button btnDeleteProt;
    private Button btnDeleteMand;
    private Button btnImport;
    private Button btnExport;
    /**
     * Set by initDialog to false while a sync runs; onBackPressed then ignores back, and up
     * navigation too, because it is routed through onBackPressed.
     */
    private boolean isBackButtonEnabled = true;
    /**
     * Set under alertDialogLock in onDestroy; it ends a pending wait in onAnythingElse and stops
     * an already posted dialog from being built.
     */
    private boolean destroyed = false;
    private ScrollView sv;
    private SyncTaskCallback syncTaskCallback;

    private KaiDroidSessionData kaiData;
    private KaiDroidApplication kaiApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        kaiApp = (KaiDroidApplication) getApplication();

        kaiData = KaiDroidSessionData.getInstance();
        spiMand = KaiDroidMethods.findSpinner(this, R.id.spi, R.id.llSpiMandant);
        spiBuckr = KaiDroidMethods.findSpinner(this, R.id.spi, R.id.llSpiBuckr);
        btnDeleteProt = (Button)findViewById(R.id.btnDeleteProt);
        btnDownload = (Button)findViewById(R.id.btnDownload);
        btnUpload = (Button)findViewById(R.id.btnUpload);
        btnImport = (Button)findViewById(R.id.btnImport);
        btnExport = (Button)findViewById(R.id.btnExport);
        btnDeleteMand = (Button)findViewById(R.id.btnDeleteMand);
        lblConnection = (TextView)findViewById(R.id.lblConnection);
        tvConnection = (TextView)findViewById(R.id.tvConnection);
        tvResourceid = (TextView)findViewById(R.id.tvResourceid);
        tvCounted = (TextView)findViewById(R.id.tvCounted);
        tvNotCounted = (TextView)findViewById(R.id.tvNotCounted);
        sv = (ScrollView)findViewById(R.id.scrollSync);
        pb = (ProgressBar)findViewById(R.id.progressBar);
        tvProtokoll = (TextView)findViewById(R.id.tvProtokoll);
        tvProgress = (TextView)findViewById(R.id.tvProgress);
        sepProgress = findViewById(R.id.sepProgress);

        // Each mode hides the controls of the other modes: NETWORK keeps download and upload,
        // FILEIMP keeps only import, FILEEXP keeps only export; the delete buttons stay visible in
        // every mode.
        if (kaiData.getSyncMode() == SyncMode.NETWORK) {
            // Im Online-Modus verstecken wir die Import-/Export-Buttons
            btnImport.setVisibility(View.GONE);
            btnExport.setVisibility(View.GONE);
        } else if (kaiData.getSyncMode() == SyncMode.FILEIMP) {
            // Wir verstecken die GUI-Elemente für den Netzwerk-Sync
            lblConnection.setVisibility(View.GONE);
            tvConnection.setVisibility(View.GONE);
            btnDownload.setVisibility(View.GONE);
            btnUpload.setVisibility(View.GONE);
            // plus Export
            btnExport.setVisibility(View.GONE);
        } else if (kaiData.getSyncMode() == SyncMode.FILEEXP) {
            // Wir verstecken die GUI-Elemente für den Netzwerk-Sync
            lblConnection.setVisibility(View.GONE);
            tvConnection.setVisibility(View.GONE);
            btnDownload.setVisibility(View.GONE);
            btnUpload.setVisibility(View.GONE);
            // plus Import
            btnImport.setVisibility(View.GONE);
        }

        tvConnection.setText(Settings.getInstance().getRemoteConnectionString());
        tvResourceid.setText(Settings.getInstance().getResourceid());
        tvCounted.setText("");
        tvNotCounted.setText("");
        // Progress views start hidden; SyncTaskCallback.onAttach shows them and onPostExecute
        // hides them again.
        sepProgress.setVisibility(View.GONE);
        pb.setVisibility(View.GONE);
        tvProgress.setVisibility(View.GONE);

        // On recreation the selections are parsed back from the JSON written in
        // onSaveInstanceState into the session data, so that initSpiMand in onResume can reselect
        // them; a parse failure aborts with a RuntimeException.
        if (savedInstanceState != null) {
            try {
                kaiData.setMandant(PojoHelper.json2pojo(Mandant.class, savedInstanceState.getString(SAVE_MANDANT)));
                kaiData.setBuckr(PojoHelper.json2pojo(Buchungskreis.class, savedInstanceState.getString(SAVE_BUCKR)));
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
            tvProtokoll.setText(savedInstanceState.getString(SAVE_PROTOKOLL));
        } else {
            tvProtokoll.setText(getIntent().getStringExtra("SYNCANMELDTASK_PROTOKOLL"));
        }

        syncTaskCallback = new SyncTaskCallback();
        // Reconnects a new instance, for example after rotation, to a task still running from the
        // previous one, so progress and results reach the current views.
        SyncTask.getInstance().attachIfRunning(syncTaskCallback);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through onBackPressed, so it is blocked by the same flag while a sync
        // runs.
        onBackPressed();
        return true;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // The selected items are stored as JSON under the same keys that onCreate reads back.
            outState.putString(SAVE_MANDANT, PojoHelper.pojo2json(spiMand.getSelectedItem()));
            outState.putString(SAVE_BUCKR, PojoHelper.pojo2json(spiBuckr.getSelectedItem()));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        outState.putString(SAVE_PROTOKOLL, tvProtokoll.getText().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adapters and listeners are rebuilt on every resume and the lists refilled afterwards;
        // initSpiMand must follow initSpinner because it casts the adapter installed there.
        initSpinner();
        initSpiMand();
        // Keeps the end of the protocol visible.
        sv.fullScroll(View.FOCUS_DOWN);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Setting the flag and notifying under the lock lets a thread waiting in onAnythingElse
        // see destroyed and return false instead of waiting for a dialog that will never be
        // answered.
        synchronized (alertDialogLock) {
            destroyed = true;
            alertDialogLock.notify();
        }

        // Detaching first stops the running task from calling back into this instance; afterwards
        // the session's Mandant and Buckr are reset.
        SyncTask.getInstance().detach();
        kaiData.setMandant(null);
        kaiData.setBuckr(null);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (isBackButtonEnabled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // The URI picked in the document dialog becomes the destination and the local provider the
        // source; any failure is shown as a toast, with "NULL" when the exception carries no
        // message.
        if (requestCode == REQUEST_EXPORT && resultCode == Activity.RESULT_OK) {
            try {
                SyncTask.getInstance().startAndAttach(syncTaskCallback, LocalServiceProvider.getInstance(), resultData.getData(),
                        kaiApp.getUser_2().getUser(), kaiData.getBuckr(), kaiData.getSyncMode(), "!fileExport");
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(this, ex.getMessage() == null ? "NULL" : ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    // region onClick

    public void onClickBtnDownload(final View view) {
        // Download uses the remote provider as source and the local one as destination; each
        // button passes its own trailing string to startAndAttach.
        SyncTask.getInstance().startAndAttach(syncTaskCallback, RemoteServiceProvider.getInstance(), LocalServiceProvider.getInstance(),
                kaiApp.getUser_2().getUser(), kaiData.getBuckr(), kaiData.getSyncMode(), "!download");
    }

    public void onClickBtnUpload(final View view) {
        // Upload swaps the providers of the download: local is the source, remote the destination.
        SyncTask.getInstance().startAndAttach(syncTaskCallback, LocalServiceProvider.getInstance(), RemoteServiceProvider.getInstance(),
                kaiApp.getUser_2().getUser(), kaiData.getBuckr(), kaiData.getSyncMode(), "!upload");
    }

    public void onClickBtnImport(final View view) {
        // Import reads its source URI from the FILESYNC_URI string extra of the intent that
        // started this activity, with the local provider as destination.
        SyncTask.getInstance().startAndAttach(syncTaskCallback, Uri.parse(getIntent().getExtras().getString("FILESYNC_URI")),
                LocalServiceProvider.getInstance(), kaiApp.getUser_2().getUser(), kaiData.getBuckr(), kaiData.getSyncMode(), "!fileImport");
    }

    public void onClickBtnExport(final View view) {
        // Pseudo-Dateiname
        String fileName = "Droid2Client-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date())
                + "_" + kaiData.getMandant().getMandant() + "_" + kaiData.getBuckr().getBuckr()
                + "_" + Settings.getInstance().getResourceid()
                + ".zip";
        // The user picks the target location; the result arrives in onActivityResult under
        // REQUEST_EXPORT.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(intent, REQUEST_EXPORT);
    }

    public void onClickBtnDeleteMand(final View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.msg_sync_delete_mandant));
        builder.setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> {
            // Reset runs only after the user confirms with yes; it passes null as source and the
            // local provider as destination, and no simply closes the dialog.
            SyncTask.getInstance().startAndAttach(syncTaskCallback, null, LocalServiceProvider.getInstance(),
                    kaiApp.getUser_2().getUser(), kaiData.getBuckr(), kaiData.getSyncMode(), "!reset");
        });
        builder.setNegativeButton(getResources().getString(R.string.no), null);
        builder.show();
    }

    public void onClickBtnDeleteProt(final View view) {
        // Protokoll leeren
        tvProtokoll.setText("");
        // Re-evaluating with an empty protocol disables the delete-protocol button again.
        initDialog(false);
    }

    // endregion

    private void initSpinner() {
        // A new SpiAdapter is created on each call; initSpiMand and initSpiBucKr cast it to
        // DefaultSpiAdapter, so it has to be of that type.
        spiMand.setAdapter(new SpiAdapter(this));
        spiMand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView parent, final View view, final int position, final long id) {
                final Mandant mandant = (Mandant) spiMand.getSelectedItem();
                // Compares by reference: only a different object clears the Buckr and refills its
                // list, so a selection event for the already stored Mandant changes nothing.
                if (kaiData.getMandant() != mandant) {
                    kaiData.setMandant(mandant);
                    kaiData.setBuckr(null);
                    initSpiBucKr();
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        spiBuckr.setAdapter(new SpiAdapter(this));
        spiBuckr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView parent, final View view, final int position, final long id) {
                final Buchungskreis buckr = (Buchungskreis) spiBuckr.getSelectedItem();
                // A new Buckr is pushed to setManHH together with the current Mandant; a failure
                // there is shown as a message, not rethrown, and the buttons are still
                // re-evaluated.
                if (kaiData.getBuckr() != buckr) {
                    kaiData.setBuckr(buckr);

                    try {
                        kaiApp.setManHH(kaiData.getMandant(), kaiData.getBuckr());
                    } catch (Throwable tr) {
                        KaiDroidMethods.showMessage(SyncActivity.this, tr);
                    }
                    // Passes the task's running state so the controls stay locked while a sync is
                    // in progress.
                    initDialog(SyncTask.getInstance().isRunning());
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });
    }

    private void initSpiMand() {
        // Refills the list from the session's manMap and stores the return value of selectItem as
        // the session Mandant, which initSpiBucKr then uses to fill the Buckr list.
        final DefaultSpiAdapter mandAdapter = (DefaultSpiAdapter) spiMand.getAdapter();
        mandAdapter.clear();
        mandAdapter.addAll(kaiData.getManMap().values());
        kaiData.setMandant(KaiDroidMethods.selectItem(spiMand, kaiData.getMandant()));
        initSpiBucKr();
    }

    private void initSpiBucKr() {
        final DefaultSpiAdapter bukrAdapter = (DefaultSpiAdapter) spiBuckr.getAdapter();
        bukrAdapter.clear();
        // Without a Mandant the Buckr list stays empty, so initDialog fails its count check and
        // disables every control.
        if (kaiData.getMandant() != null) {
            bukrAdapter.addAll(kaiData.getBuchungskreisMap(kaiData.getMandant()).values());
        }
        kaiData.setBuckr(KaiDroidMethods.selectItem(spiBuckr, kaiData.getBuckr()));

        try {
            // manHH is set from the current pair even when either is null; errors are shown and
            // the buttons are re-evaluated anyway.
            kaiApp.setManHH(kaiData.getMandant(), kaiData.getBuckr());
        } catch (Throwable tr) {
            KaiDroidMethods.showMessage(SyncActivity.this, tr);
        }
        initDialog(SyncTask.getInstance().isRunning());
    }

    private void initDialog(boolean syncRunning) {
        // These placeholders stay when the counters are not queried, that is while syncing or when
        // a list is empty.
        tvNotCounted.setText("---");
        tvCounted.setText("---");
        isBackButtonEnabled = !syncRunning;

        // Every flag defaults to false, so when the guard below fails every spinner and action
        // button is disabled.
        boolean enableMandBuckr = false;
        boolean enableDownload = false;
        boolean enableUpload = false;
        boolean enableDelMand = false;
        boolean enableDelProt = false;
        boolean enableBuckr = false;
        boolean enableImport = false;
        boolean enableExport = false;

        // Mandant und Buckr sollen nicht wechselbar sein, wenn ein Sync-Vorgang noch läuft,
        // außerdem braucht man mindestens einen Mandanten und einen Buckr.
        if (!syncRunning && spiMand.getCount() > 0 && spiBuckr.getCount() > 0) {
            // Counters come from the local connection; a return of 0 from anfragen3 is treated as
            // success, otherwise the counter keeps its constructed value.
            B2Connection con = kaiApp.getLocalCon();
            // zähler
            B2DataElementIntegerItem cntS = new B2DataElementIntegerItem(10); // nicht gezählt
            B2DataElementIntegerItem cntI = new B2DataElementIntegerItem(10); // gezählt

            // aktuelle Werte ermitteln
            B3MessageQryRequest qryRequest = MessageFactory.newQryReq(MessageFactory.qryZlstReq);
            // One response object serves all four queries; each result is read right after its own
            // query, before the next one overwrites it.
            B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryCountResp);
            ((DtaGangPKey) qryRequest.sKey).abikey.manHH.copyFrom(kaiApp.getManHH());

            if (con.anfragen3("ZLSTQRY", "CNTS", qryRequest, response) == 0) {
                cntS.copyFrom(((DtaCountData) response.getZeile(0)).count);
            }
            if (con.anfragen3("ZLSTQRY", "CNTI", qryRequest, response) == 0) {
                cntI.copyFrom(((DtaCountData) response.getZeile(0)).count);
            }
            tvNotCounted.setText(cntS.toString().trim());
            tvCounted.setText(cntI.toString().trim());

            // Sync-Request
            B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryCountReq);
            // A second request built from qryCountReq serves both the SHUP and SHDN queries below.
            request.sKey.copyFrom(kaiApp.getManHH());

            // Upload/Export freigeben, wenn etwas hochzuladen ist oder schon gezählt wurde
            if (con.anfragen3("SYNC", "SHUP", request, response) == 0) {
                if (kaiData.getSyncMode() == SyncMode.NETWORK
                        && (((DtaCountData) response.getZeile(0)).count.getContent() > 0 || cntI.getContent() > 0)) {
                    enableUpload = true;
                }
                if (kaiData.getSyncMode() == SyncMode.FILEEXP
                        && (((DtaCountData) response.getZeile(0)).count.getContent() > 0 || cntI.getContent() > 0)) {
                    enableExport = true;
                }
            }

            // Download/Import
            if (!enableUpload && !enableExport) {
                if (con.anfragen3("SYNC", "SHDN", request, response) == 0) {
                    // Download/Import erst freigeben, wenn der Zähler dafür 0 ist
                    if (kaiData.getSyncMode() == SyncMode.NETWORK
                            && ((DtaCountData) response.getZeile(0)).count.getContent() == 0) {
                        enableDownload = true;
                    }
                    // Import
                    if (kaiData.getSyncMode() == SyncMode.FILEIMP
                            && ((DtaCountData) response.getZeile(0)).count.getContent() == 0) {
                        enableImport = true;
                    }
                }
            }

            // Button zum Löschen des Mandanten nur in einem bestimmten Zustand freigeben
            if (kaiData.getSyncMode() == SyncMode.NETWORK) {
                enableDelMand = enableUpload || !enableDownload;
            } else {
                enableDelMand = enableExport || !enableImport;
            }

            // Button zum Löschen des Protokolls nur, wenn schon Protokollzeilen vorhanden sind
            enableDelProt = tvProtokoll.getText().length() != 0;

            // Both spinners are enabled only on this path, so the selection cannot change during a
            // sync.
            enableMandBuckr = true;
            enableBuckr = true;
        }

        // All flags are applied in this one place, so every path leaves the controls matching the
        // flags computed above.
        spiMand.setEnabled(enableMandBuckr);
        spiBuckr.setEnabled(enableBuckr);

        btnDownload.setEnabled(enableDownload);
        btnUpload.setEnabled(enableUpload);
        btnImport.setEnabled(enableImport);
        btnExport.setEnabled(enableExport);
        btnDeleteMand.setEnabled(enableDelMand);
        btnDeleteProt.setEnabled(enableDelProt);
    }

    /**
     * Receives SyncTask events for whichever instance is attached; onAnythingElse posts its dialog
     * to the main looper and then blocks its own thread, so it must be called from a thread other
     * than the main thread.
     */
    private class SyncTaskCallback implements KaiDroidAsyncTask.Callbacks<Object, KaiDroidAsyncTaskResult<DtaUser>> {
        @Override
        public void onAttach(final Bundle userArgs) {
            // The cache is cleared on every attach because the sync can change the data behind it;
            // initDialog(true) then locks the controls.
            kaiApp.getCacheManager().clear();
            initDialog(true);
            sepProgress.setVisibility(View.VISIBLE);
            pb.setVisibility(View.VISIBLE);
            tvProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressUpdate(final Object... values) {
            // Two payload shapes: one value is a protocol line, three values are label, current
            // and maximum, for example ("text", 40, 200) shows the bar at 40 of 200; any other
            // length is ignored, and positions 1 and 2 must be Integers for the casts.
            if (values.length == 1) {
                tvProtokoll.append(values[0].toString());
                tvProtokoll.append("\n");
                sv.fullScroll(View.FOCUS_DOWN);
            } else if (values.length == 3) {
                tvProgress.setText(values[0].toString());
                // The maximum is set before the progress, because ProgressBar clamps the progress
                // to the current maximum.
                pb.setMax((int) values[2]);
                pb.setProgress((int) values[1]);
            }
        }

        @Override
        public void onPostExecute(final KaiDroidAsyncTaskResult<DtaUser> result) {
            try {
                // Dialog neu initialisieren -> es könnten sich über Sync Daten geändert haben
                initDialog(false);
                result.getResult();
            } catch (final Throwable tr) {
                KaiDroidMethods.showMessage(SyncActivity.this, tr);
            } finally {
                sepProgress.setVisibility(View.GONE);
                pb.setVisibility(View.GONE);
                tvProgress.setVisibility(View.GONE);
            }
        }

        @Override
        public Boolean onAnythingElse(final Object... params) {
            // Nachfrage, ob die Zählliste des Ganges gelöscht werden soll; wartet auf die Antwort
            final Boolean[] answer = {null};
            // params[0] must be a DtaGang; a status content of 2 selects "fertiggestellt" for the
            // message, every other value "abgebrochen".
            final DtaGang dbGang = (DtaGang) params[0];
            final String status;
            if (dbGang.data.status.getContent() == 2) {
                status = "fertiggestellt";
            } else {
                status = "abgebrochen";
            }

            new Handler(Looper.getMainLooper()).post(() -> {
                // If the activity was destroyed before this runnable runs, no dialog is built; the
                // waiting loop below already ends through the destroyed flag.
                if (destroyed) {
                    return;
                }
                final AlertDialog.Builder builder1 = new AlertDialog.Builder(SyncActivity.this);
                builder1.setMessage(getResources().getString(R.string.msg_Gang_fertig_delete,
                        dbGang.pKey.abikey.abinummer.toString(), dbGang.pKey.gangnr.toString(), status));
                // Each handler sets the answer and notifies under the lock; cancelling with back
                // or a tap outside counts as no.
                builder1.setPositiveButton(getResources().getString(R.string.yes), (dialog1, which1) -> {
                    synchronized (alertDialogLock) {
                        answer[0] = true;
                        alertDialogLock.notify();
                    }
                });
                builder1.setNegativeButton(getResources().getString(R.string.no), (dialog1, which1) -> {
                    synchronized (alertDialogLock) {
                        answer[0] = false;
                        alertDialogLock.notify();
                    }
                });
                builder1.setOnCancelListener(dialog -> {
                    synchronized (alertDialogLock) {
                        answer[0] = false;
                        alertDialogLock.notify();
                    }
                });
                builder1.show();
            });

            // Blocks the calling thread until one of the three dialog handlers or onDestroy
            // notifies. An interrupt ends the wait with false. A notify from onDestroy leaves
            // answer unset, which yields false.
            synchronized (alertDialogLock) {
                try {
                    // The loop re-checks both conditions after each wake-up, so a spurious wake-up
                    // does not end the wait early.
                    while (answer[0] == null && !destroyed) {
                        alertDialogLock.wait();
                    }
                } catch (final InterruptedException ex) {
                    return false;
                }
            }
            // TRUE.equals maps an unset answer, left when the wait ended through destroyed, to
            // false.
            return Boolean.TRUE.equals(answer[0]);
        }
    }
}
