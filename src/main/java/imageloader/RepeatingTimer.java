package imageloader;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread after delay ms, and again every delay ms while repeating is
 * set. Removing task from handler stops it.
 */
public final class RepeatingTimer {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable task;
    public long delay = 0;
    public boolean repeating = false;

    public RepeatingTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (repeating) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }

    public void start() {
        handler.removeCallbacks(task);
        handler.postDelayed(task, delay);
    }
}
