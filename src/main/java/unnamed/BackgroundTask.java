package unnamed;

import android.os.AsyncTask;
import android.os.Build;

/**
 * Execute task in the background
 */
public class BackgroundTask extends AsyncTask<Void, Void, Void> {

    /**
     * This method is invoked on the background thread.
     *
     * @param params none
     * @return an optional result
     */
    protected Void doWork(Void... params) {
        return null;
    }

    /**
     * Execute this task, on the thread pool executor where available.
     *
     * @param params parameters for the {@link #doWork(Void... params)} call.
     * @return self
     */
    public AsyncTask<Void, Void, Void> startTask(Void... params) {
        // From Honeycomb on, execute() runs tasks one after another. The thread pool is requested
        // explicitly so that tasks can run in parallel.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? executeOnExecutor(THREAD_POOL_EXECUTOR, params)
                : super.execute(params);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Subclasses override doWork; by default it does nothing and returns null.
        return doWork(params);
    }
}
