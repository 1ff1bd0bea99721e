/*
 * Loads images for views through a shared memory cache keyed by data.toString(): display reports a
 * cache hit at once, and on a miss starts a LoadTask and puts an AsyncDrawable into the view. That
 * drawable links the view to its latest task. getLoadTask reads it back, display uses it to skip a
 * repeat request or mark an older task cancelled, and the task checks it before decoding and
 * before setting its image. Results, null for null data or a task marked cancelled, reach callback
 * through onLoaded.
 */
package imageloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.util.LruCache;
import android.widget.ImageView;

import logging.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Loads bitmaps off the UI thread into ImageViews. Results are cached under data.toString(), and
 * each view is tied to at most one pending load. Decodes file paths (String), drawable ids
 * (Integer), picked images (Uri) and downloaded images (ImageSource), sampled down to the loader's
 * size, and hands each result to callback.
 */
public class ImageLoader {

    /**
     * drawable is null for null data, a failed or skipped decode, or a task marked cancelled; data
     * is the caller's extra object, not the loaded data.
     */
    public interface ImageCallback {
        void onImageLoaded(BitmapDrawable drawable, Object data);
    }

    /** A downloaded image: its stream, read once, and its width and height as the server gives them. */
    public static final class ImageSource {
        public final InputStream input;
        public final int width;
        public final int height;

