/*
 * Thin wrappers over android.util.Log for info and error messages.
 */
package com.valneno.sdkoffer;

import android.util.Log;

public final class OfferLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
