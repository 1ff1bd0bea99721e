/*
 * Accepts .jpg names with one of two prefixes: type 0 accepts layout_*.jpg and any other type
 * accepts theme_layout_*.jpg. The two shared instances serve Layout's listing and deletion
 * helpers.
 */
package app.theme;

import java.io.File;
import java.io.FilenameFilter;

public final class LayoutFileFilter implements FilenameFilter {

    public static final LayoutFileFilter LAYOUT_FILTER = new LayoutFileFilter(0);
    public static final LayoutFileFilter THEME_FILTER = new LayoutFileFilter(1);

    public final int type;

    public LayoutFileFilter(int type) {
        this.type = type;
    }

    @Override
    public final boolean accept(final File file, final String fileName) {
        switch (type) {
            // Names starting with "theme_layout_" fail this prefix, so the two patterns never
            // overlap.
            case 0: {
                return (
                    fileName.startsWith("layout_")
                    && fileName.endsWith(".jpg")
                );
            }
            default: {
                return (
                    fileName.startsWith("theme_layout_")
                    && fileName.endsWith(".jpg")
                );
            }
        }
    }
}
