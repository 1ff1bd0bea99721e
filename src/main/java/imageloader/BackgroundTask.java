/*
 * Work goes to one shared cached thread pool and the result comes back through a Handler on the
 * main looper. cancelled is read only after doInBackground returns, so setting it never stops the
 * work; it only picks which callback gets the result.
 */
package imageloader;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread, then onPostExecute, or onCancelled once cancelled is
 * set, on the main thread with the result.
 */
public abstract class BackgroundTask {

    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Volatile, so a set made on one thread is seen by both the worker and the main thread.
     */
    public volatile boolean cancelled = false;

    public abstract Object doInBackground();

    public void onPostExecute(Object result) {
    }

    public void onCancelled(Object result) {
    }

    public final void execute() {
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Object result = doInBackground();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // A cancel set while the work ran still takes effect here, since the flag
                        // is read only when the posted runnable runs.
                        if (cancelled) {
                            onCancelled(result);
                        } else {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
    }
}
