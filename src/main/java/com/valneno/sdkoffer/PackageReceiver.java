/*
 * Launches a newly added app only when the "qumibannerid" prefs hold the key "ban" plus its
 * package name. Any other broadcast or package is ignored.
 */
package com.valneno.sdkoffer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Opens an app that a banner offered, once it is installed. */
public class PackageReceiver extends BroadcastReceiver {
	private final Context context;

	public PackageReceiver(Context context) {
		this.context = context;
	}

	@Override
	public void onReceive(Context receiverContext, Intent intent) {
		if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			return;
		}
		String packageName = intent.getData().getSchemeSpecificPart();
		if (new PrefStore(context, "qumibannerid").getValue("ban" + packageName) == null) {
			return;
		}
		// getLaunchIntentForPackage answers null for an app without a launcher activity, and then
		// nothing starts.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (launch != null) {
			// A receiver's context is not an activity, so starting one needs NEW_TASK.
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
		}
	}
}
