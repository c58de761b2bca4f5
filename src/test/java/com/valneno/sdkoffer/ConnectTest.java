/*
 * Checks the connection step against the stub server, using explicit keys, keys from manifest
 * meta-data, and failures that must keep queryflg false.
 */
package com.valneno.sdkoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.net.ServerSocket;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ConnectTest extends StubServerTest {

	@Test
	public void connectionWithKeysSucceedsAndCarriesTheParams() {
		// Fixes ANDROID_ID so the expected device param is known in advance.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
		QuMiOfConnect.ConnectQuMi(app, "demo-app", "demo-sec", "7", "alice");
		waitFor(QuMiOfConnect::queryflg);

		String expected = "app_id=demo-app&app_sec=demo-sec&channel=7&user=alice&package="
				+ app.getPackageName() + "&device=dev-1";
		// The stub records decoded queries, so the whole string is compared with the stored params
		// unchanged.
		assertEquals(expected, waitForRequests("/api/sdk/wallboard/connect", 1).get(0));
		assertEquals(expected, ClientConfig.getURLParams());
		assertTrue(QuMiConstants.connectflg);
	}

	@Test
	public void connectionReadsTheHostManifestMetaData() throws Exception {
		Bundle meta = new Bundle();
		meta.putString("QuMiappid", "meta-app");
		meta.putString("QuMiappsec", "meta-sec");
		meta.putInt("QuMiChannel", 9);
		meta.putString("QMUserAccountName", "bob");
		// Puts the keys into the host manifest's meta-data so the one-argument ConnectQuMi can
		// read them. The channel is stored as an int there, yet must appear as channel=9 in the
		// query.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;

		QuMiOfConnect.ConnectQuMi(app);
		waitFor(QuMiOfConnect::queryflg);

		assertTrue(waitForRequests("/api/sdk/wallboard/connect", 1).get(0)
				.startsWith("app_id=meta-app&app_sec=meta-sec&channel=9&user=bob&"));
	}

	@Test
	public void failedConnectionLeavesQueryflgFalseAndTheWallShowsItsFailure() throws Exception {
		// With an empty secret the connection does not succeed. The sleep gives the background
		// thread time to handle the answer before the flag is checked.
		QuMiOfConnect.ConnectQuMi(app, "demo-app", "");
		waitForRequests("/api/sdk/wallboard/connect", 1);
		Thread.sleep(500);
		assertFalse(QuMiOfConnect.queryflg());

		int closedPort;
		// Binding port 0 and then closing the socket yields a port with nothing listening.
		// Pointing the proxy there makes the next connection fail with a network error.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("http.proxyPort", String.valueOf(closedPort));
		QuMiOfConnect.ConnectQuMi(app, "demo-app", "demo-sec");
		Thread.sleep(1000);
		assertFalse(QuMiOfConnect.queryflg());

		// With no connection, the wall's first content child shows its failure text.
		QuMiOfConnect.getQumiConnectInstance().showOffers(null);
		Intent wall = shadowOf(app).getNextStartedActivity();
		QMOfsActivity activity = Robolectric.buildActivity(QMOfsActivity.class, wall).setup().get();
		ViewGroup root = activity.findViewById(android.R.id.content);
		RelativeLayout content = (RelativeLayout) root.getChildAt(0);
		assertEquals("连接失败,请检查网络或返回重试", ((TextView) content.getChildAt(0)).getText().toString());
	}
}
