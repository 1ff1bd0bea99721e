/*
 * progress is read as a fraction, where 1.0 or more means done; only then is the engine status
 * refreshed. A non-null callback must be a PinCallback, which receives the progress and the
 * success flag.
 */
package app.theme;

import com.mivofen.dalitouch.MainActivity;

/**
 * Passes progress on to the listener and refreshes the status once complete.
 */
public final class ProgressRunnable implements Runnable {

    public final double progress;
    public final MainActivity activity;
    public final ThemeManager.LayoutListener callback;
    public final boolean success;

    public ProgressRunnable(
        final double progress,
        final MainActivity activity,
        final ThemeManager.LayoutListener callback,
        final boolean success
    ) {
        this.progress = progress;
        this.activity = activity;
        this.callback = callback;
        this.success = success;
    }

    @Override
    public final void run() {
        if (
            progress >= 1.0d
            && activity.engine != null
        ) {
            activity.engine.refreshStatus();
        }

        if (callback != null) {
            ((PinCallback) callback).updateInstallProgress(progress, success);
        }
    }
}
