/*
 * Tests the banner against the stub: ad sizing, the displayed and clicked reports, auto refresh,
 * failures, and the download path through the install report to the launch. The notifier collects
 * ads and errors in thread-safe lists because callbacks may come from SDK threads while the test
 * thread polls them.
 */
package com.valneno.sdkoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DisplayAdTest extends StubServerTest {
	private final List<View> ads = new CopyOnWriteArrayList<>();
	private final List<String> failures = new CopyOnWriteArrayList<>();

	private final DisplayAdNotifier notifier = new DisplayAdNotifier() {
		@Override
		public void getDisplayAdResponse(View adView) {
			ads.add(adView);
			// the refresh test takes two ads, then stops the refresh
			QumiDisplayAd.autoRefresh &= ads.size() < 2;
		}

		@Override
		public void getDisplayAdResponseFailed(String error) {
			failures.add(error);
		}
	};

	private QumiDisplayAd bannerIn(Activity host) {
		// connect waits for success, so the banner is built only after the connection params are
		// set.
		connect("demo-app");
		return new QumiDisplayAd(host);
	}

	@Test
	public void bannerIsSizedToItsPictureReportsDisplayedAndRefreshesAfter30Seconds() {
		QumiDisplayAd.autoRefresh = true;
		bannerIn(Robolectric.buildActivity(Activity.class).setup().get()).getDisplayAd(notifier);
		waitFor(() -> ads.size() == 1);
		// The view's layout params take the served picture's size, 320 by 50.
		assertEquals(320, ads.get(0).getLayoutParams().width);
		assertEquals(50, ads.get(0).getLayoutParams().height);
		assertTrue(waitForRequests("/api/sdk/stat/displayed", 1).get(0)
				.startsWith(ClientConfig.getURLParams() + "&ad_id=201&track_id=t201-0&posi="));
		// With tMode left false, the ad request must end in mode=deploy.
		assertTrue(stub.requests("/api/sdk/ad/get").get(0).endsWith("&mode=deploy"));

		long shown = System.currentTimeMillis();
		waitForRequests("/api/sdk/ad/get", 2);
		// The second ad request must come more than 25 s after the first ad appeared, leaving
		// slack below the 30 s refresh the test name gives.
		assertTrue(System.currentTimeMillis() - shown > 25000);
		waitFor(() -> ads.size() == 2);
		assertTrue(failures.isEmpty());
	}

	@Test
	public void noAdOrNoServerIsReportedAsAFailure() throws Exception {
		// For other-app the stub has no ad, so the failure callback gets "No ad to display.".
		connect("other-app");
		QumiDisplayAd banner = new QumiDisplayAd(app);
		banner.getDisplayAd(notifier);
		waitFor(() -> failures.size() == 1);
		assertEquals("No ad to display.", failures.get(0));

		// Closing the socket leaves its port with no listener, so the next request fails as
		// "Network error." without any ad.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		}
		banner.getDisplayAd(notifier);
		waitFor(() -> failures.size() == 2);
		assertEquals("Network error.", failures.get(1));
		assertTrue(ads.isEmpty());
	}

	@Test
	public void clickReportsAndOpensTheLandingPageInTheWallsSingleAdMode() {
		bannerIn(Robolectric.buildActivity(Activity.class).setup().get()).getDisplayAd(notifier);
		waitFor(() -> ads.size() == 1);
		ads.get(0).performClick();

		// The click report carries the ad and track ids. The landing page then opens in
		// QMOfsActivity with the single-ad URL.
		assertTrue(waitForRequests("/api/sdk/stat/clicked", 1).get(0).endsWith("&ad_id=201&track_id=t201-0"));
		Intent landing = shadowOf(app).getNextStartedActivity();
		assertEquals(QMOfsActivity.class.getName(), landing.getComponent().getClassName());
		Robolectric.buildActivity(QMOfsActivity.class, landing).setup();
		assertEquals("http://exp.acme.example/api/sdk/wallboard?ad_id=201", shadowOf(QMOfsActivity.webView).getLastLoadedUrl());
	}

	@Test
	public void downloadClickSavesInstallsReportsAndOpensTheApp() {
		QumiDisplayAd banner = bannerIn(Robolectric.buildActivity(Activity.class).setup().get());
		banner.getDisplayAd(notifier);
		waitFor(() -> ads.size() == 1);
		// The second request brings ad 202 with track id t202-1, the download ad that is clicked
		// next.
		banner.getDisplayAd(notifier);
		waitFor(() -> ads.size() == 2);
		ads.get(1).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Accepting the dialog saves the APK under /sdcard/qumi and opens it with an ACTION_VIEW
		// intent.
		assertEquals("/sdcard/qumi/SnowRacer.apk", nextStarted(Intent.ACTION_VIEW).getData().getPath());
		assertTrue(waitForRequests("/api/sdk/stat/Downloaded", 1).get(0).endsWith("&ad_id=202&track_id=t202-1"));

		// Installing the package lets the SDK send the installed report. The PACKAGE_ADDED
		// broadcast must then start the app's main activity.
		Intent launch = installApp("com.example.snowracer");
		assertTrue(waitForRequests("/api/sdk/stat/installed", 1).get(0).endsWith("&ad_id=202&track_id=t202-1"));
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.snowracer")));
		assertEquals(launch.getComponent(), nextStarted(Intent.ACTION_MAIN).getComponent());
	}
}
