/*
 * Logs a user in against the local service provider, builds the session's maps of Mandanten and
 * their Buchungskreise, and picks the active Mandant and Buchungskreis. Caches are reset once the
 * maps are stored. Then the local connection, the application and Settings are updated with the
 * user and the selection. Any failure, including an unknown Mandant or one without Buchungskreise,
 * comes back as a Throwable inside the result instead of the User.
 */
package de.ixnovo.kaidroid.inventur.tasks;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.kaidroid.inventur.KaiDroidApplication;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.inventur.LocalServiceProvider;
import de.ixnovo.kaidroid.inventur.R;
import de.ixnovo.kaidroid.inventur.Settings;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class LocalLoginTask extends KaiDroidAsyncTask<Object, Void, KaiDroidAsyncTaskResult<User>> {
    private static LocalLoginTask instance = null;

    public synchronized static LocalLoginTask getInstance() {
        if (null == instance)
            instance = new LocalLoginTask();
        return instance;
    }

    private LocalLoginTask() { }

    @Override
    protected KaiDroidAsyncTaskResult<User> doInBackground(Object... params) {
        KaiDroidApplication application = (KaiDroidApplication) params[0];
        String mandant = (String) params[1];
        String userid = (String) params[2];
        String password = (String) params[3];
        KaiDroidSessionData sessionData = KaiDroidSessionData.getInstance();

        try {
            User user = LocalServiceProvider.getInstance().getUserService().login(mandant, userid, password, false);
            // Mandanten are keyed by their code in a TreeMap, so iteration runs in code order. On
            // a duplicate code the later entry wins.
            Map<String, Mandant> manmap = LocalServiceProvider.getInstance().getMandantenService().getAllMandanten(user, ManBuckrMode.ALL)
                    .stream().collect(Collectors.toMap(Mandant::getMandant, m -> m, (a, b) -> b, TreeMap::new));
            Map<String, Map<String, Buchungskreis>> bukrmap = new TreeMap<>();

            // Buchungskreise are grouped by Mandant code, then keyed by their own code: entries
            // (M1,10), (M1,20), (M2,10) give {M1:{10,20}, M2:{10}}. None are loaded when there are
            // no Mandanten.
            if (!manmap.isEmpty()) {
                for (Buchungskreis buckr : LocalServiceProvider.getInstance().getMandantenService().getAllBuchungskreise(user, ManBuckrMode.ALL)) {
                    Map<String, Buchungskreis> m = bukrmap.get(buckr.getMandant());
                    if (null == m) {
                        m = new TreeMap<>();
                        bukrmap.put(buckr.getMandant(), m);
                    }
                    m.put(buckr.getBuckr(), buckr);
                }
            }

            sessionData.setManMap(manmap);
            sessionData.setBuckrMap(bukrmap);

            // Caches are reset only after the new maps are stored in the session and before the
            // Mandant is chosen.
            CacheManager.resetCaches();

            if (sessionData.getManMap().isEmpty())
                throw new Exception(application.getResources().getString(R.string.alert_AnmeldeThread_NoMandant));

            Mandant m;
            // An empty Mandant name takes the first entry in code order; with M1 and M2 it picks
            // M1.
            if (mandant.isEmpty())
                m = sessionData.getManMap().values().iterator().next();
            else {
                // Otherwise the entered name is upper-cased before lookup, so "m1" finds the key
                // M1. An unknown name ends the login with an error.
                m = sessionData.getManMap().get(mandant.toUpperCase());
                if (null == m)
                    throw new Exception(application.getResources().getString(R.string.alert_AnmeldeThread_MandantInvalid, mandant));
            }

            Buchungskreis buckr = null;
            Collection<Buchungskreis> bcol = sessionData.getBuchungskreisMap(m).values();
            // The first Buchungskreis of the chosen Mandant in code order becomes active. A
            // Mandant without any Buchungskreis fails the login.
            if (!bcol.isEmpty())
                buckr = bcol.iterator().next();
            if (null == buckr)
                throw new Exception(application.getResources().getString(R.string.alert_AnmeldeThread_NoBucKr, m.getMandant()));

            sessionData.setMandant(m);
            sessionData.setBuckr(buckr);

            // The user is stored in the local connection, the application and Settings only after
            // the Mandant and Buchungskreis have both been found.
            UserSession session = new UserSession(user);
            application.getLocalCon().setUser(session.getUser().getUserid(), session.getProfile(2));
            application.setUser(session);
            application.setManHH(m, buckr);
            Settings.getInstance().setMandant(user.getMandant());
            Settings.getInstance().setUser(user.getUserid());

            if (manmap.isEmpty()) {
                throw new ServiceException("Benutzer hat keine Berechtigung zur Anmeldung.");
            }
            return new KaiDroidAsyncTaskResult<>(user);
        } catch (Throwable t) {
            return new KaiDroidAsyncTaskResult<>(t);
        }
    }

    @Override
    protected synchronized void reset() {
        instance = null;
    }
}
