/*
 * Describes a panel layout by numeric id and finds its picture, either a JPEG in the app's files
 * directory or a bundled drawable. Files are named layout_<id>.jpg or theme_layout_<id>.jpg, and
 * the static helpers list, test, delete and sort them. getImageSource tries the theme file, then
 * the plain file, then the drawable map, then a fallback image. Each file lookup needs a
 * MainActivity instance and treats its absence as no files.
 */
package app.theme;

import android.content.Context;

import logging.AppLog;
import app.ui.item.ValueItem;
import com.mivofen.dalitouch.MainActivity;
import com.mivofen.dalitouch.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Layout {

    /**
     * Maps a layout id to its bundled drawable. Ids 1 to 5 are the built-in layouts; the -1 entry
     * is left out by getBuiltInLayouts, which keeps only ids of 0 and up. The map is read-only
     * after static init.
     */
    public static final Map<Integer, Integer> LAYOUT_DRAWABLES;

    public final int layoutId;
    /**
     * Only themed layouts look for image files in getImageSource; others go straight to the
     * drawable map.
     */
    public final boolean themed;
    public final ArrayList<ValueItem> widgets = new ArrayList<ValueItem>();

    static {
        final Map<Integer, Integer> drawables = new HashMap<Integer, Integer>();
        drawables.put(
            Integer.valueOf(1),
            Integer.valueOf(R.drawable.layout_6_fields)
        );
        drawables.put(
            Integer.valueOf(2),
            Integer.valueOf(R.drawable.layout_bw)
        );
        drawables.put(
            Integer.valueOf(3),
            Integer.valueOf(R.drawable.layout_color)
        );
        drawables.put(
            Integer.valueOf(4),
            Integer.valueOf(R.drawable.layout_7_fields)
        );
        drawables.put(
            Integer.valueOf(5),
            Integer.valueOf(R.drawable.layout_color_rgbw)
        );
        drawables.put(
            Integer.valueOf(-1),
            Integer.valueOf(R.drawable.layout_add)
        );
        LAYOUT_DRAWABLES = Collections.unmodifiableMap(drawables);
    }

    /**
     * With fromTheme false, "layout_12.jpg" gives the substring "12" between the prefix and
     * ".jpg", so id 12, which is left out when theme_layout_12.jpg exists. Names that do not
     * parse, and ids of 0 or less, are skipped. The result is sorted ascending and is empty when
     * there is no activity or the listing fails. Theme files never match the plain prefix, because
     * startsWith tests the start of the name.
     */
    public static ArrayList<Layout> loadLayoutFiles(final boolean fromTheme) {
        final ArrayList<Layout> layouts = new ArrayList<Layout>();
        final Context ctx = MainActivity.getInstance();
        final File dir =
            ctx != null
            ? ctx.getFilesDir()
            : null
        ;
        final String layoutPrefix =
            fromTheme
            ? "theme_layout_"
            : "layout_"
        ;
        final String[] files =
            dir != null
            ? dir.list(new JpgPrefixFilter(layoutPrefix))
            : null
        ;

        if (files != null) {
            for (final String file : files) {
                try {
                    final int layoutId = Integer.parseInt( // <layoutId>.jpg
                        file.substring(
                            layoutPrefix.length(),
                            file.length() - 4
                        )
                    );
                    if (
                        layoutId > 0
                        && (fromTheme || !hasThemeLayout(layoutId))
                    ) {
                        layouts.add(
                            new Layout(
                                layoutId,
                                true
                            )
                        );
                    }
                } catch (final NumberFormatException e) {
                    continue;
                }
            }
            sortLayouts(layouts);
        }

        return layouts;
    }

    public static void removeThemeLayouts() {
        final Context ctx = MainActivity.getInstance();
        final File dir =
            ctx != null
            ? ctx.getFilesDir()
            : null
        ;
        final File[] files =
            dir != null
            ? dir.listFiles(LayoutFileFilter.THEME_FILTER)
            : null
        ;
        // delete() comes before the && so every file is tried even after a failure, while ok stays
        // false once any delete fails.
        boolean ok = true;
        if (files != null) {
            for (final File file : files) {
                ok = (
                    file.delete()
                    && ok
                );
            }
        }
        if (ok) {
            AppLog.log(
                3,
                "removed all theme layouts"
            );
        } else {
            AppLog.log(
                0,
                "failed to remove theme layouts"
            );
        }
    }

    public Layout(final int layoutId, final boolean themed) {
        this.layoutId = layoutId;
        this.themed = themed;
    }

    /**
     * Adds each src layout whose id is not yet present, at the end and unsorted. Entries already
     * in layouts win. A repeated id inside src keeps its first occurrence, since added entries are
     * checked too.
     */
    public static void mergeLayouts(final ArrayList<Layout> layouts, final ArrayList<Layout> src) {
        for (final Layout other : src) {
            boolean notFound = true;
            for (final Layout layout : layouts) {
                if (layout.layoutId == other.layoutId) {
                    notFound = false;
                    break;
                }
            }
            if (notFound) {
                layouts.add(other);
            }
        }
    }

    /**
     * Built-in layouts are not themed, so their image always comes from the drawable map. Sorting
     * fixes the HashMap's undefined key order.
     */
    public static ArrayList<Layout> getBuiltInLayouts() {
        final ArrayList<Layout> layouts = new ArrayList<Layout>();
        for (final int layoutId : LAYOUT_DRAWABLES.keySet()) {
            if (layoutId >= 0) {
                layouts.add(
                    new Layout(
                        layoutId,
                        false
                    )
                );
            }
        }
        sortLayouts(layouts);
        return layouts;
    }

    /**
     * getFileStreamPath resolves the name inside the app's files directory; the result is null
     * when no activity exists.
     */
    public static File getLayoutFile(final int layoutId) {
        final Context ctx = MainActivity.getInstance();
        return
            ctx != null
            ? ctx.getFileStreamPath(
                String.format(
                    Locale.US,
                    "layout_%d.jpg",
                    Integer.valueOf(layoutId)
                )
            )
            : null
        ;
    }

    public static File getThemeLayoutFile(final int layoutId) {
        final Context ctx = MainActivity.getInstance();
        return
            ctx != null
            ? ctx.getFileStreamPath(
                String.format(
                    Locale.US,
                    "theme_layout_%d.jpg",
                    Integer.valueOf(layoutId)
                )
            )
            : null
        ;
    }

    public static boolean hasLayout(final int layoutId) {
        if (layoutId <= 0) {
            return false;
        }
        if (hasThemeLayout(layoutId)) {
            return true;
        }
        final File file = getLayoutFile(layoutId);
        return file != null && file.exists();
    }

    /**
     * Theme files start with "theme_", so LAYOUT_FILTER leaves them out. Names are turned into
     * absolute paths in place, and a failed listing, such as a missing directory, gives an empty
     * array.
     */
    public static String[] getLayoutPaths(final File dir) {
        final String[] files = dir.list(LayoutFileFilter.LAYOUT_FILTER);
        if (files == null) {
            return new String[0];
        }
        for (int i = 0; i < files.length; ++i) {
            files[i] = new File(dir, files[i]).getAbsolutePath();
        }
        return files;
    }

    public static void sortLayouts(final ArrayList<Layout> layouts) {
        Collections.sort(
            layouts,
            LayoutIdComparator.BY_LAYOUT_ID
        );
    }

    public static boolean hasThemeLayout(final int layoutId) {
        final File file = getThemeLayoutFile(layoutId);
        return file != null && file.exists();
    }

    /**
     * Returns a String path for a file or an Integer resource id. Example: themed id 12 with only
     * layout_12.jpg returns that file's path; unthemed id 3 returns layout_color; id 9 with
     * nothing matching gives layout_unknown.
     */
    public final Object getImageSource() { // String or Integer
        Integer drawable = null;

        if (themed) {
            final File file = getThemeLayoutFile(layoutId);
            if (file != null && file.exists()) {
                return file.getAbsolutePath();
            }
            final File legacy = getLayoutFile(layoutId);
            if (legacy != null && legacy.exists()) {
                return legacy.getAbsolutePath();
            }
        }

        drawable = LAYOUT_DRAWABLES.get(layoutId);
        return
            drawable != null
            ? drawable.intValue()
            : R.drawable.layout_unknown
        ;
    }
}
