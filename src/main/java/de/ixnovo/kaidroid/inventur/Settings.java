package de.ixnovo.kaidroid.inventur;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.kaidroid.KaiDroidGlobals;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Die Einstellungen der App in den SharedPreferences "KaiDroidInventur" (gepflegt von
 * SettingsActivity) und die daraus gebildeten Verbindungsparameter. Liest über
 * KaiDroidGlobals.context, das KaiDroidApplication.onCreate setzt.
 */
public class Settings {

    public static final String PREFERENCES = "KaiDroidInventur";

    /** lokale Datenbank im Datenbank-Verzeichnis der App */
    private static final String DB_NAME = "kai.db";

    private static Settings instance;

    public static synchronized Settings getInstance() {
        if (instance == null)
            instance = new Settings();
        return instance;
    }

    private Settings() {
    }

    private SharedPreferences getPrefs() {
        return KaiDroidGlobals.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private void putString(String key, String value) {
        getPrefs().edit().putString(key, value).commit();
    }

    /**
     * @return Verbindung zum Kai-Server im eigenen Prozess (RmiDispatcher mit dem IpLen10Service
     * des LocalServiceProvider)
     */
    public Properties getLocalProperties() {
        Properties p = new Properties();
        p.setProperty("Connection", "Rmi");
        return p;
    }

    /**
     * @return Konfiguration der lokalen SQLite-Datenbank für KaiSQLBean
     */
    public Map<String, String> getDbConfig() {
        File db = KaiDroidGlobals.context.getDatabasePath(DB_NAME);
        db.getParentFile().mkdirs();
        Map<String, String> config = new HashMap<>();
        config.put("dbClass", "SQLite");
        config.put("dbName", db.getAbsolutePath());
        config.put("dbScriptRes", "/db/create.sql");
        return config;
    }

    /**
     * @return Verbindung zum Kai-Server über HTTP(S); alle Werte als Strings
     */
    public Properties getRemoteConnectionProperties() {
        SharedPreferences prefs = getPrefs();
        boolean ssl = prefs.getBoolean("client.ssl.enabled", true);
        Properties p = new Properties();
        p.setProperty("Connection", ssl ? "https" : "http");
        p.setProperty("server.address", prefs.getString("server.address", ""));
        p.setProperty("server.port", String.valueOf(prefs.getInt("server.port", ssl ? 8443 : 8080)));
        p.setProperty("server.servlet.contextPath", getContextPath());
        p.setProperty("client.ssl.enabled", String.valueOf(ssl));
        p.setProperty("proxy.enabled", String.valueOf(prefs.getBoolean("proxy.enabled", false)));
        p.setProperty("proxy.address", prefs.getString("proxy.address", ""));
        p.setProperty("proxy.port", String.valueOf(prefs.getInt("proxy.port", 0)));
        return p;
    }

    /**
     * @return Adresse des Kai-Servers für Meldungen, z. B. https://kai.example:8443/kai
     */
    public String getRemoteConnectionString() {
        Properties p = getRemoteConnectionProperties();
        return p.getProperty("Connection") + "://" + p.getProperty("server.address") + ":" + p.getProperty("server.port")
                + p.getProperty("server.servlet.contextPath");
    }

    public String getContextPath() {
        return getPrefs().getString("server.servlet.contextPath", "");
    }

    /**
     * @return Ressourcen-ID des Geräts (auch Namensteil der Synchronisation)
     */
    public String getResourceid() {
        return getPrefs().getString("ResourceID", "");
    }

    /**
     * @return Android-ID des Geräts, der Schlüssel der KaiDroid-Gerätelizenz
     */
    public String getAndroidid() {
        return android.provider.Settings.Secure.getString(KaiDroidGlobals.context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /** Mandant der letzten Anmeldung */
    public String getMandant() {
        return getPrefs().getString("Mandant", "");
    }

    public void setMandant(String mandant) {
        putString("Mandant", mandant);
    }

    /** Benutzer der letzten Anmeldung */
    public String getUser() {
        return getPrefs().getString("User", "");
    }

    public void setUser(String user) {
        putString("User", user);
    }

    /**
     * @return true, wenn die Ressourcen-ID und ein Weg zum Server (Adresse oder Dateisynchronisation)
     * eingestellt sind
     */
    public boolean isConfigured() {
        return !getResourceid().isEmpty() && (isFileSyncEnabled() || !getPrefs().getString("server.address", "").isEmpty());
    }

    public boolean isFileSyncEnabled() {
        return getPrefs().getBoolean("client.filesync.enabled", false);
    }

    /** Fotos erlaubt (vom Server bei der Anmeldung übernommen) */
    public boolean isFotosEnabled() {
        return getPrefs().getBoolean("fotos.enabled", false);
    }

    public void setFotosEnabled(boolean enabled) {
        getPrefs().edit().putBoolean("fotos.enabled", enabled).commit();
    }

    /** Höchstgröße eines Fotos (vom Server bei der Anmeldung übernommen) */
    public int getFotosMaxSize() {
        return getPrefs().getInt("fotos.max-size", 100);
    }

    public void setFotosMaxSize(int maxSize) {
        getPrefs().edit().putInt("fotos.max-size", maxSize).commit();
    }

    public void setServerCharsetName(String charsetName) {
        putString("server.charset", charsetName);
    }

    /**
     * Lädt den eingestellten Truststore (PKCS12) als Vertrauensbasis aller HTTPS-Verbindungen; ohne
     * SSL oder Truststore gelten die Zertifikate des Systems.
     *
     * @return false, wenn der Truststore nicht geladen werden kann (Meldung als Toast)
     */
    public boolean initTrustStore() {
        SharedPreferences prefs = getPrefs();
        String trustStore = prefs.getString("client.ssl.trust-store", "");
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            if (prefs.getBoolean("client.ssl.enabled", true) && !trustStore.isEmpty()) {
                String password = prefs.getString("client.ssl.trust-store-password", null);
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = KaiDroidGlobals.context.getContentResolver().openInputStream(Uri.parse(trustStore))) {
                    keyStore.load(in, password == null ? null : password.toCharArray());
                }
                tmf.init(keyStore);
            } else {
                tmf.init((KeyStore) null);
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            return true;
        } catch (Exception e) {
            B2Protocol.getInstance().error(e);
            Toast.makeText(KaiDroidGlobals.context, "Truststore " + trustStore + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
