/*
 * Resolves color state lists and drawables by resource id. From API 23 on, color lookups go
 * straight to the framework. Below that, a per-Context cache holds inflated lists keyed by
 * resource id and tagged with the Configuration they were inflated under, with cacheLock guarding
 * it. On a cache miss, the resource is resolved into a reusable per-thread TypedValue and inflated
 * from XML when it is not a plain color. The result is then cached and returned, and a null result
 * falls back to Resources.getColorStateList. Drawables are delegated to AppCompatDrawableManager.
 */
package compat.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import widget.AppCompatDrawableManager;

import java.util.WeakHashMap;

@SuppressLint("RestrictedAPI")
public final class AppCompatResources {
    private static final String TAG = "AppCompatResources";

    /**
     * Each thread reuses its own TypedValue across calls, so concurrent callers never overwrite
     * each other's lookup.
     */
    public static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();

    /**
     * Weak keys let a Context's entries disappear once that Context is garbage collected.
     */
    public static final WeakHashMap<Context,SparseArray<ColorStateListCacheEntry>> colorStateListCache = new WeakHashMap<>(0);
    /**
     * Guards every read and write of colorStateListCache, since neither WeakHashMap nor
     * SparseArray is thread-safe.
     */
    public static final Object cacheLock = new Object();

    public static ColorStateList getColorStateList(final Context context, final int resId) {
        ColorStateList list = null;
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        } else {
            synchronized (cacheLock) {
                final SparseArray<ColorStateListCacheEntry> entries = colorStateListCache.get(context);
                if (entries != null && entries.size() > 0) {
                    final ColorStateListCacheEntry entry = entries.get(resId);
                    if (entry != null) {
                        // An entry built under a different configuration is removed, so the list
                        // is inflated again against the current resources.
                        if (entry.configuration.equals(context.getResources().getConfiguration())) {
                            list = entry.colorStateList;
                        } else {
                            entries.remove(resId);
                        }
                    }
                }
            }
            // The lock is not held during inflation, so two threads that miss at the same time may
            // both inflate the same id.
            if (list != null) {
                return list;
            } else {
                final Resources resources = context.getResources();
                TypedValue value = typedValueCache.get();
                if (value == null) {
                    value = new TypedValue();
                    typedValueCache.set(value);
                }
                // The true argument follows resource references to their final value before the
                // type is checked.
                resources.getValue(resId, value, true);
                // plain color values are left to the framework, only XML resources get inflated here
                if (!(value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
                    final XmlResourceParser xml = resources.getXml(resId);
                    try {
                        list = ColorStateList.createFromXml(resources, xml, context.getTheme());
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to inflate ColorStateList, leaving it to the framework", e);
                    }
                }
                if (list != null) {
                    synchronized (cacheLock) {
                        SparseArray<ColorStateListCacheEntry> entries = colorStateListCache.get(context);
                        if (entries == null) {
                            entries = new SparseArray<>();
                            colorStateListCache.put(context, entries);
                        }
                        // The current Configuration is stored with the list, which the
                        // configuration check above compares against.
                        entries.append(resId, new ColorStateListCacheEntry(list, context.getResources().getConfiguration()));
                    }
                    return list;
                } else {
                    return Build.VERSION.SDK_INT >= 23 ? context.getColorStateList(resId) : context.getResources().getColorStateList(resId);
                }
            }
        }
    }

    public static Drawable getDrawable(final Context context, final int resId){
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }

    /**
     * Pairs an inflated list with the Configuration it was created under.
     */
    public static final class ColorStateListCacheEntry{
        public final ColorStateList colorStateList;
        public final Configuration configuration;

        public ColorStateListCacheEntry(ColorStateList stateList, Configuration configuration) {
            this.colorStateList = stateList;
            this.configuration = configuration;
        }
    }

}
