/*
 * Reads and writes the running activity's private SharedPreferences, looked up afresh on every
 * call. With no activity, reads give 0 or null and writes are dropped. Flags are stored as the
 * presence of a string: putBoolPref stores YES or removes the key, and hasPref tests for it.
 */
package app.theme;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivofen.dalitouch.MainActivity;

public final class PrefsHelper {
	
	public static boolean hasPref(final String key) {
		return (getStringPref(key) != null);
	}

	public static int getIntPref(final String key) {
		final SharedPreferences prefs = getPrefs();
		// A missing key reads as 0, the same as having no activity.
		return (prefs != null) ? prefs.getInt(key, 0) : 0;
	}
	
	public static long getLongPref(final String key) {
		final SharedPreferences prefs = getPrefs();
		return (prefs != null) ? prefs.getLong(key, 0L) : 0L;
	}
	
	public static SharedPreferences getPrefs() {
		final MainActivity activity = MainActivity.getInstance();
		if (activity == null) return null;
		// Private mode; values live in this activity's own preference file.
		return activity.getPreferences(Context.MODE_PRIVATE);
	}

	public static String getStringPref(final String key) {
		final SharedPreferences prefs = getPrefs();
		return (prefs != null) ? prefs.getString(key, null) : null;
	}
	
	public static void removePref(final String key) {
		final SharedPreferences prefs = getPrefs();
		// apply updates the in-memory values at once and writes to disk in the background.
		if (prefs != null) prefs.edit().remove(key).apply();
	}
	
	public static void putIntPref(final String key, final int value) {
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) prefs.edit().putInt(key, value).apply();
	}
	
	public static void putStringPref(final String key, final String value) {
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) prefs.edit().putString(key, value).apply();
	}
	
	public static void putBoolPref(final String key, final boolean value) {
		// Passing null to putString acts as a remove, so false makes hasPref return false.
		putStringPref(key, value ? "YES" : null);
	}
	
}
