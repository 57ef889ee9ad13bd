package us.renmeto.imageloader;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The AsyncTask the loader's tasks extend: they take Object parameters and return an Object.
 */
abstract class BackgroundTask extends AsyncTask<Object, Void, Object> {

    /**
     * Icon loads run on two threads of their own, not on AsyncTask's shared serial executor.
     */
    static final Executor TASK_EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * Cancels the task, interrupting its thread if it is running.
     */
    public final void cancel() {
        cancel(true);
    }
}
