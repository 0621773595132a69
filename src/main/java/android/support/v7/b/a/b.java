/*
 * Loads color state lists and drawables for a context. On API 23+ the context's own lookup is
 * used. Below that, a list is looked up in a per-context cache, else inflated from the resource
 * XML and cached, and only when that yields nothing does ContextCompat resolve it. Each cache
 * entry keeps the configuration it was made under and is dropped once that changes. One lock
 * guards the shared cache, and each thread reuses its own TypedValue when checking whether a
 * resource is a plain color.
 */
package android.support.v7.b.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ColorStateListInflaterCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class b {
    /**
     * One scratch TypedValue per thread, so isColorInt can query resources without allocating on
     * every call.
     */
    private static final ThreadLocal<TypedValue> TL_TYPED_VALUE = new ThreadLocal<>();
    // Inflated color state lists per context, keyed by resource id
    private static final WeakHashMap<Context, SparseArray<ColorStateListCacheEntry>> sColorStateCaches = new WeakHashMap<>(0);
    /**
     * Guards every read and write of sColorStateCaches, since WeakHashMap itself is not
     * synchronized; its weak keys let a context's entries go once the context is unreachable.
     */
    private static final Object sColorStateCacheLock = new Object();

    private static class ColorStateListCacheEntry {
        final ColorStateList value;
        final Configuration configuration;

        ColorStateListCacheEntry(ColorStateList colorStateList, Configuration configuration) {
            this.value = colorStateList;
            this.configuration = configuration;
        }
    }

    public static ColorStateList a(Context context, int i) {
        // API 23 and up resolve themed color state lists natively, so the cache is bypassed
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(i);
        }
        ColorStateList colorStateList = getCachedColorStateList(context, i);
        if (colorStateList != null) {
            return colorStateList;
        }
        // Cache miss or stale entry: only a successful inflation is cached, so a null result is
        // retried on the next call.
        colorStateList = inflateColorStateList(context, i);
        if (colorStateList != null) {
            addColorStateListToCache(context, i, colorStateList);
            return colorStateList;
        }
        // Reached when the id is a plain color or inflation failed.
        return ContextCompat.getColorStateList(context, i);
    }

    public static Drawable b(Context context, int i) {
        return AppCompatDrawableManager.get().getDrawable(context, i);
    }

    private static ColorStateList inflateColorStateList(Context context, int i) {
        // A plain color has no XML to parse, so null sends the caller to the ContextCompat
        // fallback.
        if (isColorInt(context, i)) {
            return null;
        }
        Resources resources = context.getResources();
        XmlResourceParser xml = resources.getXml(i);
        // Any parse failure is logged and swallowed, returning null so the caller falls back as
        // well.
        try {
            return ColorStateListInflaterCompat.createFromXml(resources, xml, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        }
    }

    private static ColorStateList getCachedColorStateList(Context context, int i) {
        synchronized (sColorStateCacheLock) {
            SparseArray<ColorStateListCacheEntry> sparseArray = sColorStateCaches.get(context);
            if (sparseArray != null && sparseArray.size() > 0) {
                ColorStateListCacheEntry entry = sparseArray.get(i);
                if (entry != null) {
                    // An entry built under another configuration, for example before a rotation or
                    // locale change, is removed and treated as a miss, so the caller re-inflates
                    // against current resources.
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.value;
                    }
                    sparseArray.remove(i);
                }
            }
            return null;
        }
    }

    private static void addColorStateListToCache(Context context, int i, ColorStateList colorStateList) {
        synchronized (sColorStateCacheLock) {
            SparseArray<ColorStateListCacheEntry> sparseArray = sColorStateCaches.get(context);
            if (sparseArray == null) {
                sparseArray = new SparseArray<>();
                sColorStateCaches.put(context, sparseArray);
            }
            // The current configuration is stored alongside the value so getCachedColorStateList
            // can detect staleness later.
            sparseArray.append(i, new ColorStateListCacheEntry(colorStateList, context.getResources().getConfiguration()));
        }
    }

    // True if the resource is a plain color value rather than a color state list
    private static boolean isColorInt(Context context, int i) {
        Resources resources = context.getResources();
        TypedValue value = getTypedValue();
        // Passing true resolves references, so an id that points at another color still reports
        // the final value's type.
        resources.getValue(i, value, true);
        // Every color int type lies between TYPE_FIRST_COLOR_INT and TYPE_LAST_COLOR_INT
        // inclusive.
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    private static TypedValue getTypedValue() {
        TypedValue typedValue = TL_TYPED_VALUE.get();
        if (typedValue != null) {
            return typedValue;
        }
        typedValue = new TypedValue();
        TL_TYPED_VALUE.set(typedValue);
        return typedValue;
    }
}
