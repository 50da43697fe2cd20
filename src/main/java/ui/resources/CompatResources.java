/*
 * Loads color state lists and drawables for a Context. On API 23 and up, color state lists come
 * straight from the Context. Below that, getColorStateList first checks a per-Context cache. On a
 * miss it inflates the XML resource itself and caches the result with a copy of the current
 * configuration, falling back to ContextCompat when inflation returns null. A cached entry is
 * removed when its configuration no longer matches, and all cache access holds cacheLock.
 */
package ui.resources;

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

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

/**
 * Helper for loading color state lists and drawables; before API 23 color
 * state list resources are inflated and cached here.
 */
@SuppressLint("RestrictedAPI")
public final class CompatResources {

	/**
	 * One reusable TypedValue per thread, so isColorResource allocates at most once per thread.
	 */
	private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();

	/**
	 * WeakHashMap keys are weak, so a Context that is otherwise unreachable can be collected
	 * together with its cached lists.
	 */
	private static final WeakHashMap<Context, SparseArray<ColorEntry>>
		colorCache = new WeakHashMap<>(0);

	private static final Object cacheLock = new Object();

	private static void cacheColorStateList(Context context, int resId, ColorStateList entry) {
		synchronized (cacheLock) {
			SparseArray<ColorEntry> entries = CompatResources.colorCache.get(context);
			if (entries == null) {
				entries = new SparseArray<>();
				colorCache.put(context, entries);
			}
			// The configuration is copied so that later changes to the live Configuration object
			// cannot make an old entry look current.
			entries.append(resId, new ColorEntry(entry, new Configuration(context.getResources().getConfiguration())));
		}
	}

	private static class ColorEntry {
		final ColorStateList colorStateList;
		final Configuration configuration;

		ColorEntry(ColorStateList csl, Configuration config) {
			colorStateList = csl;
			configuration = config;
		}
	}

	private static ColorStateList getCachedColorStateList(Context context, int resId) {
		synchronized (cacheLock) {
			SparseArray<ColorEntry> entries = CompatResources.colorCache.get(context);
			if (entries == null || entries.size() <= 0) {
				return null;
			}
			ColorEntry entry = entries.get(resId);
			if (entry != null) {
				// A mismatch, such as a locale or night-mode change, removes the entry and returns
				// null, so the caller inflates the resource again.
				if (entry.configuration.equals(context.getResources().getConfiguration())) {
					return entry.colorStateList;
				}
				entries.remove(resId);
			}
			return null;
		}
	}

	public static ColorStateList getColorStateList(Context context, int resId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return context.getColorStateList(resId);
		}
		ColorStateList csl = getCachedColorStateList(context, resId);
		if (csl != null) {
			return csl;
		}
		csl = inflateColorStateList(context, resId);
		if (csl != null) {
			cacheColorStateList(context, resId, csl);
			return csl;
		}
		// Reached for plain color values and for XML that failed to inflate.
		return ContextCompat.getColorStateList(context, resId);
	}

	public static Drawable getDrawable(Context context, int id) {
		return ResourceManagerInternal.get().getDrawable(context, id);
	}

	private static TypedValue obtainTypedValue() {
		ThreadLocal<TypedValue> threadLocal = typedValueCache;
		TypedValue tv = threadLocal.get();
		if (tv == null) {
			tv = new TypedValue();
			threadLocal.set(tv);
		}
		return tv;
	}

	private static ColorStateList inflateColorStateList(Context context, int resId) {
		// A plain color value has no XML to parse; returning null sends getColorStateList to
		// ContextCompat.
		if (isColorResource(context, resId)) {
			return null;
		}
		Resources resources = context.getResources();
		XmlResourceParser parser = resources.getXml(resId);
		try {
			return ColorStateListInflaterCompat
				.createFromXml(resources, parser, context.getTheme());
		} catch (Exception e) {
			Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
			return null;
		} finally {
			// The parser is closed whether inflation succeeds or throws.
			parser.close();
		}
	}

	// True when the resource resolves to a plain color int rather than an XML file
	private static boolean isColorResource(Context context, int resId) {
		Resources resources = context.getResources();
		TypedValue value = obtainTypedValue();
		// Passing true resolves references, so an alias that points to a color int still counts as
		// a color.
		resources.getValue(resId, value, true);
		int type = value.type;
		return type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT;
	}
}
