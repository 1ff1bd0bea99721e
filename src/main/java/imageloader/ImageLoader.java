package imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import logging.Log2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes file paths (String), drawable ids (Integer), picked images (Uri) and downloaded images
 * (ImageSource), sampled down to the loader's size, and hands each result to callback.
 */
public class ImageLoader extends ImageLoader2 {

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
        super(context);
        this.context = context;
        this.imageWidth = width;
        this.imageHeight = height;
    }

    @Override
    public void onLoaded(BitmapDrawable value, Object extra) {
        if (callback != null) {
            callback.onImageLoaded(value, extra);
        }
    }

    @Override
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
                options.inSampleSize = sampleSize(source.width, source.height);
                return BitmapFactory.decodeStream(source.input, null, options);
            }
        } catch (IOException | SecurityException e) {
            Log2.log(0, "cannot load image " + data + ": " + e.getMessage());
        }
        return null;
    }

    /** The largest power of two that keeps the image at least as large as the loader's size. */
    public final int sampleSize(int width, int height) {
        int sample = 1;
        if (imageWidth > 0 && imageHeight > 0) {
            while (width / (sample * 2) >= imageWidth && height / (sample * 2) >= imageHeight) {
                sample *= 2;
            }
        }
        return sample;
    }
}
