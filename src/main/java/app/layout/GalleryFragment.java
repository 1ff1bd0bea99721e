/*
 * Base fragment for image grids. setupGrid picks two or three columns from the physical screen
 * diagonal, sizes tiles to that column width, and builds an ImageLoader whose callback is a
 * PinCallback made from this fragment with id 2. onThumbnailLoaded is an empty hook for
 * subclasses, and getController returns the activity's engine, or null without an activity
 * instance.
 */
package app.layout;

import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.widget.GridView;

import app.theme.DaliEngine;
import app.theme.PinCallback;
import com.mivofen.dalitouch.MainActivity;
import com.mivofen.dalitouch.R;
import imageloader.ImageCache;
import imageloader.ImageLoader;

public class GalleryFragment extends PickerFragment {

    public void onThumbnailLoaded(BitmapDrawable drawable, Object id) {
    }

    public ImageLoader imageLoader;

    public int columnWidth;
    public int imageSize;

    public final void setupGrid(GridView gridView) {
        final MainActivity activity = MainActivity.getInstance();
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        double screenSize = 0f;
        // Diagonal in inches is pixels over dpi per axis. With a non-positive dpi the size stays
        // 0, giving two columns. E.g. 1080 by 1920 px at 420 dpi gives about 2.57 by 4.57 inches,
        // a diagonal near 5.2, so two columns.
        if (dm.xdpi > 0f && dm.ydpi > 0f) {
            final float x = dm.widthPixels / dm.xdpi;
            final float y = dm.heightPixels / dm.ydpi;
            screenSize = Math.sqrt(Math.pow(x, 2.0) + Math.pow(y, 2.0));
        }
        final float padding = getResources().getDimension(R.dimen.activity_horizontal_margin);
        final int numColumns = screenSize < 6f ? 2 : 3;
        // One padding per gap, counting both outer edges: 1080 px wide, 16 px padding and 2
        // columns gives (1080 - 3 * 16) / 2 = 516.
        columnWidth = (int) ((dm.widthPixels - ((numColumns + 1) * padding)) / numColumns);
        activity.loadImageSize();
        // loadImageSize is called just before, so imageAspectRatio is set when the tile height is
        // derived from it.
        imageSize = (int) (columnWidth * activity.imageAspectRatio);

        imageLoader = new ImageLoader(activity, columnWidth, imageSize, 2);
        imageLoader.callback = new PinCallback(this, 2);

        // init cache
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // maxMemory is in bytes, so this is kilobytes less a 40 MB reserve; with a heap of 40 MB
        // or less no cache is attached.
        cacheSize = cacheSize - 40 /* Mb */ * 1024;
        if (cacheSize > 0) {
            imageLoader.cache = ImageCache.getInstance(cacheSize, activity.getFragmentManager());
        }

        imageLoader.crossFade = true;

        gridView.setNumColumns(numColumns);
        gridView.setColumnWidth(columnWidth);
        gridView.setStretchMode(GridView.NO_STRETCH);
        // Padding with clipToPadding off lets items scroll into the padded edges, and the spacing
        // equals the padding so inner gaps match the outer margin.
        gridView.setPadding((int) padding, (int) padding, (int) padding, (int) padding);
        gridView.setClipToPadding(false);
        gridView.setHorizontalSpacing((int) padding);
        gridView.setVerticalSpacing((int) padding);
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setHorizontalScrollBarEnabled(false);
    }

    public final DaliEngine getController() {
        final MainActivity activity = MainActivity.getInstance();
        return activity != null ? activity.engine : null;
    }
}
