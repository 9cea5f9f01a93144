/*
 * Fetches the counting-list entries for the session's current room list from the ZaehllisteCache,
 * once with "S" and once with "I" in the key. It returns an empty result on success or the caught
 * Throwable.
 */
package de.ixnovo.kaidroid.inventur.tasks;

import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.ZaehllisteCache;
import de.ixnovo.kaidroid.inventur.KaiDroidApplication;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;

public class RaumBetretenTask extends KaiDroidAsyncTask<Object, Void, KaiDroidAsyncTaskResult<Void>> {
    private static RaumBetretenTask instance = null;

    public synchronized static RaumBetretenTask getInstance() {
        if (null == instance)
            instance = new RaumBetretenTask();
        return instance;
    }

    private RaumBetretenTask() { }

    @Override
    protected KaiDroidAsyncTaskResult<Void> doInBackground(Object... params) {
        try {
            KaiDroidApplication application = (KaiDroidApplication) params[0];
            // The session data is taken from params[1], not from
            // KaiDroidSessionData.getInstance().
            KaiDroidSessionData sessionData = (KaiDroidSessionData) params[1];

            // The returned maps are dropped, so the cache fetches are this task's only effect.
            // Both must succeed for the empty success result.
            application.getCacheManager().get(ZaehllisteCache.class).getAll(KeyConverter.getZaehlListeSKey(sessionData.getRaumListe().pKey, "S"));
            application.getCacheManager().get(ZaehllisteCache.class).getAll(KeyConverter.getZaehlListeSKey(sessionData.getRaumListe().pKey, "I"));

            return new KaiDroidAsyncTaskResult<>();
        } catch (Throwable t) {
            return new KaiDroidAsyncTaskResult<>(t);
        }
    }

    @Override
    protected synchronized void reset() {
        instance = null;
    }
}
