/*
 * Keeps the host app's connection state in static fields that the rest of the SDK shares.
 * requestQuMiConnect builds the query string once from the keys, the package name and ANDROID_ID,
 * and stores it for getURLParams. It then sends that string on a background thread to the wall's
 * connect endpoint. Only a JSON answer whose state is success sets connected and
 * QuMiConstants.connectflg and copies any update fields. A null answer, another state or
 * unreadable JSON leaves the flags as they were. Every later request reuses getURLParams, so the
 * params stay empty until requestQuMiConnect has run.
 */
package com.valneno.sdkoffer;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONObject;

/** The connection of the host app: its keys, and the params that every request carries. */
public final class ClientConfig {
	/** What QuMiOfConnect.queryflg() answers: true once the connection succeeded. */
	public static boolean connected = false;
	public static boolean versionUpdate = false;
	public static String updateAppName = null;
	public static String updateUrl = null;
	/** The banner's test mode, which the host sets. */
	public static boolean tMode = false;

	private static String urlParams = "";
	private static String clientPackage = "";

	public static void requestQuMiConnect(Context context, String appid, String appsec, String channelId) {
		requestQuMiConnect(context, appid, appsec, channelId, "");
	}

	public static void requestQuMiConnect(Context context, String appid, String appsec, String channelId,
			String usname) {
		clientPackage = context.getPackageName();
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		urlParams = "app_id=" + appid + "&app_sec=" + appsec + "&channel=" + channelId + "&user=" + usname
				+ "&package=" + clientPackage + "&device=" + device;
		// Copied into a final local so the thread sends the params of this call, even if a later
		// call replaces urlParams.
		final String params = urlParams;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = HttpConnector.connectToURL("http://exp.acme.example/api/sdk/wallboard/connect?", params);
				if (result == null) {
					OfferLog.e("ClientConfig", "connection failed or no answer");
					return;
				}
				try {
					JSONObject obj = new JSONObject(result);
					if (!obj.getString("state").equalsIgnoreCase("success")) {
						OfferLog.e("ClientConfig", "connection refused: " + result);
						return;
					}
					JSONObject data = obj.optJSONObject("data");
					if (data != null) {
						versionUpdate = data.optBoolean("version_update", false);
						updateAppName = data.optString("app_name", null);
						updateUrl = data.optString("update_url", null);
					}
					QuMiConstants.connectflg = true;
					connected = true;
				} catch (Exception e) {
					OfferLog.e("ClientConfig", "connection answer unreadable: " + e);
				}
			}
		}).start();
	}

	public static String getURLParams() {
		return urlParams;
	}

	public static String getClientPackage() {
		return clientPackage;
	}
}
