/*
 * Static values shared by the connection and the wall: the connection flag and the wall's host.
 */
package com.valneno.sdkoffer;

public final class QuMiConstants {
	/** Set once the wall's server has accepted the connection. */
	public static boolean connectflg = false;
	/** Links on this host stay in the wall's WebView; others open outside. */
	public static final String wallDomain = "exp.acme.example";
}
