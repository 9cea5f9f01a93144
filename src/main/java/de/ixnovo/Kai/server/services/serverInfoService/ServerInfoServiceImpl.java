/*
 * Builds an InstanceInfo that describes the running server for a client: version, revision, JVM
 * and memory figures, and switches read from B2Parameter with defaults. getServerInfo2 delegates
 * to getServerInfo3 without a user. Directory paths and the database connection name are added
 * only when a user is given and the Berechtigungsservice reports a global admin. The database
 * version is read from btfsystem, and at the end the client revision is checked against a
 * configured minimum. clearCache invalidates named Spring caches through the cacheManager field.
 */
package de.ixnovo.Kai.server.services.serverInfoService;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.exception.VersionMismatchException;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

public class ServerInfoServiceImpl extends AbstractKaiServiceImpl implements ServerInfoService {
    /**
     * Dies ist die kleinste Revision, die der Client mindestens haben muss.
     */
    private static final String lastCompatibleClientVersion = B2Parameter.getInstance().get("lastCompatibleClientVersion", "r17936");
    /**
     * While this is null, clearCache does nothing but log that the cache manager is not
     * initialized.
     */
    private CacheManager cacheManager;

    @Override
    public InstanceInfo getServerInfo2(String clientVersion) throws DatabaseException, VersionMismatchException {
        // Passing null as the user skips the admin check, so this result never carries directories
        // or the database name.
        return getServerInfo3(null, clientVersion);
    }

