package de.ixnovo.kaidroid.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Background task that outlives its screen: the screen attaches its Callbacks in onResume and
 * detaches them in onPause. A result that arrives while no screen is attached is kept and handed
 * to the next one that attaches. Each task is a singleton that runs once: reset() drops it when
 * its result has been handed over, so getInstance() then makes a new one.
 */
public abstract class KaiDroidAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Receiver of the task events on the UI thread (onAnythingElse: on the task's thread)
     */
    public interface Callbacks<Progress, Result> {
        /**
         * The task runs and this receiver is attached to it
         * @param taskState state of the task, see getTaskState()
         */
        void onAttach(Bundle taskState);

        default void onProgressUpdate(Progress... values) {
        }

        void onPostExecute(Result result);

        /**
         * A question of the running task to the user; the task waits for the answer
         */
        default Boolean onAnythingElse(Object... params) {
            return false;
        }
    }

    private volatile Callbacks callbacks;
    private boolean running;
    private boolean finished;
    private Result result;

    /**
     * Start the task; the callbacks get its events, onAttach follows with attachIfRunning (onResume)
     */
    public void start(Callbacks callbacks, Params... params) {
        this.callbacks = callbacks;
        running = true;
        execute(params);
    }

    /**
     * Start the task and attach the callbacks at once
     */
    public void startAndAttach(Callbacks callbacks, Params... params) {
        start(callbacks, params);
        callbacks.onAttach(getTaskState());
    }

    /**
     * Attach the callbacks if the task runs; a result kept since the last detach is handed over now
     */
    public void attachIfRunning(Callbacks callbacks) {
        if (finished) {
            this.callbacks = callbacks;
            deliver();
        } else if (running) {
            this.callbacks = callbacks;
            callbacks.onAttach(getTaskState());
        }
    }

    public void detach() {
        callbacks = null;
    }

    /**
     * @return true from start until the result has been handed over
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * @return the state passed to onAttach
     */
    protected Bundle getTaskState() {
        return new Bundle();
    }

    /**
     * Drop the singleton instance
     */
    protected abstract void reset();

    /**
     * Pass a question of the task to the attached callbacks; false if none is attached
     */
    public Boolean onAnythingElse(Object... params) {
        Callbacks c = callbacks;
        return c != null ? c.onAnythingElse(params) : Boolean.FALSE;
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        Callbacks c = callbacks;
        if (c != null)
            c.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Result result) {
        this.result = result;
        finished = true;
        if (callbacks != null)
            deliver();
    }

    private void deliver() {
        Callbacks c = callbacks;
        running = false;
        finished = false;
        callbacks = null;
        reset();
        c.onPostExecute(result);
    }
}
