package de.ixnovo.kaidroid.tasks;

import android.os.Bundle;

/**
 * Result of a KaiDroidAsyncTask: the value, or the error the task ran into, and the task state
 * handed on to the next screen.
 */
public class KaiDroidAsyncTaskResult<T> {
    private T result;
    private Throwable error;
    private Bundle taskState;

    public KaiDroidAsyncTaskResult() {
    }

    public KaiDroidAsyncTaskResult(T result) {
        this.result = result;
    }

    public KaiDroidAsyncTaskResult(T result, Bundle taskState) {
        this.result = result;
        this.taskState = taskState;
    }

    public KaiDroidAsyncTaskResult(Throwable error) {
        this.error = error;
    }

    /**
     * @return the value of the task
     * @throws Throwable the error the task ran into
     */
    public T getResult() throws Throwable {
        if (error != null)
            throw error;
        return result;
    }

    /**
     * @return the task state, an empty Bundle if the task gave none (Intent.putExtras needs one)
     */
    public Bundle getTaskState() {
        return taskState != null ? taskState : new Bundle();
    }
}