    @Override
    public InstanceInfo getServerInfo3(User user, String clientVersion) throws DatabaseException, VersionMismatchException {
        // Stays false for a call without a user, which then gets no paths and no database name.
        boolean globalAdmin = false;

        if (user != null) {
            globalAdmin = serviceProvider.getBerechtigungsService().isGlobalAdmin(user);
        }

        InstanceInfo serverInfo = new InstanceInfo();
        serverInfo.setVersion("03.00");
        serverInfo.setRevision(Methods.getRevision());
        serverInfo.setCharSetName(Charset.defaultCharset().displayName());
        serverInfo.setJavaVersion(B2Parameter.getInstance().get("java.vendor") + " - " +
                B2Parameter.getInstance().get("java.version"));

        if(globalAdmin) {
            // new File(".").getAbsoluteFile() is the working directory with "." appended, so its
            // parent is the working directory itself, e.g. /opt/kai/bin/. gives /opt/kai/bin.
            serverInfo.setWorkingDirectory(new File(".").getAbsoluteFile().getParentFile().getAbsolutePath());
            // Relative defaults such as ../logs are returned as plain text and are not resolved
            // against the working directory.
            serverInfo.setLogDir(B2Parameter.getInstance().get("LogDir", "../logs"));
            serverInfo.setDumpDir(B2Parameter.getInstance().get("DumpDir", "../dump"));
            serverInfo.setDownloadDir(B2Parameter.getInstance().get("Download", "../download"));
        }

        // Empty-string defaults keep these fields non-null when the parameters are not set.
        serverInfo.setProfile(B2Parameter.getInstance().get("spring.profiles.active", ""));
        serverInfo.setConnection(B2Parameter.getInstance().get("server.servlet.contextPath", ""));
        serverInfo.setWindowTitleExt(B2Parameter.getInstance().get("WindowTitle", ""));

        // These are byte counts taken from the JVM at the moment of the call: free and total refer
        // to the current heap, and max to its upper limit.
        serverInfo.setFreeMemory(Runtime.getRuntime().freeMemory());
        serverInfo.setTotalMemory(Runtime.getRuntime().totalMemory());
        serverInfo.setMaxMemory(Runtime.getRuntime().maxMemory());

        // A boolean switch is true only for the text true in any letter case; any other value,
        // e.g. yes or 1, counts as false.
        serverInfo.setSingleSignOn(B2Parameter.getInstance().get("ssoEnabled", "false").equalsIgnoreCase("true"));
        serverInfo.setMandantAdminDeletesInventar(B2Parameter.getInstance().get("MandantAdminDeletesInventar", "true").equalsIgnoreCase("true"));
        // Integer.valueOf throws NumberFormatException for a non-numeric parameter, which is not
        // caught here and aborts the whole call.
        serverInfo.setPwdMinLen(Integer.valueOf(B2Parameter.getInstance().get("PwdMinLen", "6")));
        serverInfo.setPwdStrong(B2Parameter.getInstance().get("PwdStrong", "false").equalsIgnoreCase("true"));
        serverInfo.setPwdExpire(Integer.valueOf(B2Parameter.getInstance().get("PwdExpire", "180")));
        serverInfo.setMaxFaultLogin(Integer.valueOf(B2Parameter.getInstance().get("MaxFaultLogin", "3")));
        serverInfo.setLdapEnabled(B2Parameter.getInstance().get("LDAPEnabled", "false").equalsIgnoreCase("true"));
        // Set to false regardless of configuration.
        serverInfo.setJnlpEnabled(false);
        serverInfo.setInventurLoeschenMoeglich(B2Parameter.getInstance().get("InventurLoeschenMoeglich", "false").equalsIgnoreCase("true"));
        serverInfo.setFotos(B2Parameter.getInstance().get("fotos.enabled", "true").equalsIgnoreCase("true"));
        serverInfo.setFotoMaxSize(Integer.valueOf(B2Parameter.getInstance().get("fotos.max-size", "100")));
        serverInfo.setHideTimes(B2Parameter.getInstance().get("hideTimes", "false").equalsIgnoreCase("true"));

        if(globalAdmin) {
            // Passwort aus dem Verbindungsnamen entfernen
            String name = getSqlBean().getDbClass() + ":" + getSqlBean().getDbName();
            // The search runs on a lowercased copy, so any letter case of the marker matches, and
            // everything from the marker on is cut. E.g. cls:db?user=a&Password=x finds the marker
            // at index 13 and leaves cls:db?user=a.
            int pwd = name.toLowerCase().indexOf("&password=");
            if (pwd != -1)
                name = name.substring(0, pwd);
            serverInfo.setDatabaseName(name);
        }

        try {
            // Only dbversion is read from the first row. The finally block closes the ResultSet
            // through getSql() even when reading fails.
            ResultSet resultSet = getSql().executeQuery("select dbversion, globalparams, infotext from btfsystem", null);
            try {
                if (resultSet.next())
                    serverInfo.setDbVersion(resultSet.getInt("dbversion"));
            } finally {
                getSql().close(resultSet);
            }
        } catch (SQLException e) {
            // SQL errors are logged and swallowed, so dbVersion stays unset while the rest of the
            // info is still returned.
            B2Protocol.getInstance().printError(e);
        }

        // Only strings starting with r are checked; null or any other format skips the check
        // entirely.
        if (clientVersion != null && clientVersion.startsWith("r")) {
            // The comparison goes character by character. With the minimum r17936, r17000 throws
            // and r18000 passes; for revisions with the same number of digits this matches numeric
            // order.
            if (lastCompatibleClientVersion.compareTo(clientVersion) > 0)
                throw new VersionMismatchException("Die Version des Clients (" + clientVersion + ") ist zu alt.\n"
                        + "Es ist mindestens die Version " + lastCompatibleClientVersion + " erforderlich.");
        }

        return serverInfo;
    }

    @Override
    public void clearCache(String who, String... caches) {
        // Each name is handled in turn: NOCACHE is skipped, and any other name is logged and its
        // cache invalidated.
        if (cacheManager != null) {
            for (String cache : caches) {
                if (!"NOCACHE".equals(cache)) {
                    B2Protocol.getInstance().info("Clear Cache " + who + "/" + cache);
                    Cache cache1 = cacheManager.getCache(cache);
                    // An invalidate() that returns false is treated like a missing cache and
                    // logged as severe with "nothing cached".
                    if (cache1 == null || !cache1.invalidate()) {
                        B2Protocol.getInstance().severe("Clear Cache " + who + "/" + cache + " => nothing cached!!");
                    }
                }
            }
        } else {
            // No cache is touched in this branch, and the call still returns normally.
            B2Protocol.getInstance().info("CacheManager not initialized.");
        }
    }

}
