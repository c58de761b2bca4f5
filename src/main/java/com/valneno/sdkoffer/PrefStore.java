/*
 * Thin wrapper over one private SharedPreferences file. Each put commits synchronously, so the
 * value is written before the call returns.
 */
package com.valneno.sdkoffer;

import android.content.Context;
import android.content.SharedPreferences;

/** One SharedPreferences file of the SDK. */
public class PrefStore {
	/** What getLong answers for a missing key: the wall compares "dFinishTime" with it. */
	static final long NO_TIME = 1111111111L;

	private final SharedPreferences prefs;

	public PrefStore(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getValue(String key) {
		// A missing key gives null for strings, 0 for ints and NO_TIME for longs, so callers
		// cannot tell a stored 0 from an absent int.
		return prefs.getString(key, null);
	}

	public void putValue(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public long getLong(String key) {
		return prefs.getLong(key, NO_TIME);
	}

	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}
}
