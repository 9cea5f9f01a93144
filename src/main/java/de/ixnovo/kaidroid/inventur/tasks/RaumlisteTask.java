/*
 * Loads the room lists of the session's current Gang from the RaumListeCache, filtered by a set of
 * room status indices, and returns them as a map sorted by key. The third parameter decides
 * whether the last status is included. Any failure comes back as a Throwable in the result.
 */
package de.ixnovo.kaidroid.inventur.tasks;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.RaumListeCache;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.kaidroid.inventur.KaiDroidApplication;
import de.ixnovo.kaidroid.inventur.KaiDroidSessionData;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RaumlisteTask extends KaiDroidAsyncTask<Object, Void, KaiDroidAsyncTaskResult<TreeMap<String, DtaRaumListe>>> {
    private static RaumlisteTask instance = null;

    public synchronized static RaumlisteTask getInstance() {
        if (null == instance)
            instance = new RaumlisteTask();
        return instance;
    }

    private RaumlisteTask() { }

    @Override
    protected KaiDroidAsyncTaskResult<TreeMap<String, DtaRaumListe>> doInBackground(Object... params) {
        try {
            KaiDroidApplication application = (KaiDroidApplication) params[0];
            KaiDroidSessionData sessionData = (KaiDroidSessionData) params[1];
            Boolean excludeLastStatus = (Boolean) params[2];

            // true: the last room status is left out of the query
            List<Integer> stati = new ArrayList<>();
            // Status indices run from 0 upward. With four entries in Const.raumStatus this gives
            // [0,1,2] when excluding the last status and [0,1,2,3] otherwise.
            for (int i = 0; i < (excludeLastStatus ? (Const.raumStatus.length - 1) : Const.raumStatus.length); i++)
                stati.add(i);
            Map<String, DtaRaumListe> map = application.getCacheManager().get(RaumListeCache.class).getAll(KeyConverter.getRaumListeSKey(sessionData.getGang().pKey, 1, stati.toArray(new Integer[0])));
            // Copying into a TreeMap gives the caller the rooms in key order, whatever map type
            // the cache returns.
            TreeMap<String, DtaRaumListe> tmap = new TreeMap<>();
            tmap.putAll(map);
            return new KaiDroidAsyncTaskResult<>(tmap);
        } catch (Throwable t) {
            return new KaiDroidAsyncTaskResult<>(t);
        }
    }

    @Override
    protected synchronized void reset() {
        instance = null;
    }
}
