package imageloader;

import android.app.FragmentManager;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Memory cache of loaded images, shared by all loaders; sizes are in KB.
 */
public final class ImageCache {

    public static ImageCache instance = null;

    public final LruCache<String, BitmapDrawable> memoryCache;

    public ImageCache(int sizeKb) {
        memoryCache = sizeKb > 0 ? new LruCache<String, BitmapDrawable>(sizeKb) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return Math.max(1, value.getBitmap().getByteCount() / 1024);
            }
        } : null;
    }

    /**
     * Returns the shared cache. A size of 0 asks for the existing one and makes none that holds
     * anything.
     */
    public static synchronized ImageCache getInstance(int sizeKb, FragmentManager fragmentManager) {
        if (instance == null || instance.memoryCache == null) {
            instance = new ImageCache(sizeKb);
        }
        return instance;
    }

    public void addBitmapToCache(String key, BitmapDrawable value) {
        if (memoryCache != null) {
            memoryCache.put(key, value);
        }
    }
}
