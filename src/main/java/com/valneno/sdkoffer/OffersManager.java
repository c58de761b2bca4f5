/*
 * Starts the offer wall activity with the current connection params and keeps the last known point
 * balance in a static field. The three point operations share requestPoints. It runs a GET on a
 * new thread against a points path under the wall's base. Only on a success state does it store
 * data.balance_point and pass it to the notifier, on that background thread. Failed, refused or
 * unreadable answers only log and leave the balance unchanged.
 */
package com.valneno.sdkoffer;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/** Opens the offer wall, and reads, awards and spends the points on the wall's server. */
public class OffersManager {
	/** The host's notifier, which the wall pays points through. */
	static QuMiNotifier qumiNotifier = null;
	/**
	 * Shared across instances. showpoints() returns it without a request, so it stays 0 until a
	 * points answer arrives.
	 */
	private static int balancePoints = 0;

	private final Context context;

	public OffersManager(Context context) {
		this.context = context;
	}

	public void showOffers(QuMiNotifier notifier) {
		qumiNotifier = notifier;
		Intent intent = new Intent(context, QMOfsActivity.class);
		// NEW_TASK is needed because context may be a non-activity Context such as the
		// Application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("URL_PARAMS", ClientConfig.getURLParams());
		context.startActivity(intent);
	}

	public void showpoints(QuMiNotifier notifier) {
		requestPoints(notifier, "points/get?", "");
	}

	public static int showpoints() {
		return balancePoints;
	}

	public void awardQmMiPoints(QuMiNotifier notifier, int amount) {
		requestPoints(notifier, "points/award?", "&point=" + amount);
	}

	public void spendQmMiPoints(QuMiNotifier notifier, int amount) {
		requestPoints(notifier, "points/spend?", "&point=" + amount);
	}

	/**
	 * extra is appended after the connection params, e.g. "&point=10" for spending 10; reading the
	 * balance passes an empty extra.
	 */
	private void requestPoints(final QuMiNotifier notifier, final String path, final String extra) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = HttpConnector.connectToURL("http://exp.acme.example/api/sdk/wallboard/" + path,
						ClientConfig.getURLParams() + extra);
				if (result == null) {
					OfferLog.e("OffersManager", path + " failed or no answer");
					return;
				}
				try {
					JSONObject obj = new JSONObject(result);
					if (!obj.getString("state").equalsIgnoreCase("success")) {
						OfferLog.i("OffersManager", path + " refused: " + result);
						return;
					}
					balancePoints = obj.getJSONObject("data").getInt("balance_point");
					if (notifier != null) {
						notifier.getUpdatePoints(balancePoints);
					}
				} catch (Exception e) {
					OfferLog.e("OffersManager", path + " answer unreadable: " + e);
				}
			}
		}).start();
	}
}
