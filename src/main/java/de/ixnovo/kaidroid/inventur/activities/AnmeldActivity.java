/*
 * Login screen that collects Mandant, user and password and starts one of four flows: offline
 * login, network sync login, file import or file export. Each background task is a shared instance
 * with a matching inner callback class; onResume hands the callbacks to any running task and
 * onPause takes them back. initDialog locks the form while a task runs. Login callbacks open
 * GangSelectActivity or SyncActivity. A metadata fetch on first creation checks that the server's
 * charset matches the device default.
 */
package de.ixnovo.kaidroid.inventur.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Connections.B2HostnameVerifier;
import de.ixnovo.Connections.B2HostnameVerifierException;
import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.SyncMode;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventur.KaiDroidApplication;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.LocalServiceProvider;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.RemoteServiceProvider;
import de.ixnovo.kaidroid.inventur.Settings;
import de.ixnovo.kaidroid.inventur.tasks.LocalLoginTask;
import de.ixnovo.kaidroid.inventur.tasks.RemoteLoginTask;
import de.ixnovo.kaidroid.inventur.tasks.SyncTask;
import de.ixnovo.kaidroid.scanner.ScannerFactory;
import de.ixnovo.kaidroid.tasks.GetMetadatenTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AnmeldActivity extends AppCompatActivity {

    /**
     * Static, so it survives activity recreation within the same process; the metadata fetch in
     * onCreate therefore runs at most once per process, not on every rotation or relaunch of this
     * screen.
     */
    private static boolean callMetaDatenOnCreate = true;
    private KaiDroidApplication kaiApp;
    private KaiDroidSessionData kaiData;

    private EditText edtMandant;
    private EditText edtUserId;
    private EditText edtPassword;
    private Button btnSync;
    private Button btnImport;
    private Button btnExport;
    private Button btnLogin;

    private LinearLayout llProgress;
    private TextView tvProgress;

    /**
     * Cleared by initDialog(true) so back presses are swallowed while a task runs; restored by
     * initDialog(false).
     */
    private boolean isBackButtonEnabled=true;
    /**
     * Read in onPrepareOptionsMenu; initDialog sets it and calls invalidateOptionsMenu so the menu
     * is rebuilt with the new state.
     */
    private boolean isItemEinstellungenEnabled;

    /**
     * Request code for the import file chooser; the settings screen uses the literal 1, so the two
     * results are told apart in onActivityResult.
     */
    private static final int REQUEST_IMPORT = 10;

    /**
     * Created once per activity instance in onCreate and reused both for starting tasks and for
     * reattaching them in onResume.
     */
    private GetMetaDatenTaskCallback getMetaDatenTaskCallback;
    private LocalLoginTaskCallback localLoginTaskCallback;
    private RemoteLoginTaskCallback remoteLoginTaskCallback;
    private SyncTaskCallback syncTaskCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set on every create, before any task below is started.
        B2Parameter.getInstance().setProperty("NO_VERSION_CHECK", "true");

        setContentView(R.layout.activity_anmeld);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        kaiApp = (KaiDroidApplication) getApplication();
        kaiData = KaiDroidSessionData.getInstance();

        llProgress = findViewById(R.id.llProgress);
        tvProgress = llProgress.findViewById(R.id.tvProgress);

        edtMandant = findViewById(R.id.edtMandant);
        edtUserId = findViewById(R.id.edtUser);
        edtPassword = findViewById(R.id.edtPassword);

        btnSync = findViewById(R.id.btnSync);
        btnImport = findViewById(R.id.btnImport);
        btnExport = findViewById(R.id.btnExport);
        btnLogin = findViewById(R.id.btnLogin);

        llProgress.setVisibility(View.GONE);

        // Only Mandant and user are prefilled from Settings; the password field always starts
        // empty.
        edtMandant.setText(Settings.getInstance().getMandant());
        edtUserId.setText(Settings.getInstance().getUser());

        isItemEinstellungenEnabled = true;

        getMetaDatenTaskCallback = new GetMetaDatenTaskCallback();
        localLoginTaskCallback = new LocalLoginTaskCallback();
        remoteLoginTaskCallback = new RemoteLoginTaskCallback();
        syncTaskCallback = new SyncTaskCallback();

        // The flag is cleared before the configuration check, so if the app is not configured at
        // first launch the fetch is skipped for the rest of the process; after that, only a
        // settings result of 1 starts it.
        if(callMetaDatenOnCreate) {
            callMetaDatenOnCreate = false;

            if(Settings.getInstance().isConfigured()){
                // The metadata fetch is given only the local service provider.
                GetMetadatenTask.getInstance().start(getMetaDatenTaskCallback, new ServiceProvider[]{LocalServiceProvider.getInstance()});
            }
        }

        // A new scanner is created on every create and again after settings change.
        kaiApp.setScanner(ScannerFactory.createScanner(this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The tasks outlive this activity, so a recreated instance passes its fresh callbacks to
        // whichever tasks are still running; the form is then locked if any of the four is
        // running.
        GetMetadatenTask.getInstance().attachIfRunning(getMetaDatenTaskCallback);
        RemoteLoginTask.getInstance().attachIfRunning(remoteLoginTaskCallback);
        LocalLoginTask.getInstance().attachIfRunning(localLoginTaskCallback);
        SyncTask.getInstance().attachIfRunning(syncTaskCallback);

        initDialog(GetMetadatenTask.getInstance().isRunning()
                || RemoteLoginTask.getInstance().isRunning()
                || LocalLoginTask.getInstance().isRunning()
                || SyncTask.getInstance().isRunning());
    }

    @Override
    protected void onPause() {
        // Releases this activity's callbacks from all four tasks; onResume attaches them again.
        GetMetadatenTask.getInstance().detach();
        RemoteLoginTask.getInstance().detach();
        LocalLoginTask.getInstance().detach();
        SyncTask.getInstance().detach();

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while initDialog has the screen in its in-progress state.
        if(isBackButtonEnabled)
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_anmeld, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Disables the settings item while a task runs, so settings cannot change mid-task.
        menu.findItem(R.id.einstellungen).setEnabled(isItemEinstellungenEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.einstellungen) {
            Intent pref = new Intent(this, SettingsActivity.class);
            // Request code 1 is matched in onActivityResult, where only a result code of 1
            // triggers the reset.
            startActivityForResult(pref, 1);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a settings change the remote connection and the remote provider are reset before
        // anything can use them, the scanner is rebuilt, and metadata is fetched again if the new
        // settings are complete.
        if(requestCode==1 && resultCode==1){
            kaiApp.resetRemoteCon();
            RemoteServiceProvider.resetInstance();
            kaiApp.setScanner(ScannerFactory.createScanner(this));
            if(Settings.getInstance().isConfigured()){
                GetMetadatenTask.getInstance().start(getMetaDatenTaskCallback, new ServiceProvider[]{LocalServiceProvider.getInstance()});
            }
            // Clears any focus left on the form after returning from settings.
            View view = this.getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }
        } else if(requestCode==REQUEST_IMPORT && resultCode==RESULT_OK){
            // Import is handled by the remote login task, but with the chosen file's Uri from data
            // in place of a RemoteServiceProvider; the FILEIMP mode must be set before the task
            // starts.
            kaiData.setSyncMode(SyncMode.FILEIMP);
            try {
                // Import nur offline - mit remote login weil syncmode == FILEIMP
                RemoteLoginTask.getInstance().startAndAttach(remoteLoginTaskCallback, data.getData(),
                        edtMandant.getText().toString(),
                        edtUserId.getText().toString(),
                        B2Utils.encryptAES(edtPassword.getText().toString()));
            } catch (Exception e) {
                KaiDroidMethods.showMessage(this, e);
            } finally {
                // The password is cleared whether or not starting the task threw.
                edtPassword.setText(null);
            }
        }
    }

    /*
        Login Offline
     */
    public void onClickBtnLogin(View view) {
        try {
            // A null sync mode marks a plain offline login; LocalLoginTaskCallback then opens
            // GangSelectActivity because the mode is not FILEEXP.
            kaiData.setSyncMode(null);
            LocalLoginTask.getInstance().startAndAttach(localLoginTaskCallback, kaiApp,
                    edtMandant.getText().toString(),
                    edtUserId.getText().toString(),
                    B2Utils.encryptAES(edtPassword.getText().toString()));
        } catch (Exception e) {
            KaiDroidMethods.showMessage(this, e);
        } finally {
            edtPassword.setText(null);
        }
    }

    /*
        Login Synchronisieren
     */
    public void onClickBtnSync(View view) {
        // The password is not cleared here: on failure the certificate retry in
        // RemoteLoginTaskCallback reads it from the field again, and on success that callback
        // clears it.
        kaiData.setSyncMode(SyncMode.NETWORK);
        try {
            RemoteLoginTask.getInstance().startAndAttach(remoteLoginTaskCallback, RemoteServiceProvider.getInstance(),
                    edtMandant.getText().toString(),
                    edtUserId.getText().toString(),
                    B2Utils.encryptAES(edtPassword.getText().toString()));
        } catch (Exception e) {
            KaiDroidMethods.showMessage(this, e);
        }
    }

    public void onClickBtnImport(View view){
        Intent intent = new Intent();
        // Asks the system for a zip file; the choice comes back in onActivityResult under
        // REQUEST_IMPORT.
        intent.setType("application/zip");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Import-Datei auswählen"), REQUEST_IMPORT);
    }

    public void onClickBtnExport(View view){
        // Export runs through the local login task; with FILEEXP set, its callback opens
        // SyncActivity instead of GangSelectActivity.
        kaiData.setSyncMode(SyncMode.FILEEXP);
        try {
            LocalLoginTask.getInstance().startAndAttach(localLoginTaskCallback, kaiApp,
                    edtMandant.getText().toString(),
                    edtUserId.getText().toString(),
                    B2Utils.encryptAES(edtPassword.getText().toString()));
        } catch (Exception e) {
            KaiDroidMethods.showMessage(this, e);
        } finally {
            edtPassword.setText(null);
        }
    }

    /**
     * Inputs and buttons need both no running task and a complete configuration, while back and
     * the settings item depend only on inProgress. Example: inProgress false and not configured
     * leaves every field and button disabled but keeps the settings item usable, so the user can
     * configure first.
     */
    private void initDialog(boolean inProgress){
        boolean isConfigured = Settings.getInstance().isConfigured();
        boolean isFileSyncEnabled = Settings.getInstance().isFileSyncEnabled();
        isItemEinstellungenEnabled = !inProgress;
        isBackButtonEnabled = !inProgress;
        edtMandant.setEnabled(!inProgress && isConfigured);
        edtUserId.setEnabled(!inProgress && isConfigured);
        edtPassword.setEnabled(!inProgress && isConfigured);

        btnSync.setEnabled(!inProgress && isConfigured);
        btnImport.setEnabled(!inProgress && isConfigured);
        btnExport.setEnabled(!inProgress && isConfigured);
        btnLogin.setEnabled(!inProgress && isConfigured);

        // entweder Netzwerk-Sync oder Datei-Import/-Export anzeigen
        btnSync.setVisibility(isFileSyncEnabled ? View.INVISIBLE : View.VISIBLE);
        btnImport.setVisibility(isFileSyncEnabled ? View.VISIBLE : View.INVISIBLE);
        btnExport.setVisibility(isFileSyncEnabled ? View.VISIBLE : View.INVISIBLE);

        // Makes onPrepareOptionsMenu run again so the settings item picks up
        // isItemEinstellungenEnabled.
        invalidateOptionsMenu();
    }


/******** KLASSEN **********************************************************************************/

    /*
        GetMetaDaten Task / Callback
     */
    private class GetMetaDatenTaskCallback implements KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<InstanceInfo>> {
        /**
         * Locks the form and shows the progress overlay; bringToFront draws it above the form.
         */
        public void onAttach(Bundle bundle) {
            initDialog(true);
            llProgress.setVisibility(View.VISIBLE);
            llProgress.bringToFront();
            tvProgress.setText(getResources().getText(R.string.msg_GetMetadatenThread_Waiting));
        }

        /**
         * The form is unlocked first, so it is usable again even when a charset check below ends
         * in an error message.
         */
        public void onPostExecute (KaiDroidAsyncTaskResult<InstanceInfo> result) {
            try {
                initDialog(false);
                llProgress.setVisibility(View.GONE);

                InstanceInfo instanceInfo = result.getResult();

                Charset charset;
                // getCharset returns null for a name it cannot map, which becomes an error message
                // here.
                charset = B2Utils.getCharset(instanceInfo.getCharSetName());
                if (charset == null)
                    throw new RuntimeException("Server-Zeichensatz "+instanceInfo.getCharSetName() + " wird nicht unterstützt.");
                // A failure to switch the client charset is only logged; the comparison below
                // still runs and reports any mismatch.
                try {
                    B2Utils.setCharset(charset);
                    Settings.getInstance().setServerCharsetName(charset.name());
                } catch (Exception e) {
                    B2Protocol.getInstance().severe("Client-Zeichensatz konnte nicht geändert werden: "+e.getMessage());
                }

                //noinspection ConstantConditions
                if(!Charset.defaultCharset().displayName().equals(charset.displayName())) {
                    throw new RuntimeException("Zeichensätze von Client ("+ Charset.defaultCharset().displayName()
                            +") und Server (" + charset.displayName() + ") sind unterschiedlich.");
                }
            } catch (Throwable th) {
                KaiDroidMethods.showMessage(AnmeldActivity.this, th);
            }
        }
    }

    /*
        LocalLogin Task / Callback
     */
    private class LocalLoginTaskCallback implements KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<User>> {
        /**
         * Same locking and overlay as the metadata callback, with the login waiting text.
         */
        public void onAttach(Bundle bundle) {
            initDialog(true);
            llProgress.setVisibility(View.VISIBLE);
            llProgress.bringToFront();
            tvProgress.setText(getResources().getText(R.string.msg_AnmeldeTask_Waiting));
        }

        public void onPostExecute (KaiDroidAsyncTaskResult<User> result){
            try {
                // A null user is treated as a failed login and shown as an error.
                User user = result.getResult();
                if(user==null) throw new Exception("User falsch???");

                // Export passes the task state bundle on to SyncActivity; every other local login
                // shows the last-login toast and opens GangSelectActivity.
                if(kaiData.getSyncMode() == SyncMode.FILEEXP) {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), SyncActivity.class);
                    intent.putExtras(result.getTaskState());
                    startActivity(intent);
                } else {
                    String msg = null;
                    if (user.getLastlogindate() != null) {
                        Date lastLogin = new Date(user.getLastlogindate().getTime());
                        // The quoted um is literal text between the date and the time.
                        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy 'um' HH:mm:ss");
                        // getLastloginok picks whether the last attempt is reported as ended
                        // normally or as failed.
                        msg = "Letzte Anmeldung am " + formatter.format(lastLogin) + (user.getLastloginok() ? "." : " fehlgeschlagen.");
                    }
                    Toast toast = Toast.makeText(kaiApp.getApplicationContext(), msg, Toast.LENGTH_LONG);
                    toast.show();

                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), GangSelectActivity.class);
                    startActivity(intent);
                }
            } catch (Throwable th) {
                KaiDroidMethods.showMessage(AnmeldActivity.this, th);
            } finally {
                // In every outcome the unlock is posted with a 500 ms delay, so the overlay stays
                // up that long after an error or after the next activity was started.
                new Handler().postDelayed(() -> {
                    initDialog(false);
                    llProgress.setVisibility(View.GONE);
                }, 500);
            }
        }
    }

    /*
        RemoteLogin Task / Callback
     */
    private class RemoteLoginTaskCallback implements KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<User>> {
        public void onAttach(Bundle bundle) {
            initDialog(true);
            llProgress.setVisibility(View.VISIBLE);
            llProgress.bringToFront();
            // Uses the same waiting text as the sync callback.
            tvProgress.setText(getResources().getText(R.string.msg_SyncAnmeldTask_Waiting));
        }

        public void onPostExecute (KaiDroidAsyncTaskResult<User> result){
            try {
                User user = result.getResult();
                // A null user is treated as a failed login and shown as an error.
                if(user==null) throw new Exception("User falsch???");

                // The session wraps the returned user; its user id and profile are then set on the
                // application's remote connection before the session itself is stored.
                UserSession kaiUserSession = new UserSession(user);

                // Benutzer und Profil an der Remote-Verbindung setzen
                kaiApp.getRemoteCon().setUser( kaiUserSession.getUser().getUserid(), kaiUserSession.getProfile(2) );

                kaiApp.setUser(kaiUserSession);

                // Mandant and user are saved only after a successful remote login, and onCreate
                // prefills them next time; offline login does not save them.
                Settings.getInstance().setMandant(edtMandant.getText().toString());
                Settings.getInstance().setUser(edtUserId.getText().toString());

                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), SyncActivity.class);
                // The task state bundle is forwarded so SyncActivity receives the login task's
                // state.
                intent.putExtras(result.getTaskState());
                startActivity(intent);
                edtPassword.setText(null);
            } catch (Throwable th) {
                // The error is sorted by what B2Utils.getCause returns, not by the thrown object
                // itself.
                Throwable cause = B2Utils.getCause(th);
                if (cause instanceof B2HostnameVerifierException) {
                    // On a hostname verification failure the user decides: Yes adds the
                    // certificate subject to the accepted list and restarts the remote login after
                    // 500 ms with the current field values, including the password still in its
                    // field.
                    final B2HostnameVerifierException hex = (B2HostnameVerifierException) cause;
                    AlertDialog.Builder dialog = new AlertDialog.Builder(AnmeldActivity.this);
                    dialog.setMessage(hex.getMessage().trim() + "\n\nZertifikat trotzdem aktzeptieren?");
                    dialog.setPositiveButton(getResources().getString(R.string.yes), (dialog1, which) -> {
                        B2HostnameVerifier.addAcceptedSubject(hex.getSubjectDN());
                        Handler handler = new Handler();
                        handler.postDelayed(() -> RemoteLoginTask.getInstance().startAndAttach(
                                remoteLoginTaskCallback,
                                RemoteServiceProvider.getInstance(),
                                edtMandant.getText().toString(),
                                edtUserId.getText().toString(),
                                B2Utils.encryptAES(edtPassword.getText().toString())), 500);
                    });
                    dialog.setNegativeButton(getResources().getString(R.string.no), (dialog12, which) -> {
                        // No only logs the cause; no retry is made.
                        B2Protocol.getInstance().error(cause);
                    });
                    dialog.show();
                } else if (cause instanceof ConnectException) {
                    // A refused connection is reported with the configured connection string so
                    // the user can check the settings.
                    KaiDroidMethods.showMessage(AnmeldActivity.this, "", "Verbindung zum Kai-Server "+Settings.getInstance().getRemoteConnectionString()+" fehlgeschlagen.", true, 0);
                } else if (cause instanceof FileNotFoundException) {
                    // A missing file is reported as an invalid context path from the settings.
                    KaiDroidMethods.showMessage(AnmeldActivity.this, "", "Kontext-Pfad "+Settings.getInstance().getContextPath()+" ungültig.", true, 0);
                } else {
                    KaiDroidMethods.showMessage(AnmeldActivity.this, "", cause.getMessage(), true, 0);
                }
            } finally {
                // Same delayed unlock as the local callback; a retry started from the certificate
                // dialog locks the form again when its task attaches.
                new Handler().postDelayed(() -> {
                    initDialog(false);
                    llProgress.setVisibility(View.GONE);
                }, 500);
            }
        }
    }

    /*
        Sync Done Task / Callback
     */
    private class SyncTaskCallback implements KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<Void>> {
        /**
         * This activity never starts the sync task; this callback is only attached in onResume,
         * and it shows the overlay while that task runs.
         */
        public void onAttach(Bundle bundle) {
            initDialog(true);
            llProgress.setVisibility(View.VISIBLE);
            llProgress.bringToFront();
            tvProgress.setText(getResources().getText(R.string.msg_SyncAnmeldTask_Waiting));
        }

        /**
         * The result is not inspected; the form is simply unlocked 500 ms after the task finishes.
         */
        public void onPostExecute (KaiDroidAsyncTaskResult<Void> result){
            new Handler().postDelayed(() -> {
                initDialog(false);
                llProgress.setVisibility(View.GONE);
            }, 500);
        }
    }
}
