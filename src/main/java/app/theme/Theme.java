/*
 * Holds a theme's metadata and layouts and compares it with the theme recorded in preferences.
 * isUpdateAvailable is true only when themeId equals the stored id and either state is 3 or
 * timestamp is later than the stored install time.
 */
package app.theme;

import java.util.ArrayList;
import java.util.Date;

public final class Theme {

    /**
     * Always themed; width and height start at 0.
     */
    public final static class ThemeLayout extends Layout {

        public int width = 0;
        public int height = 0;

        public ThemeLayout(final int layoutId) {
            super(
                layoutId,
                true
            );
        }
    }

    public final int themeId;
    public String name;
    public String description;

    public Date timestamp;
    public ArrayList<ThemeLayout> layouts;
    public boolean shared;
    public int state;
    public boolean useNameAsTitle;
    public boolean enableLayouts;
    public boolean enableDemoMode;

    public Theme(final int themeId) {
        this.themeId = themeId;
        // timestamp starts as the moment of construction.
        timestamp = new Date();
        layouts = new ArrayList<ThemeLayout>();
        state = 0;
    }

    public final Date getThemeDate() {
        // The preference holds seconds, and multiplying by 1000 gives Date milliseconds, so 1500
        // becomes 1,500,000.
        if (themeId == PrefsHelper.getIntPref("themeId")) {
            return new Date(
                PrefsHelper.getLongPref("themeTimestamp") * 1000L
            );
        } else {
            return null;
        }
    }

    public final boolean isUpdateAvailable() {
        final Date currentDate = getThemeDate();
        return currentDate != null && (
            state == 3
            || timestamp.compareTo(currentDate) > 0
        );
    }
}
