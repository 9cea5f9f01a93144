/*
 * Shows and edits the app's connection, device and scanner settings, kept in the
 * "KaiDroidInventur" shared preferences. On first creation the widgets are filled from those
 * preferences; after recreation they are filled from the instance bundle instead, using the same
 * keys, so unsaved edits survive. hasChanges compares every widget with the stored value, and both
 * the save button and the back key use it to decide whether saveSettings must run. saveSettings
 * checks the passwords, commits the preferences, stores the scanner type through ScannerFactory,
 * sets the result and may reinitialise the trust store. initDialog derives which fields are
 * enabled, so it must be rerun after any change to the SSL or proxy checkbox or the trust store
 * label.
 */
package de.ixnovo.kaidroid.inventur.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.Settings;
import de.ixnovo.kaidroid.scanner.BluetoothScanner;
import de.ixnovo.kaidroid.scanner.ScannerFactory;
import de.ixnovo.kaidroid.scanner.ScannerType;

import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends AppCompatActivity {
    private TextView tvRevision, tvDeviceId;
    private EditText edtRessourceId, edtServerAddress, edtServerPort, edtContextPath, edtTrustStorePwd, edtTrustStorePwd2,
                     edtProxyAddress, edtProxyPort;
    private TextView lblTrustStore;
    private ImageButton btnCertChooser;
    private CheckBox chkSSLEnabled, chkProxyEnabled, chkFileSyncEnabled;
    private RadioGroup rdgScanner;
    private RadioButton rdbNone, rdbInternal, rdbBluetooth, rdbCamera;

    /**
     * Maps radio button view IDs to scanner types, filled in onCreate and read by hasChanges and
     * saveSettings to turn the checked button into a ScannerType; an ID not in the map, such as -1
     * when nothing is checked, yields null.
     */
    private Map<Integer, ScannerType> scannerTypesMap;

    /**
     * Public request code for callers that start this activity; SETTINGS_CHANGED is the result
     * code set by saveSettings, so both are 1 but play different roles.
     */
    public final static int SETTINGS_ACTIVITY = 1;
    public final static int SETTINGS_CHANGED = 1;

    /**
     * Request code for the certificate picker, matched again in onActivityResult.
     */
    private final static int REQUEST_CERTIFICATE = 2;

    /**
     * The chosen trust store document, held only here and not in a widget; null means none. It is
     * turned into text by getTrustStoreUriAsString for saving and comparing, and by
     * getTrustStoreUriAsLabel for display.
     */
    private Uri trustStoreUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // get reference to the views
        tvRevision = (TextView) findViewById(R.id.tvRevision);
        tvDeviceId = (TextView) findViewById(R.id.tvDeviceId);
        edtRessourceId = (EditText) findViewById(R.id.edtRessourceId);
        edtServerAddress = (EditText) findViewById(R.id.edtServerAddress);
        edtServerPort = (EditText) findViewById(R.id.edtServerPort);
        edtContextPath = (EditText) findViewById(R.id.edtContextPath);
        chkSSLEnabled = (CheckBox) findViewById(R.id.chkSSLEnabled);
        lblTrustStore = (TextView) findViewById(R.id.lblTrustStore);
        btnCertChooser = (ImageButton) findViewById(R.id.btnCertChooser);
        edtTrustStorePwd = (EditText) findViewById(R.id.edtTrustStorePwd);
        edtTrustStorePwd2 = (EditText) findViewById(R.id.edtTrustStorePwd2);
        chkProxyEnabled = (CheckBox) findViewById(R.id.chkProxyEnabled);
        edtProxyAddress = (EditText) findViewById(R.id.edtProxyAddress);
        edtProxyPort = (EditText) findViewById(R.id.edtProxyPort);
        rdgScanner = (RadioGroup) findViewById(R.id.rgScanner);
        rdbNone = (RadioButton) findViewById(R.id.rdbNone);
        rdbInternal = (RadioButton) findViewById(R.id.rdbInternal);
        rdbBluetooth = (RadioButton) findViewById(R.id.rdbBluetooth);
        rdbCamera = (RadioButton) findViewById(R.id.rdbCamera);
        chkFileSyncEnabled = (CheckBox) findViewById(R.id.chkFileSyncEnabled);

        // display versions
        tvRevision.setText(KaiDroidMethods.getVersion());

        // settings not initiated yet?
        if(savedInstanceState == null) {
            SharedPreferences prefs = getSharedPreferences("KaiDroidInventur", MODE_PRIVATE);
            edtRessourceId.setText(prefs.getString("ResourceID", ""));
            chkSSLEnabled.setChecked(prefs.getBoolean("client.ssl.enabled", true));
            edtServerAddress.setText(prefs.getString("server.address", ""));
            // The port default depends on the checkbox set just above, so with nothing stored and
            // SSL defaulting to true the field shows 8443; the checkbox must be set first.
            edtServerPort.setText(prefs.getInt("server.port", chkSSLEnabled.isChecked() ? 8443 : 8080)+"");
            edtContextPath.setText(prefs.getString("server.servlet.contextPath", ""));
            String strTrustStoreUri = prefs.getString("client.ssl.trust-store", "");
            if (!strTrustStoreUri.isEmpty()) {
                try {
                    // If parsing throws, a toast shows the message or a fallback text, and the URI
                    // is cleared.
                    trustStoreUri = Uri.parse(strTrustStoreUri);
                } catch (Exception e) {
                    Toast.makeText(this, (e.getMessage() != null) ? e.getMessage() : "Ungültiger Pfad", Toast.LENGTH_LONG).show();
                    trustStoreUri = null;
                }
            } else {
                trustStoreUri = null;
            }
            lblTrustStore.setText(getTrustStoreUriAsLabel());
            edtTrustStorePwd.setText(prefs.getString("client.ssl.trust-store-password", ""));
            // The confirmation field copies the loaded password so the equality check in
            // saveSettings passes without retyping.
            edtTrustStorePwd2.setText(edtTrustStorePwd.getText());
            chkProxyEnabled.setChecked(prefs.getBoolean("proxy.enabled", false));
            edtProxyAddress.setText(prefs.getString("proxy.address", ""));
            edtProxyPort.setText(prefs.getInt("proxy.port", 0)+"");
            chkFileSyncEnabled.setChecked(prefs.getBoolean("client.filesync.enabled", false));
        } else {
            // Restores the keys written by onSaveInstanceState; a missing key would give null for
            // strings, 0 for ints and false for booleans.
            edtRessourceId.setText(savedInstanceState.getString("ResourceID"));
            edtServerAddress.setText(savedInstanceState.getString("server.address"));
            edtServerPort.setText(savedInstanceState.getInt("server.port")+"");
            edtContextPath.setText(savedInstanceState.getString("server.servlet.contextPath"));
            chkSSLEnabled.setChecked(savedInstanceState.getBoolean("client.ssl.enabled"));
            String strTrustStoreUri = savedInstanceState.getString("client.ssl.trust-store");
            if (strTrustStoreUri != null && !strTrustStoreUri.isEmpty()) {
                try {
                    trustStoreUri = Uri.parse(strTrustStoreUri);
                } catch (Exception e) {
                    Toast.makeText(this, (e.getMessage() != null) ? e.getMessage() : "Ungültiger Pfad", Toast.LENGTH_LONG).show();
                    trustStoreUri = null;
                }
            } else {
                trustStoreUri = null;
            }
            lblTrustStore.setText(getTrustStoreUriAsLabel());
            edtTrustStorePwd.setText(savedInstanceState.getString("client.ssl.trust-store-password"));
            // The confirmation field is restored on its own, so a half-typed mismatch is kept
            // across recreation.
            edtTrustStorePwd2.setText(savedInstanceState.getString("client.ssl.trust-store-password2"));
            chkProxyEnabled.setChecked(savedInstanceState.getBoolean("proxy.enabled"));
            edtProxyAddress.setText(savedInstanceState.getString("proxy.address"));
            edtProxyPort.setText(savedInstanceState.getInt("proxy.port")+"");
            chkFileSyncEnabled.setChecked(savedInstanceState.getBoolean("client.filesync.enabled"));
        }
        // The device ID comes from the Settings singleton on both paths and is display only.
        tvDeviceId.setText(Settings.getInstance().getAndroidid());

        // disable invalid scanners
        rdbInternal.setEnabled(ScannerFactory.isSupported(this, ScannerType.INTERNAL));
        rdbBluetooth.setEnabled(ScannerFactory.isSupported(this, ScannerType.BLUETOOTH));
        rdbCamera.setEnabled(ScannerFactory.isSupported(this, ScannerType.CAMERA));

        // define radio buttons scanner types mapping
        scannerTypesMap = new HashMap<>();
        scannerTypesMap.put(rdbNone.getId(), ScannerType.NONE);
        scannerTypesMap.put(rdbInternal.getId(), ScannerType.INTERNAL);
        scannerTypesMap.put(rdbBluetooth.getId(), ScannerType.BLUETOOTH);
        scannerTypesMap.put(rdbCamera.getId(), ScannerType.CAMERA);

        // select configured scanner
        ScannerType configuredScannerType = ScannerFactory.getConfiguredScannerType(this);
        // Checks the button whose mapped type equals the configured type; if none matches, no
        // button is checked here.
        for(Map.Entry<Integer, ScannerType> entry : scannerTypesMap.entrySet()) {
            if(entry.getValue().equals(configuredScannerType)) {
                rdgScanner.check(entry.getKey());
                break;
            }
        }

        // initialize dialog components
        initDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("ResourceID", edtRessourceId.getText().toString());
        outState.putString("server.address", edtServerAddress.getText().toString());
        // Text that does not parse as an integer, such as an empty field, is saved as 0 and
        // restored as "0".
        try {
            outState.putInt("server.port", Integer.valueOf(edtServerPort.getText().toString()));
        } catch (NumberFormatException nfe) {
            outState.putInt("server.port", 0);
        }
        outState.putString("server.servlet.contextPath", edtContextPath.getText().toString());
        outState.putBoolean("client.ssl.enabled", chkSSLEnabled.isChecked());
        // An empty string stands for no trust store, which onCreate turns back into a null URI.
        outState.putString("client.ssl.trust-store", getTrustStoreUriAsString());
        outState.putString("client.ssl.trust-store-password", edtTrustStorePwd.getText().toString());
        outState.putString("client.ssl.trust-store-password2", edtTrustStorePwd2.getText().toString());
        outState.putBoolean("proxy.enabled", chkProxyEnabled.isChecked());
        outState.putString("proxy.address", edtProxyAddress.getText().toString());
        try {
            outState.putInt("proxy.port", Integer.valueOf(edtProxyPort.getText().toString()));
        } catch (NumberFormatException nfe) {
            outState.putInt("proxy.port", 0);
        }
        outState.putBoolean("client.filesync.enabled", chkFileSyncEnabled.isChecked());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // check for request code
        switch(requestCode) {
            case REQUEST_CERTIFICATE: // load certificate
                // A cancelled picker or missing data leaves the previous URI and label untouched.
                if(resultCode == RESULT_OK && data != null) {
                    try {
                        trustStoreUri = data.getData();
                        // A persistable read grant keeps access to the chosen document after
                        // restarts, so the stored URI string can be opened later; if this throws,
                        // the URI is cleared and a toast is shown.
                        getContentResolver().takePersistableUriPermission(trustStoreUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception e) {
                        Toast.makeText(this, (e.getMessage() != null) ? e.getMessage() : "Ungültiger Pfad", Toast.LENGTH_LONG).show();
                        trustStoreUri = null;
                    }
                    // The label is updated before initDialog because the password fields are
                    // enabled only when the label is non-empty.
                    lblTrustStore.setText((trustStoreUri != null) ? trustStoreUri.getLastPathSegment() : null);
                    initDialog();
                }
                break;
        }
    }

    public void onClickChkSSLEnabled(View view) {
        // Only the other default is swapped, so a custom port is kept: checking SSL turns "8080"
        // into "8443", but "9000" stays.
        if(chkSSLEnabled.isChecked() && edtServerPort.getText().toString().equals("8080")) {
            edtServerPort.setText("8443");
        } else if (!chkSSLEnabled.isChecked() && edtServerPort.getText().toString().equals("8443")) {
            edtServerPort.setText("8080");
        }
        // Turning SSL off drops the trust store and both passwords, so turning it back on requires
        // choosing the certificate again.
        if(!chkSSLEnabled.isChecked()) {
            trustStoreUri = null;
            lblTrustStore.setText(null);
            edtTrustStorePwd.setText(null);
            edtTrustStorePwd2.setText(null);
        }
        initDialog();
    }

    /**
     * Opens the document picker limited to the PKCS#12 MIME type; the result arrives in
     * onActivityResult under REQUEST_CERTIFICATE.
     */
    public void onClickBtnCertChooser(View view) {
        Intent intent = new Intent();
        intent.setType("application/x-pkcs12");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        startActivityForResult(Intent.createChooser(intent, "Zertifikat auswählen"), REQUEST_CERTIFICATE);
    }

    public void onClickChkProxyEnabled(View view) {
        initDialog();
    }

    public void onClickBtnSave(View view) {
        // With no changes the activity finishes without setting a result; if saveSettings fails
        // because of a password mismatch or a failed trust store init, it stays open.
        if(hasChanges()) {
            if(!saveSettings()) {
                return;
            }
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // A prompt appears only with pending changes: "yes" saves and leaves only on success,
        // otherwise the dialog closes and the activity stays open; "no" leaves and discards the
        // edits.
        if(hasChanges()) {
            AlertDialog.Builder windowBuilder = new AlertDialog.Builder(this);
            windowBuilder.setMessage(getResources().getString(R.string.msg_settings_save));

            windowBuilder.setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> {
                if(!saveSettings()) {
                    return;
                }
                super.onBackPressed();
            });
            windowBuilder.setNegativeButton(getResources().getString(R.string.no), (dialoc,which) -> {
                super.onBackPressed();
            });
            windowBuilder.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Uses the same keys and defaults as onCreate and returns true at the first difference; text
     * is compared trimmed, so "ab " equals a stored "ab".
     */
    private boolean hasChanges() {
        SharedPreferences prefs = getSharedPreferences("KaiDroidInventur", MODE_PRIVATE);
        // ResourceID
        if (!edtRessourceId.getText().toString().trim().equals(prefs.getString("ResourceID", ""))) {
            return true;
        }
        // server.address
        if (!edtServerAddress.getText().toString().trim().equals(prefs.getString("server.address", ""))) {
            return true;
        }
        // server.port
        if (!edtServerPort.getText().toString().trim().equals(prefs.getInt("server.port", chkSSLEnabled.isChecked() ? 8443 : 8080)+"")) {
            return true;
        }
        // server.servlet.contextPath
        if (!edtContextPath.getText().toString().trim().equals(prefs.getString("server.servlet.contextPath", ""))) {
            return true;
        }
        // client.ssl.enabled
        if (chkSSLEnabled.isChecked() != prefs.getBoolean("client.ssl.enabled", true)) {
            return true;
        }
        // client.ssl.trust-store
        if (!getTrustStoreUriAsString().equals(prefs.getString("client.ssl.trust-store", ""))) {
            return true;
        }
        // client.ssl.trust-store-password
        if (!edtTrustStorePwd.getText().toString().trim().equals(prefs.getString("client.ssl.trust-store-password", ""))) {
            return true;
        }
        // proxy.enabled
        if (chkProxyEnabled.isChecked() != prefs.getBoolean("proxy.enabled", false)) {
            return true;
        }
        // proxy.address
        if (!edtProxyAddress.getText().toString().trim().equals(prefs.getString("proxy.address", ""))) {
            return true;
        }
        // proxy.port
        if (!edtProxyPort.getText().toString().equals(prefs.getInt("proxy.port", 0)+"")) {
            return true;
        }
        // client.filesync.enabled
        if(chkFileSyncEnabled.isChecked() != prefs.getBoolean("client.filesync.enabled", false)) {
            return true;
        }
        // ScannerType
        ScannerType configuredScannerType = ScannerFactory.getConfiguredScannerType(this);
        // No checked button gives -1 and therefore null, which differs from any non-null
        // configured type.
        ScannerType selectedScannerType = scannerTypesMap.get(rdgScanner.getCheckedRadioButtonId());
        if(configuredScannerType != selectedScannerType) {
            return true;
        }
        return false;
    }

    /**
     * Returns false without writing anything when SSL is on and the two passwords differ;
     * otherwise it writes everything and returns the trust store init result, or true if that init
     * is not needed.
     */
    private boolean saveSettings() {
        // check password
        if (chkSSLEnabled.isChecked() && !edtTrustStorePwd.getText().toString().equals(edtTrustStorePwd2.getText().toString())) {
            Toast.makeText(this, R.string.msg_TrustStorePwds_Different, Toast.LENGTH_SHORT).show();
            return false;
        }

        // prepare password to store
        String password = edtTrustStorePwd.getText().toString().trim();
        if (password.isEmpty()) {
            password = null;
        }

        // open preferences
        SharedPreferences prefs = getSharedPreferences("KaiDroidInventur", MODE_PRIVATE);

        // check for trust store changes
        boolean changedTrustStore = true;
        if (prefs.getBoolean("client.ssl.enabled", false) == chkSSLEnabled.isChecked() &&
                prefs.getString("client.ssl.trust-store", "").equals(getTrustStoreUriAsString()) &&
                prefs.getString("client.ssl.trust-store-password", "").equals(edtTrustStorePwd.getText().toString().trim())) {
            changedTrustStore = false;
        }

        // open editor
        SharedPreferences.Editor editor = prefs.edit();

        // ResourceID
        editor.putString("ResourceID", edtRessourceId.getText().toString().trim().toUpperCase());

        // server.address
        editor.putString("server.address", edtServerAddress.getText().toString().trim());

        // server.port
        try {
            // The text is parsed untrimmed; text that does not parse, such as an empty field, is
            // saved as 0.
            editor.putInt("server.port", Integer.valueOf(edtServerPort.getText().toString()));
        } catch (NumberFormatException nfe) {
            editor.putInt("server.port", 0);
        }

        // server.servlet.contextPath
        editor.putString("server.servlet.contextPath", edtContextPath.getText().toString().trim());

        // client.ssl.enabled
        editor.putBoolean("client.ssl.enabled", chkSSLEnabled.isChecked());

        // client.ssl.trust-store
        editor.putString("client.ssl.trust-store", getTrustStoreUriAsString());

        // client.ssl.trust-store-password
        editor.putString("client.ssl.trust-store-password", password);

        // proxy.enabled
        editor.putBoolean("proxy.enabled", chkProxyEnabled.isChecked());

        // proxy.address
        editor.putString("proxy.address", edtProxyAddress.getText().toString().trim());

        // proxy.port
        try {
            editor.putInt("proxy.port", Integer.valueOf(edtProxyPort.getText().toString()));
        } catch (NumberFormatException nfe) {
            editor.putInt("proxy.port", 0);
        }

        // client.filesync.enabled
        editor.putBoolean("client.filesync.enabled", chkFileSyncEnabled.isChecked());

        // save preferences
        editor.commit();

        // ScannerType
        ScannerType scannerType = scannerTypesMap.get(rdgScanner.getCheckedRadioButtonId());

        // check BLUETOOTH permission
        if(scannerType == ScannerType.BLUETOOTH) {
            // Selecting Bluetooth requests its permissions asynchronously; the save continues
            // without waiting for the answer.
            requestMultiplePermissionLauncher.launch(BluetoothScanner.PERMISSIONS);
        }

        // The scanner type is stored through ScannerFactory, not through the editor above.
        ScannerFactory.setConfiguredScannerType(this, scannerType);

        // activity result
        setResult(SETTINGS_CHANGED);

        // The trust store is reinitialised only when the SSL flag, URI or trimmed password differ
        // from what was stored before this save.
        if (changedTrustStore) {
            return Settings.getInstance().initTrustStore();
        }
        return true;
    }

    /**
     * A missing URI becomes "", matching the default used when reading preferences, so the
     * comparisons in hasChanges and saveSettings see no change.
     */
    private String getTrustStoreUriAsString() {
        if (trustStoreUri == null) {
            return "";
        }
        return trustStoreUri.toString();
    }

    /**
     * Shows only the last path segment of the URI; an empty label keeps the password fields
     * disabled in initDialog.
     */
    private String getTrustStoreUriAsLabel() {
        if (trustStoreUri == null) {
            return "";
        }
        return trustStoreUri.getLastPathSegment();
    }

    /**
     * The password fields need both SSL and a chosen trust store; the certificate button needs
     * only SSL.
     */
    private void initDialog() {
        // SSL enabled?
        btnCertChooser.setEnabled(chkSSLEnabled.isChecked());
        edtTrustStorePwd.setEnabled(chkSSLEnabled.isChecked() && lblTrustStore.getText().length() > 0);
        edtTrustStorePwd2.setEnabled(chkSSLEnabled.isChecked() && lblTrustStore.getText().length() > 0);

        // Proxy?
        edtProxyAddress.setEnabled(chkProxyEnabled.isChecked());
        edtProxyPort.setEnabled(chkProxyEnabled.isChecked());
    }

    /**
     * Registered in a field initializer, so registration happens while the activity is
     * constructed, before it starts, as the Activity Result API requires. The callback gets a map
     * from permission to granted; any denial only shows a toast and changes no setting.
     */
    private ActivityResultLauncher<String[]> requestMultiplePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    isGranted -> {
                        if (isGranted.containsValue(false)) {
                            Toast.makeText(SettingsActivity.this, "Bluetooth-Berechtigung erforderlich.", Toast.LENGTH_LONG).show();
                        }
                    });
}
