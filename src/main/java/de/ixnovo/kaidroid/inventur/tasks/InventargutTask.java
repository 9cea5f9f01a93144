/*
 * Loads inventory data for a profile and counting list on a background thread and hands back a
 * KaiDroidInv, or the caught exception, wrapped in a KaiDroidAsyncTaskResult.
 */
package de.ixnovo.kaidroid.inventur.tasks;

import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.kaidroid.inventur.KaiDroidApplication;
import de.ixnovo.kaidroid.inventur.KaiDroidInv;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;

public class InventargutTask extends KaiDroidAsyncTask<Object, Void, KaiDroidAsyncTaskResult<KaiDroidInv>> {
    private static InventargutTask instance = null;

    /**
     * One shared instance is handed out until reset clears it, and synchronized access means
     * concurrent callers get the same object.
     */
    public synchronized static InventargutTask getInstance() {
        if (null == instance)
            instance = new InventargutTask();
        return instance;
    }

    private InventargutTask() { }

    @Override
    protected KaiDroidAsyncTaskResult<KaiDroidInv> doInBackground(Object... vars) {
        try {
            // Parameters come in a fixed order: intent type, application, profile, counting list.
            // A wrong type or too few entries throws, and the exception comes back as an error
            // result.
            int intenttype = (int) vars[0];
            KaiDroidApplication application = (KaiDroidApplication) vars[1];
            String profile = (String) vars[2];
            DtaZaehlListe zl = (DtaZaehlListe) vars[3];

            KaiDroidInv iv = new KaiDroidInv(application);
            iv.getInvDaten(profile, zl);
            iv.setIntentType(intenttype);

            return new KaiDroidAsyncTaskResult<>(iv);
        } catch (Exception e) {
            return new KaiDroidAsyncTaskResult<>(e);
        }
    }

    @Override
    protected synchronized void reset() {
        instance = null;
    }
}
