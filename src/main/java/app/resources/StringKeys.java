/*
 * Names preference-key string resources through one constant holder.
 */
package app.resources;

import com.renvetro.kdi02.R;

/**
 * String resources used as preference keys, each the matching R.string.
 */
public final class StringKeys {
	public static final int SAVED_ADDRESS = R.string.prefs_saved_address;
}
