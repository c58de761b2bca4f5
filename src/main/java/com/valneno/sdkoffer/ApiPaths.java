/*
 * Holds the relative path that InstallCheckTask appends to the banner server's base.
 */
package com.valneno.sdkoffer;

/** Paths on the banner's server, below http://api.adserver.example/api/sdk/. */
public final class ApiPaths {
	public static final String QM_INSTALLED_ANNOUNCE_PATH = "stat/installed?";
}
