/*
 * Checks that a GetMetadatenTask started with a provider whose every method returns null, then
 * detached, keeps its finished result instead of dropping it. The screen's callbacks only collect
 * results in a list. The test idles the main looper until the task reports FINISHED, attaches the
 * same screen, and expects one delivered error, the task no longer running, a fresh instance from
 * getInstance, and no second delivery.
 */
package de.ixnovo.kaidroid.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A task outlives its screen: a result that arrives while no screen is attached (paused) is
 * handed to the next screen that attaches, once, and the task then makes room for a new one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KaiDroidAsyncTaskTest {

    /** A provider without server info: the task ends with an error result. */
    private static final ServiceProvider NO_SERVER = (ServiceProvider) Proxy.newProxyInstance(
            ServiceProvider.class.getClassLoader(), new Class<?>[]{ServiceProvider.class}, (p, m, a) -> null);

    private final List<KaiDroidAsyncTaskResult<InstanceInfo>> results = new ArrayList<>();

    private final KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<InstanceInfo>> screen =
            new KaiDroidAsyncTask.Callbacks<Void, KaiDroidAsyncTaskResult<InstanceInfo>>() {
                @Override
                public void onAttach(Bundle taskState) {
                }

                @Override
                public void onPostExecute(KaiDroidAsyncTaskResult<InstanceInfo> result) {
                    results.add(result);
                }
            };

    @Test
    public void resultWhileDetachedGoesToTheNextScreen() throws Throwable {
        GetMetadatenTask task = GetMetadatenTask.getInstance();
        task.start(screen, NO_SERVER);
        task.detach();
        // At most 3000 rounds of 10 ms, so about 30 seconds; idling the main looper runs whatever
        // the background work posted back to it.
        for (int i = 0; i < 3000 && task.getStatus() != android.os.AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(results.isEmpty());
        // The task still counts as running after FINISHED, because its result has not been handed
        // to a screen yet.
        assertTrue(task.isRunning());

        task.attachIfRunning(screen);

        assertEquals(1, results.size());
        try {
            // The error result is expected to throw NullPointerException when read, which proves
            // the failure reached the screen.
            results.get(0).getResult();
            fail("error of the task not passed on");
        } catch (NullPointerException expected) {
        }
        assertFalse(task.isRunning());
        // Once its result is delivered, the old task is no longer the one getInstance returns.
        assertNotSame(task, GetMetadatenTask.getInstance());
        // A second attach must not deliver the same result again.
        task.attachIfRunning(screen);
        assertEquals(1, results.size());
    }
}