        public ImageSource(InputStream input, int width, int height) {
            this.input = input;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * May be null; display then never finds a hit and always starts a task, and tasks store
     * nothing.
     */
    public ImageCache cache;
    public Resources resources;
    /**
     * Shown in the view while a load runs, and kept as the background during a cross-fade.
     */
    public Bitmap loadingBitmap;
    public boolean crossFade;
    /**
     * doInBackground enters this monitor before it decodes, so any thread holding it holds back
     * every load.
     */
    public final Object lock;

    public final Context context;
    /** Size to sample down to; 0 keeps the full size. */
    public final int imageWidth;
    public final int imageHeight;
    public ImageCallback callback = null;

    public ImageLoader(Context context) {
        this(context, 0, 0, 0);
    }

    /** The last argument is the caller's scale hint; decoding follows width and height alone. */
    public ImageLoader(Context context, int width, int height, int scale) {
        this.loadingBitmap = null;
        this.crossFade = false;
        this.lock = new Object();

        this.resources = context.getResources();
        this.context = context;
        this.imageWidth = width;
        this.imageHeight = height;
    }

    public void onLoaded(BitmapDrawable value, Object extra) {
        if (callback != null) {
            callback.onImageLoaded(value, extra);
        }
    }

    /**
     * Returns null for any other data type, an undecodable source or a logged exception. Every
     * branch but ImageSource reads its source twice: once for bounds alone, once for pixels.
     */
    public Bitmap processBitmap(Object data) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            if (data instanceof String) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile((String) data, options);
                options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeFile((String) data, options);
            } else if (data instanceof Integer) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(resources, (Integer) data, options);
                options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeResource(resources, (Integer) data, options);
            } else if (data instanceof Uri) {
                // A bounds pass consumes the stream, so the second pass opens the Uri again.
                try (InputStream bounds = context.getContentResolver().openInputStream((Uri) data)) {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(bounds, null, options);
                }
                options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
                options.inJustDecodeBounds = false;
                try (InputStream input = context.getContentResolver().openInputStream((Uri) data)) {
                    return BitmapFactory.decodeStream(input, null, options);
                }
            } else if (data instanceof ImageSource) {
                final ImageSource source = (ImageSource) data;
                // The stream can be read once only, so the given width and height stand in for a
                // bounds pass.
                options.inSampleSize = sampleSize(source.width, source.height);
                return BitmapFactory.decodeStream(source.input, null, options);
            }
        } catch (IOException | SecurityException e) {
            AppLog.log(0, "cannot load image " + data + ": " + e.getMessage());
        }
        return null;
    }

    /** The largest power of two that keeps the image at least as large as the loader's size. */
    public final int sampleSize(int width, int height) {
        // With a 1000x800 image and a 200x150 loader: halving to 500x400 and to 250x200 still
        // fits, but 125 < 200 stops the loop, so the sample is 4. A zero loader size leaves it at
        // 1.
        int sample = 1;
        if (imageWidth > 0 && imageHeight > 0) {
            while (width / (sample * 2) >= imageWidth && height / (sample * 2) >= imageHeight) {
                sample *= 2;
            }
        }
        return sample;
    }

    public final void display(Object data, ImageView imageView, Object extra) {

        // The callback hears of null data at once; the view is left as it is.
        if(data == null){
            onLoaded(null, extra);
            return;
        }

        BitmapDrawable value = null;
        if (cache != null) {
            // Must match the key doInBackground stores under, so different data objects with equal
            // toString share one entry.
            final String key = data.toString();
            final LruCache memoryCache = cache.memoryCache;
            if (memoryCache != null) value = (BitmapDrawable) memoryCache.get(key);
        }

        if (cache != null && value != null) {
            if (imageView != null) imageView.setImageDrawable(value);
            onLoaded(value, extra);
        } else {
            final LoadTask task = getLoadTask(imageView);
            final boolean cancel;

            // Equal data already pending starts nothing, and this call's extra is not reported;
            // the pending task reports its own. Other data marks the old task cancelled so it
            // reports null. With no view, getLoadTask returns null and every call starts a task.
            if (task != null) {
                if (task.data != null && task.data.equals(data)) {
                    cancel = false;
                } else {
                    task.cancelled = true;
                    cancel = true;
                }
            } else {
                cancel = true;
            }

            if (cancel) {
                final LoadTask loadTask = new LoadTask(data, imageView, extra);
                // Putting the placeholder in the view is what ties the view to loadTask for the
                // checks that follow.
                if (imageView != null) imageView.setImageDrawable(new AsyncDrawable(resources, loadingBitmap, loadTask));
                loadTask.execute();
            }
        }
    }

    /**
     * Null for a null view, a drawable not made by display, or a task already collected.
     */
    public static LoadTask getLoadTask(final ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.taskRef.get();
            }
        }

        return null;
    }

    /**
     * One load. It holds its view weakly, so a view that is gone skips the decode.
     */
    @SuppressLint("StaticFieldLeak")
    public final class LoadTask extends BackgroundTask{
        public final Object extra, data;
        public final WeakReference<ImageView> imageViewRef;
        public final boolean noView;

        @Override
        public final Object doInBackground() {
            synchronized (lock) {
            }

            Bitmap bitmap = null;

            // Decodes only if not cancelled and, for a view, only while the view still points at
            // this task; a reused or collected view gets null.
            if (!cancelled) {
                if (noView) {
                    bitmap = processBitmap(data);
                } else {
                    final ImageView imageView = imageViewRef.get();
                    final LoadTask task = getLoadTask(imageView);
                    if (this == task && imageView != null) {
                        bitmap = processBitmap(data);
                    }
                }
            }

            BitmapDrawable value = null;

            if (bitmap != null) {
                value = new BitmapDrawable(resources, bitmap);
                // Stored before onPostExecute looks at cancelled, so a later display of the same
                // data hits the cache.
                if (cache != null) cache.addBitmapToCache(data.toString(), value);
            }

            return value;
        }

        @Override
        public final void onPostExecute(final Object o) {
            BitmapDrawable value = (BitmapDrawable) o;

            // A task marked cancelled after decoding still reports, but with null.
            if (cancelled) {
                value = null;
            }

            onLoaded(value, extra);
            final ImageView imageView = imageViewRef.get();
            final LoadTask bitmapWorkerTask = getLoadTask(imageView);

            // Only the view's current task may set its image, so a stale result never covers a
            // newer one.
            if (this == bitmapWorkerTask) {
                if (value != null && imageView != null) {
                    // Fades from transparent to the image over 200 ms; the loading bitmap as
                    // background shows through during the fade.
                    if (crossFade) {
                        final Drawable[] args = new Drawable[2];
                        args[0] = new ColorDrawable(android.graphics.Color.TRANSPARENT);
                        args[1] = value;

                        TransitionDrawable td = new TransitionDrawable(args);

                        if (loadingBitmap != null) {
                            imageView.setBackground(new BitmapDrawable(resources, loadingBitmap));
                        }

                        imageView.setImageDrawable(td);
                        td.startTransition(200);
                    } else {
                        imageView.setImageDrawable(value);
                    }
                }
            }
        }

        @Override
        public final void onCancelled(final Object o) {
            // Wakes any thread waiting on lock.
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        public LoadTask(Object data, ImageView imageView, Object extra) {
            this.extra = extra;
            this.data = data;
            // Tells a view-less load from one whose view was collected, since both leave
            // imageViewRef empty.
            this.noView = imageView == null;
            this.imageViewRef = new WeakReference<ImageView>(imageView);
        }

    }

    /**
     * The weak reference keeps the view's drawable from holding a finished task alive.
     */
    public static final class AsyncDrawable extends BitmapDrawable {
        public final WeakReference<LoadTask> taskRef;

        public AsyncDrawable(Resources resources, Bitmap bitmap, LoadTask imageTask) {
            super(resources, bitmap);
            this.taskRef = new WeakReference<LoadTask>(imageTask);
        }
    }
}
