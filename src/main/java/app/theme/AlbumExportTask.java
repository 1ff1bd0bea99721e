/*
 * Exports each built-in layout image as a JPEG into a directory, then asks the media scanner to
 * index the files. doInBackground walks getBuiltInLayouts in ascending id order, looks up each
 * drawable in LAYOUT_DRAWABLES and writes layout_<id>.jpg. An IOException for one layout is logged
 * and the loop goes on with the next. onPostExecute passes the absolute paths from
 * Layout.getLayoutPaths to MediaScannerConnection.
 */
package app.theme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;

import logging.AppLog;
import com.mivofen.dalitouch.MainActivity;
import imageloader.BackgroundTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public final class AlbumExportTask extends BackgroundTask {

    public final File dir;
    public final MainActivity activity;

    public AlbumExportTask(final File dir, final MainActivity activity) {
        this.dir = dir;
        this.activity = activity;
    }

    @Override
    public final Object doInBackground() {
        AppLog.log(
            3,
            String.format(
                "creating album \"%s\"",
                dir.getAbsolutePath()
            )
        );
        for (final Layout layout : Layout.getBuiltInLayouts()) {
            final int layoutId = layout.layoutId;
            // Locale.US keeps the digits ASCII whatever the device locale, so layoutId 4 gives
            // "layout_4.jpg".
            final File out = new File(
                dir,
                String.format(
                    Locale.US,
                    "layout_%d.jpg",
                    Integer.valueOf(layoutId)
                )
            );
            FileOutputStream stream = null;
            AppLog.log(
                3,
                String.format(
                    "saving layout \"%s\" to album",
                    out.getAbsolutePath()
                )
            );
            try {
                // An id missing from the map becomes an IOException, so it takes the same
                // log-and-continue path as a write error and no file is opened for it.
                final Integer resId = Layout.LAYOUT_DRAWABLES.get(layoutId);
                if (resId == null) {
                    throw new IOException(
                        "cannot get drawable"
                    );
                }

                stream = new FileOutputStream(out);
                final Bitmap bitmap = BitmapFactory.decodeResource(
                    activity.getResources(),
                    resId.intValue()
                );

                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            } catch (final IOException e) {
                AppLog.log(
                    0,
                    String.format(
                        "failed to write layout \"%s\": %s",
                        out.getAbsolutePath(),
                        e.getMessage()
                    )
                );
            } finally {
                // The stream is closed on success and on failure alike; a failing close is
                // swallowed so the remaining layouts are still exported.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (final IOException ee) {
                    }
                }
            }
        }

        return null;
    }

    @Override
    public final void onPostExecute(final Object result) {
        // The paths come from a new listing, so any other layout_*.jpg already in dir is scanned
        // too. The null MIME types let the scanner go by the file extension, and the null callback
        // means no completion notice.
        MediaScannerConnection.scanFile(
            activity,
            Layout.getLayoutPaths(dir),
            null,
            null
        );
    }
}
