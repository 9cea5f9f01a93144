/*
 * Computes the control number string for a Gang on a background thread from a service provider and
 * a Gang key, and returns the string or any Throwable inside a KaiDroidAsyncTaskResult.
 */
package de.ixnovo.kaidroid.inventur.tasks;

import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;

public class KontrollZahlTask extends KaiDroidAsyncTask<Object, Void, KaiDroidAsyncTaskResult<String>> {
    private static KontrollZahlTask instance = null;

    public synchronized static KontrollZahlTask getInstance() {
        if (null == instance)
            instance = new KontrollZahlTask();
        return instance;
    }

    private KontrollZahlTask() { }

    @Override
    protected KaiDroidAsyncTaskResult<String> doInBackground(Object... params) {
        try {
            ServiceProvider spi = (ServiceProvider) params[0];
            User user = (User) params[1];
            DtaGangPKey gangkey = (DtaGangPKey) params[2];
            // A fresh DtaGang gets only its key, copied from params[2]; no other field is set here
            // before it is passed to getKontrollZahl.
            DtaGang gang = new DtaGang();
            gang.pKey.copyFrom(gangkey);

            // The number formatter is set up from the session's current Buchungskreis before the
            // control number is computed.
            KaiDroidMethods.initInvNumFormatter(KaiDroidSessionData.getInstance().getBuckr());
            return new KaiDroidAsyncTaskResult<>(Methods.getKontrollZahl(spi.getSqlBean().get(), gang));
        } catch (Throwable t) {
            return new KaiDroidAsyncTaskResult<>(t);
        }
    }

    @Override
    protected synchronized void reset() {
        instance = null;
    }
}
