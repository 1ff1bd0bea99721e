/*
 * Wraps one fetchThemes call, with its listener and retry count fixed at construction, in a
 * Runnable that an executor or thread can run later.
 */
package imageloader;

import app.theme.ThemeManager;

/** Fetches the theme list off the main thread. */
public final class ThemeLoadTask implements Runnable {

    public final ThemeManager manager;
    public final ThemeManager.ThemeListener listener;
    public final int retry;

    public ThemeLoadTask(ThemeManager manager, ThemeManager.ThemeListener listener, int retry) {
        this.manager = manager;
        this.listener = listener;
        this.retry = retry;
    }

    @Override
    public void run() {
        manager.fetchThemes(listener, retry);
    }
}
