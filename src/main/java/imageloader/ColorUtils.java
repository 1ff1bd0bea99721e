package imageloader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import logging.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Image files and the colours taken from images. */
public final class ColorUtils {

    /**
     * Writes the drawable's bitmap to file as a JPEG; a null drawable removes the file. The shared
     * cache forgets the file's old image. Then runs done, if given.
     */
    public static void saveDrawable(File file, BitmapDrawable drawable, Runnable done) {
        final Bitmap bitmap = drawable != null ? drawable.getBitmap() : null;
        if (bitmap == null) {
            if (file.exists() && !file.delete()) {
                AppLog.log(1, "failed to delete " + file.getAbsolutePath());
            }
        } else {
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                AppLog.log(0, "failed to write " + file.getAbsolutePath() + ": " + e.getMessage());
            }
        }
        final ImageCache cache = ImageCache.instance;
        if (cache != null && cache.memoryCache != null) {
            cache.memoryCache.remove(file.getAbsolutePath());
        }
        if (done != null) {
            done.run();
        }
    }

    /**
     * The bitmap's average colour, with alpha (0 to 1) as its alpha; transparent for no bitmap.
     */
    public static int averageColor(float alpha, Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return Color.TRANSPARENT;
        }
        // Every step-th pixel in both directions, about 64 along the longer side.
        final int step = Math.max(1, Math.max(bitmap.getWidth(), bitmap.getHeight()) / 64);
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < bitmap.getHeight(); y += step) {
            for (int x = 0; x < bitmap.getWidth(); x += step) {
                final int pixel = bitmap.getPixel(x, y);
                r += Color.red(pixel);
                g += Color.green(pixel);
                b += Color.blue(pixel);
                n++;
            }
        }
        return Color.argb(Math.round(alpha * 255f), (int) (r / n), (int) (g / n), (int) (b / n));
    }

    /**
     * True for a light colour, one that black text reads well on; its callers put black on it.
     */
    public static boolean isLight(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) > 127.5;
    }
}
