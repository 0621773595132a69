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
    private static final ThreadLocal<TypedValue> a = new ThreadLocal();
    // Inflated color state lists per context, keyed by resource id
    private static final WeakHashMap<Context, SparseArray<a_2>> b = new WeakHashMap(0);
    private static final Object c = new Object();

    private static class a_2 {
        final ColorStateList a;
        final Configuration b;

        a_2(ColorStateList colorStateList, Configuration configuration) {
            this.a = colorStateList;
            this.b = configuration;
        }
    }

    /**
     * From API 23 the framework resolves themed color state lists itself, so the cache and the
     * local inflater are only used below that.
     */
    public static ColorStateList a(Context context, int i) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(i);
        }
        ColorStateList colorStateList = d(context, i);
        if (colorStateList != null) {
            return colorStateList;
        }
        // Only a list inflated here is cached; the framework fallback result is not stored.
        colorStateList = c(context, i);
        if (colorStateList != null) {
            a(context, i, colorStateList);
            return colorStateList;
        }
        return ContextCompat.getColorStateList(context, i);
    }

    public static Drawable b(Context context, int i) {
        return AppCompatDrawableManager.get().getDrawable(context, i);
    }

    private static ColorStateList c(Context context, int i) {
        // Plain color values are skipped so that the framework resolves them instead of the XML
        // inflater.
        if (e(context, i)) {
            return null;
        }
        Resources resources = context.getResources();
        XmlResourceParser xml = resources.getXml(i);
        try {
            return ColorStateListInflaterCompat.createFromXml(resources, xml, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        }
    }

    private static ColorStateList d(Context context, int i) {
        // The cache map is shared across threads, so every read and write holds the same lock.
        synchronized (c) {
            SparseArray sparseArray = (SparseArray) b.get(context);
            if (sparseArray != null && sparseArray.size() > 0) {
                a_2 entry = (a_2) sparseArray.get(i);
                if (entry != null) {
                    // An entry made under another configuration, such as a different orientation
                    // or night mode, is dropped and reported as a miss so it gets inflated again.
                    if (entry.b.equals(context.getResources().getConfiguration())) {
                        ColorStateList colorStateList = entry.a;
                        return colorStateList;
                    }
                    sparseArray.remove(i);
                }
            }
            return null;
        }
    }

    private static void a(Context context, int i, ColorStateList colorStateList) {
        synchronized (c) {
            SparseArray sparseArray = (SparseArray) b.get(context);
            if (sparseArray == null) {
                sparseArray = new SparseArray();
                b.put(context, sparseArray);
            }
            // append is meant for keys larger than those already present; otherwise it falls back
            // to a normal put.
            sparseArray.append(i, new a_2(colorStateList, context.getResources().getConfiguration()));
        }
    }

    // True if the resource is a plain color value rather than a color state list
    private static boolean e(Context context, int i) {
        Resources resources = context.getResources();
        TypedValue value = a();
        resources.getValue(i, value, true);
        // Types 28 to 31 are the TypedValue color types (argb8, rgb8, argb4, rgb4).
        return value.type >= 28 && value.type <= 31;
    }

    /**
     * Reuses one TypedValue per thread to avoid an allocation on every lookup.
     */
    private static TypedValue a() {
        TypedValue typedValue = (TypedValue) a.get();
        if (typedValue != null) {
            return typedValue;
        }
        typedValue = new TypedValue();
        a.set(typedValue);
        return typedValue;
    }
}
