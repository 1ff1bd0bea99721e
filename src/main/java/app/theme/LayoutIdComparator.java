/*
 * Orders Layout objects by ascending layoutId through the difference of their ids;
 * Layout.sortLayouts uses the shared instance.
 */
package app.theme;

import java.util.Comparator;

public final class LayoutIdComparator implements Comparator {

    public static final LayoutIdComparator BY_LAYOUT_ID = new LayoutIdComparator();

    @Override
    public final int compare(final Object obj1, final Object obj2) {
        return ((Layout) obj1).layoutId - ((Layout) obj2).layoutId;
    }
}
