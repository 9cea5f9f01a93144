/*
 * Holds process-wide state: lazily created local and remote server connections, the user session,
 * the selected mandant/haushalt key, a cache manager tied to the local connection, and a lazily
 * created scanner. The constructor sets logging and parameters before onCreate publishes the
 * application context and settings into KaiDroidGlobals. getLocalCon and getRemoteCon create their
 * connection on first call and install the matching service provider's IpLen10Service into an
 * RmiDispatcher client; resetRemoteCon closes and drops the remote one so the next getRemoteCon
 * builds it again. setManHH reads the user session, so setUser must be called before it with a
 * non-null mandant.
 */
package de.ixnovo.kaidroid.inventur;

import android.app.Application;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10Service;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.RmiDispatcher;
import de.ixnovo.kaidroid.KaiDroidGlobals;
import de.ixnovo.kaidroid.scanner.Scanner;
import de.ixnovo.kaidroid.scanner.ScannerFactory;

import java.util.logging.Level;

public class KaiDroidApplication extends Application {

    private B2Connection localCon;
    private B2Connection remoteCon;
    private UserSession user;
    private DtaMandantPKey manHH;
    private CacheManager cacheManager;
    private Scanner scanner;

    public KaiDroidApplication() {
        // Runs before onCreate: logs go to the console at SEVERE level only, and the active
        // profiles property is cleared.
        B2Protocol.getInstance().setLogToConsole(true);
        B2Protocol.getInstance().setLevel(Level.SEVERE);
        B2Parameter.getInstance().setProperty("spring.profiles.active", "");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, before any connection is built through the getters.
        B2Parameter.getInstance().setProperty("TRIM_STRINGS", "true");
        KaiDroidGlobals.context = getApplicationContext();
        KaiDroidGlobals.settings = Settings.getInstance();
    }

    /**
     * Stellt eine Verbindung zum Progammserver her
     *
     * @return Serververbindung fuer IpLen10Service
     */
    public B2Connection getLocalCon() {
        // A failed creation is logged, localCon is left null so the next call retries, and the
        // error is rethrown unchecked.
        if (localCon == null) {
            try {
                localCon = new B2Connection(Settings.getInstance().getLocalProperties(), "Kai", "03.00");
                if (localCon.getConnectionClient() instanceof RmiDispatcher) {
                    // Any service already on the dispatcher is reset before the local provider's
                    // service replaces it.
                    final IpLen10Service service = (IpLen10Service) ((RmiDispatcher) localCon.getConnectionClient()).getService();
                    if (service != null) {
                        service.reset();
                    }
                    ((RmiDispatcher) localCon.getConnectionClient()).setService(LocalServiceProvider.getInstance().getIpLen10Service());
                }
                // A new local connection clears and drops the existing cache manager along with
                // CacheManager's static caches; getCacheManager then returns null until setManHH
                // builds a new one.
                if (cacheManager != null) {
                    cacheManager.clear();
                    CacheManager.resetCaches();
                    cacheManager = null;
                }
            } catch (Exception e) {
                B2Protocol.getInstance().error(e);
                localCon = null;
                throw new RuntimeException(e);
            }
        }
        return localCon;
    }

    public B2Connection getRemoteCon() {
        // Same lazy creation and failure handling as getLocalCon, but with the remote connection
        // properties and the remote provider's service.
        if (remoteCon == null) {
            try {
                remoteCon = new B2Connection(Settings.getInstance().getRemoteConnectionProperties(), "Kai", "03.00");
                if (remoteCon.getConnectionClient() instanceof RmiDispatcher) {
                    ((RmiDispatcher) remoteCon.getConnectionClient()).setService(RemoteServiceProvider.getInstance().getIpLen10Service());
                }
            } catch (Exception e) {
                B2Protocol.getInstance().error(e);
                remoteCon = null;
                throw new RuntimeException(e);
            }
        }
        return remoteCon;
    }

    public void resetRemoteCon() {
        // Does nothing when no remote connection exists. The finally block always drops the
        // reference, even if close fails, so the next getRemoteCon reconnects; the close failure
        // is still rethrown.
        if (remoteCon != null) {
            try {
                if (remoteCon.getConnectionClient() instanceof RmiDispatcher) {
                    final IpLen10Service service = (IpLen10Service) (((RmiDispatcher) remoteCon.getConnectionClient()).getService());
                    if (service != null) {
                        // The remote service is reset on its own thread, so close does not wait
                        // for it. A failure there is only logged in that thread.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    service.reset();
                                } catch (Exception e2) {
                                    B2Protocol.getInstance().error(e2);
                                }
                            }
                        }.start();
                    }
                }
                remoteCon.close();
            } catch (Exception e) {
                B2Protocol.getInstance().error(e);
                throw new RuntimeException(e);
            } finally {
                remoteCon = null;
            }
        }
    }

    /**
     * Returns the session stored by setUser, or null before it is called.
     */
    public UserSession getUser_2() {
        return user;
    }

    public void setUser(UserSession user) {
        this.user = user;
    }

    public DtaMandantPKey getManHH() {
        return manHH;
    }

    public void setManHH(Mandant mandant, Buchungskreis buchungskreis) throws DatabaseException {
        // The key is derived from the buchungskreis alone. The cache manager is rebuilt only when
        // the mandant differs from the session's current one, and a null mandant drops it. These
        // checks run before the session is updated below.
        this.manHH = PojoConverter.convertToDataGroup(buchungskreis, DtaMandantPKey.class);
        if (mandant != null) {
            if (!mandant.equals(user.getMandant())) {
                cacheManager = new CacheManager(getLocalCon(), mandant.getMandant());
            }
        } else {
            cacheManager = null;
        }
        if (mandant != null && buchungskreis != null) {
            // When either the mandant or the buchungskreis changes, the session switches and the
            // local connection is given the new user profile. Example: same mandant with another
            // buchungskreis keeps the cache manager but still updates the session.
            if (!mandant.equals(user.getMandant()) || (!buchungskreis.equals(user.getBuckr()))) {
                user.setMandant(LocalServiceProvider.getInstance(), mandant.getMandant(), buchungskreis.getBuckr());
                this.getLocalCon().setUser(user.getUser().getUserid(), user.getProfile(2));
            }
        }
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public Scanner getScanner() {
        // Created through ScannerFactory on first use and reused afterwards.
        if (scanner == null) {
            scanner = ScannerFactory.createScanner(getApplicationContext());
        }
        return scanner;
    }

    public void setScanner(Scanner scanner) {
        // The previous scanner is released and destroyed before it is replaced; passing null frees
        // it, and the next getScanner creates a new one.
        if (this.scanner != null) {
            this.scanner.release();
            this.scanner.destroy();
        }
        this.scanner = scanner;
    }
}
