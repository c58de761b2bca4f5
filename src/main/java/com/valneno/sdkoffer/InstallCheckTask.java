/*
 * A TimerTask that polls whether a package is installed. A run that finds the package still
 * missing only logs. The first run that finds it sends one installed report with the connection
 * params plus the ad and track ids, then cancels the shared Timer so no further runs happen.
 */
package com.valneno.sdkoffer;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Timer;
import java.util.TimerTask;

/** Watches for a banner's app to be installed, then reports it to the banner's server once. */
public class InstallCheckTask extends TimerTask {
	private final Context context;
	private final String appName;
	private final String adId;
	private final String trackId;
	private final Timer timer;
	private final String packageName;

	public InstallCheckTask(Context context, String appName, String adId, String trackId, Timer timer,
			String packageName) {
		this.context = context;
		this.appName = appName;
		this.adId = adId;
		this.trackId = trackId;
		this.timer = timer;
		this.packageName = packageName;
	}

	@Override
	public void run() {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			OfferLog.i("InstallCheckTask", appName + " not installed yet");
			return;
		}
		String result = HttpConnector.connectToURL("http://api.adserver.example/api/sdk/" + ApiPaths.QM_INSTALLED_ANNOUNCE_PATH,
				ClientConfig.getURLParams() + "&ad_id=" + adId + "&track_id=" + trackId);
		OfferLog.i("InstallCheckTask", "installed report for " + appName + ": " + result);
		// This runs whatever the report returned, even null, so a failed report is never retried.
		// Cancelling the Timer also drops any other tasks scheduled on it.
		timer.cancel();
	}
}
