/*
 * Logs a user in for synchronisation, either against a service provider passed in or against a
 * local SQLite database unpacked from an imported archive. After connecting it applies proxy
 * settings and reads server info for photo options and the charset. It then checks that client and
 * server charsets match, logs in, and stores the Mandanten and Buchungskreise available for sync
 * in KaiDroidSessionData. The User and the import's task state come back in the result, and the
 * finally block removes the unpacked files and invalidates the local database whatever the
 * outcome.
 */
package de.ixnovo.kaidroid.inventur.tasks;

import android.net.Uri;
import android.os.Bundle;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FileUnzipper;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.client.LocalServiceProviderImpl;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.kaidroid.KaiDroidGlobals;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.Settings;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class RemoteLoginTask extends KaiDroidAsyncTask<Object, Void, KaiDroidAsyncTaskResult<User>> {
    /**
     * Key in the task-state Bundle under which the imported archive's Uri string is kept.
     */
    public static final String FILEIMPORT_URI = "FILESYNC_URI";

    private static RemoteLoginTask instance = null;
    /**
     * Written only on the import path and held by the shared instance, so getTaskState returns
     * whatever the last import stored, or null if none has run.
     */
    private Bundle taskState;

    public synchronized static RemoteLoginTask getInstance() {
        if (null == instance)
            instance = new RemoteLoginTask();
        return instance;
    }

    @Override
    protected KaiDroidAsyncTaskResult<User> doInBackground(Object... params) {
        File sessionDir = null;
        ServiceProvider sp = null;
        try {
            if (params[0] instanceof Uri) {
                taskState = new Bundle();
                taskState.putString(FILEIMPORT_URI, ((Uri) params[0]).toString());
                // createTempFile is used only to obtain a unique path in the temp directory.
                sessionDir = File.createTempFile("KaiLaptop", null);
                // the temp file is replaced by a directory of the same name
                if (!sessionDir.delete())
                    throw new IOException("Datei " + sessionDir.getAbsoluteFile() + " kann nicht gelöscht werden.");
                if (!sessionDir.mkdir())
                    throw new IOException("Verzeichnis " + sessionDir.getAbsoluteFile() + " kann nicht angelegt werden.");
                // The archive is read through the content resolver and unpacked into that
                // directory. Its DB/database.db becomes the SQLite database for a local service
                // provider.
                FileUnzipper fileUnzipper = new FileUnzipper(KaiDroidGlobals.context.getContentResolver().openInputStream((Uri) params[0]), sessionDir.getAbsolutePath());
                fileUnzipper.run();
                Map<String, Object> p = new HashMap<>();
                p.put("dbClass", "SQLite");
                p.put("dbName", sessionDir.getAbsolutePath() + "/DB/database.db");
                p.put("dbScriptRes", "/db/create.sql");
                sp = new LocalServiceProviderImpl(new KaiSQLBean(p));
                // The IpLen10 service is reset on the new provider before use, and again in
                // finally before the SQL bean is invalidated.
                sp.getIpLen10Service().reset();
            }
            else if (params[0] instanceof ServiceProvider) {
                sp = (ServiceProvider) params[0];
            }
            else if (null == params[0]) {
                throw new Exception("RemoteLoginTask: Parameter 1 ist null!");
            }
            else {
                throw new Exception("RemoteLoginTask: Parameter 1 ungültig => " + params[0].getClass().getName());
            }

            String mandant = (String) params[1];
            String userid = (String) params[2];
            String password = (String) params[3];
            KaiDroidSessionData sessionData = KaiDroidSessionData.getInstance();

            Properties p = Settings.getInstance().getRemoteConnectionProperties();

            // These are JVM-wide system properties, so they also apply to other HTTP connections
            // in the process. Missing settings become "false" or empty strings.
            System.setProperty("proxySet", p.getProperty("proxy.enabled", "false"));
            System.setProperty("http.proxyHost", p.getProperty("proxy.address", "").trim());
            System.setProperty("http.proxyPort", p.getProperty("proxy.port", "").trim());
            System.setProperty("https.proxyHost", p.getProperty("proxy.address", "").trim());
            System.setProperty("https.proxyPort", p.getProperty("proxy.port", "").trim());

            // The app revision is sent along, and the reply supplies the photo settings and the
            // server's charset name.
            InstanceInfo instanceInfo = sp.getServerInfoService().getServerInfo2(KaiDroidMethods.getRevision());

            Settings.getInstance().setFotosEnabled(instanceInfo.isFotos());
            Settings.getInstance().setFotosMaxSize(instanceInfo.getFotoMaxSize());

            Charset charset = B2Utils.getCharset(instanceInfo.getCharSetName());
            if (null == charset)
                throw new RuntimeException("Server-Zeichensatz " + instanceInfo.getCharSetName() + " wird nicht unterstützt.");

            // A failure to switch the client charset is only logged. The comparison below still
            // rejects the login if the default charset differs from the server's.
            try {
                B2Utils.setCharset(charset);
                Settings.getInstance().setServerCharsetName(charset.name());
            } catch (Exception e) {
                B2Protocol.getInstance().severe("Client-Zeichensatz konnte nicht geändert werden: " + e.getMessage());
            }

            if (!Charset.defaultCharset().displayName().equals(charset.displayName()))
                throw new RuntimeException("Zeichensätze von Client (" + Charset.defaultCharset().displayName() + ") und Server (" + charset.displayName() + ") sind unterschiedlich.");

            User user = sp.getUserService().login(mandant, userid, password, false);
            // Only Mandanten and Buchungskreise in SYNC mode are loaded. On a duplicate Mandant
            // code the later entry wins, and Buchungskreise are grouped per Mandant code in sorted
            // maps.
            Map<String, Mandant> manmap = sp.getMandantenService().getAllMandanten(user, ManBuckrMode.SYNC)
                    .stream().collect(Collectors.toMap(Mandant::getMandant, m -> m, (a, b) -> b, TreeMap::new));
            Map<String, Map<String, Buchungskreis>> bukrmap = new TreeMap<>();

            if (!manmap.isEmpty()) {
                for (Buchungskreis buckr : sp.getMandantenService().getAllBuchungskreise(user, ManBuckrMode.SYNC)) {
                    Map<String, Buchungskreis> m = bukrmap.get(buckr.getMandant());
                    if (null == m) {
                        m = new TreeMap<>();
                        bukrmap.put(buckr.getMandant(), m);
                    }
                    m.put(buckr.getBuckr(), buckr);
                }
            }

            // The maps are stored even when empty, so the session holds that empty state when the
            // login is then refused.
            sessionData.setManMap(manmap);
            sessionData.setBuckrMap(bukrmap);

            if (manmap.isEmpty()) {
                throw new ServiceException("Benutzer hat keine Berechtigung zur Synchronisation.");
            }
            // The task state goes along with the User and carries the import Uri when the provider
            // came from an archive.
            return new KaiDroidAsyncTaskResult<>(user, getTaskState());
        } catch (Throwable t) {
            return new KaiDroidAsyncTaskResult<>(t);
        } finally {
            try {
                // Only a LocalServiceProviderImpl, whether the import path's own or one passed in,
                // is reset and invalidated. The unpacked directory is deleted afterwards.
                if (sp instanceof LocalServiceProviderImpl) {
                    sp.getIpLen10Service().reset();
                    sp.getSqlBean().invalidate();
                }
                if (null != sessionDir && sessionDir.exists())
                    B2Utils.deleteDir(sessionDir);
            } catch (Throwable e) {
                // A return inside finally replaces whatever try or catch returned, so a cleanup
                // failure is reported instead of the login result.
                return new KaiDroidAsyncTaskResult<>(e);
            }
        }
    }

    @Override
    protected Bundle getTaskState() {
        return taskState;
    }

    @Override
    protected synchronized void reset() {
        instance = null;
    }
}
