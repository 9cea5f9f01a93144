/*
 * Runs one background call that asks the given service provider for its InstanceInfo, passing the
 * app revision, and wraps either the value or any thrown error in a result. The instance is a
 * lazily created singleton that reset clears, so getInstance builds a fresh task for the next run.
 */
package de.ixnovo.kaidroid.tasks;

import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.kaidroid.KaiDroidMethods;

/**
 * Reads the server info (charset, photo settings, version check) of a service provider
 */
public class GetMetadatenTask extends KaiDroidAsyncTask<ServiceProvider, Void, KaiDroidAsyncTaskResult<InstanceInfo>> {
    private static GetMetadatenTask instance = null;

    public synchronized static GetMetadatenTask getInstance() {
        if (null == instance)
            instance = new GetMetadatenTask();
        return instance;
    }

    private GetMetadatenTask() { }

    @Override
    protected KaiDroidAsyncTaskResult<InstanceInfo> doInBackground(ServiceProvider... params) {
        try {
            return new KaiDroidAsyncTaskResult<>(params[0].getServerInfoService().getServerInfo2(KaiDroidMethods.getRevision()));
        } catch (Throwable t) {
            return new KaiDroidAsyncTaskResult<>(t);
        }
    }

    @Override
    protected synchronized void reset() {
        instance = null;
    }
}
