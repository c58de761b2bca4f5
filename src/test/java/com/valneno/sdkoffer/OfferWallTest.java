/*
 * Drives QMOfsActivity and its JavaScript bridge against the stub server. The tests cover the page
 * load, offer downloads, install and activation rewards, per-ad states, back navigation, link
 * routing, the update prompt and point requests. Most tests open the wall through openWall and
 * call bridge().dispatch with an action name and a JSON string shaped like the one offer() builds.
 * They then assert on stub request paths, started intents, notifications, SharedPreferences files
 * and the WebView's last loaded URL. Background threads post to the main looper, so tests idle it
 * before checking UI effects.
 */
package com.valneno.sdkoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class OfferWallTest extends StubServerTest {
	/**
	 * The MIME type that the installer intent must carry.
	 */
	private static final String APK_TYPE = "application/vnd.android.package-archive";
	private final List<Integer> points = new CopyOnWriteArrayList<>();
	/**
	 * Collects every balance the SDK reports, in order; the points test compares the whole list.
	 */
	private final QuMiNotifier notifier = points::add;

	/** Connects, then opens the wall as showOffers does. */
	private QMOfsActivity openWall(String appId) {
		// connect waits for a successful connection first, so the wall intent carries the full
		// params.
		connect(appId).showOffers(notifier);
		Intent wall = shadowOf(app).getNextStartedActivity();
		// setup runs create, start and resume, so the WebView and its bridge exist afterwards.
		return Robolectric.buildActivity(QMOfsActivity.class, wall).setup().get();
	}

	private QMOfsActivity.WallBoardJavaScriptInterface bridge() {
		// QMOfsActivity.webView is static, so tests reach the bridge without an activity
		// reference. The bridge is registered under the name wallboard.
		return (QMOfsActivity.WallBoardJavaScriptInterface) shadowOf(QMOfsActivity.webView)
				.getJavascriptInterface("wallboard");
	}

	/** An offer as the wall page hands it to wallboard.dispatch. */
	private String offer(int adId, String appName, String packageName, int install, int active) {
		// point is install plus active, e.g. offer(101, ..., 20, 30) gives point 50 and
		// steps_point {install:20, active:[30]}. download_url points at the stub's files path, so
		// the APK is served locally.
		return "{\"ad_id\":" + adId + ",\"app_name\":\"" + appName + "\",\"package_name\":\"" + packageName
				+ "\",\"download_url\":\"http://localhost:" + stub.port() + "/files/" + appName + ".apk\""
				+ ",\"point\":" + (install + active) + ",\"page_level\":1,\"steps_point\":{\"install\":" + install
				+ ",\"active\":[" + active + "]}}";
	}

	private static File apk(String appName) {
		// Where downloads land: the qumi folder under external storage, named after the app, e.g.
		// /sdcard/qumi/CityRunner.apk.
		return new File(Environment.getExternalStorageDirectory(), "/qumi/" + appName + ".apk");
	}

	@Test
	public void showOffersOpensTheWallOnTheWallboardPageWithItsBridge() {
		connect("demo-app").showOffers(notifier);
		Intent wall = shadowOf(app).getNextStartedActivity();
		assertEquals(QMOfsActivity.class.getName(), wall.getComponent().getClassName());
		// showOffers hands the wall the same params in the URL_PARAMS extra.
		assertEquals(ClientConfig.getURLParams(), wall.getStringExtra("URL_PARAMS"));

		Robolectric.buildActivity(QMOfsActivity.class, wall).setup();
		// The wall page is loaded with the connection params as its query.
		assertEquals("http://exp.acme.example/api/sdk/wallboard?" + ClientConfig.getURLParams(),
				shadowOf(QMOfsActivity.webView).getLastLoadedUrl());
		assertNotNull(bridge());
		// showOffers stores the notifier in the static field the wall pays points through.
		assertEquals(notifier, OffersManager.qumiNotifier);
	}

	@Test
	public void downloadOfAMissingAppSavesTheApkAndPaysTheInstallPointsOnce() throws Exception {
		QMOfsActivity wall = openWall("demo-app");
		// com.example.xingkong is not installed, so dispatch takes the download path; the offer
		// carries install 10 and active 30.
		bridge().dispatch("download", offer(102, "星空日记", "com.example.xingkong", 10, 30));

		NotificationManager notifications = (NotificationManager) wall.getSystemService(Context.NOTIFICATION_SERVICE);
		// The progress notification uses the ad id, 102, as its notification id.
		assertNotNull(shadowOf(notifications).getNotification(102));
		// Polls up to 800 times 50 ms, i.e. 40 s, without idling the main looper, so UI work
		// posted by the download thread stays queued.
		for (int i = 0; i < 800 && stub.requests("/api/sdk/wallboard/stat/downloaded").isEmpty(); i++) {
			Thread.sleep(50);
		}
		// Before the looper runs, the state update posted from the download thread has not reached
		// the WebView.
		assertFalse(shadowOf(QMOfsActivity.webView).getLastLoadedUrl().startsWith("javascript:"));
		shadowOf(Looper.getMainLooper()).idle();
		// After the download the page gets updateState(102, 2); the same state 2 is saved under
		// the app name below.
		assertEquals("javascript:updateState(102, 2)", shadowOf(QMOfsActivity.webView).getLastLoadedUrl());
		// Wall report queries end with a trailing & after their last param.
		assertTrue(waitForRequests("/api/sdk/wallboard/stat/clicked", 1).get(0).endsWith("&ad_id=102&"));
		assertTrue(waitForRequests("/api/sdk/wallboard/stat/downloaded", 1).get(0)
				.endsWith("&ad_id=102&ad_subject=星空日记&"));
		Intent install = nextStarted(Intent.ACTION_VIEW);
		assertEquals(APK_TYPE, install.getType());
		assertEquals("/sdcard/qumi/星空日记.apk", install.getData().getPath());
		// A non-empty file shows that the served body was written to disk.
		assertTrue(apk("星空日记").length() > 0);
		assertEquals(2, new PrefStore(app, "qumiAppStats").getInt("星空日记"));

		installApp("com.example.xingkong");
		// Installing the package must lead to the install points, 10, reaching the notifier.
		waitFor(() -> points.contains(10));
		// Exactly one installed report is sent, and qumiinsan holds "1" under "102anins" alongside
		// it.
		assertEquals(1, stub.requests("/api/sdk/wallboard/stat/installed").size());
		assertEquals("1", new PrefStore(app, "qumiinsan").getValue("102anins"));
	}

	@Test
	public void aFailedDownloadStopsItsProgressNoticesAndIsNotTakenAsDone() throws Exception {
		QMOfsActivity wall = openWall("demo-app");
		// Binding port 0 and then closing the socket gives a port where nothing listens.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Only the port of the download URL changes, so the wall's reports still reach the stub.
		bridge().dispatch("download", offer(103, "CityRunner", "com.example.cityrunner", 5, 20)
				.replace(":" + stub.port() + "/", ":" + closedPort + "/"));
		NotificationManager notifications = (NotificationManager) wall.getSystemService(Context.NOTIFICATION_SERVICE);
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		notifications.cancelAll();
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// The notice is cancelled partway through. After another 1.5 s and an idle, no notice for
		// ad 103 has returned, so the failed download posts no more progress.
		assertNull(shadowOf(notifications).getNotification(103));

		// Second failure mode: the server is reachable, but the /gone/ path is not served.
		bridge().dispatch("download", offer(101, "FruitPuzzle", "com.example.fruitpuzzle", 20, 30).replace("/files/", "/gone/"));
		waitForRequests("/gone/FruitPuzzle.apk", 1);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// There is no downloaded report and no partial file left under the app name.
		assertTrue(stub.requests("/api/sdk/wallboard/stat/downloaded").isEmpty());
		assertFalse(apk("FruitPuzzle").exists());
	}

	@Test
	public void checkstateAnswersEachAdsState() throws Exception {
		openWall("demo-app");
		installApp("com.example.installed");
		// mkdirs creates the qumi folder before the empty APK files go in.
		apk("Finished").getParentFile().mkdirs();
		for (String name : new String[] {"Finished", "Running", "Stale"}) {
			assertTrue(apk(name).createNewFile());
		}
		PrefStore stats = new PrefStore(app, "qumiAppStats");
		// Stats keys are the app name plus a suffix: dStart for when a download started and
		// dFinishTime for when it finished.
		stats.putLong("FinisheddStart", System.currentTimeMillis() - 5000);
		stats.putLong("FinisheddFinishTime", System.currentTimeMillis());
		stats.putLong("RunningdStart", System.currentTimeMillis() - 10000);
		// Running started 10 s ago and Stale 60 s ago, and neither has a finish time. The expected
		// states, 3 and 0, show that the age of dStart decides between them.
		stats.putLong("StaledStart", System.currentTimeMillis() - 60000);

		JSONObject ads = new JSONObject();
		// Expected states are 1 for the installed package, 0 for no file, 2 for a finished
		// download, 3 for a recent unfinished one and 0 for an old unfinished one.
		String[][] cases = {{"1", "Installed", "com.example.installed"}, {"2", "Missing", "com.example.missing"},
				{"3", "Finished", "com.example.finished"}, {"4", "Running", "com.example.running"},
				{"5", "Stale", "com.example.stale"}};
		for (String[] c : cases) {
			ads.put("k" + c[0], new JSONObject().put("ad_id", c[0]).put("app_name", c[1]).put("package_name", c[2]));
		}
		// dispatch answers synchronously. The result is keyed by each ad's ad_id, not by the input
		// keys k1 to k5.
		JSONObject states = new JSONObject(bridge().dispatch("checkstate", ads.toString()));
		assertEquals("1", states.getJSONObject("1").getString("state"));
		assertEquals("0", states.getJSONObject("2").getString("state"));
		assertEquals("2", states.getJSONObject("3").getString("state"));
		assertEquals("3", states.getJSONObject("4").getString("state"));
		assertEquals("0", states.getJSONObject("5").getString("state"));
	}

	@Test
	public void downloadOfAnInstalledAppLaunchesItAndReportsActivationOnceIn10Seconds() throws Exception {
		// The app is installed before the wall opens, so dispatch launches it instead of
		// downloading.
		Intent launch = installApp("com.example.fruitpuzzle");
		openWall("demo-app");
		bridge().dispatch("download", offer(101, "FruitPuzzle", "com.example.fruitpuzzle", 20, 30));

		assertEquals(launch.getComponent(), nextStarted(Intent.ACTION_MAIN).getComponent());
		waitFor(() -> points.contains(30));
		// The actived report names the ad and app and carries active_count=0.
		assertTrue(stub.requests("/api/sdk/wallboard/stat/actived").get(0).contains("&ad_id=101&ad_subject=FruitPuzzle&active_count=0&"));
		// The page is told the new balance through updatePoint.
		assertEquals("javascript:updatePoint(30)", shadowOf(QMOfsActivity.webView).getLastLoadedUrl());

		// A second dispatch within 10 seconds must not add a second actived report.
		bridge().dispatch("download", offer(101, "FruitPuzzle", "com.example.fruitpuzzle", 20, 30));
		Thread.sleep(500);
		assertEquals(1, stub.requests("/api/sdk/wallboard/stat/actived").size());
	}

	@Test
	public void packageAddedForADownloadedAppLaunchesItAndReportsActivationOnceItRuns() {
		openWall("demo-app");
		bridge().dispatch("download", offer(103, "CityRunner", "com.example.cityrunner", 5, 20));
		// qumiads holds 1 under "in" plus the package name once the download for that package has
		// been recorded.
		waitFor(() -> new PrefStore(app, "qumiads").getInt("incom.example.cityrunner") == 1);

		// Adding an unrelated package must start no launcher activity.
		installApp("com.example.other");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
		shadowOf(Looper.getMainLooper()).idle();
		// Drains every started activity and checks that none is a MAIN launch.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
			assertNotEquals(Intent.ACTION_MAIN, started.getAction());
		}

		Intent launch = installApp("com.example.cityrunner");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.cityrunner")));
		assertEquals(launch.getComponent(), nextStarted(Intent.ACTION_MAIN).getComponent());
		// Launching alone does not send the activation report.
		assertTrue(stub.requests("/api/sdk/wallboard/stat/actived").isEmpty());

		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.baseIntent = launch;
		// A recent task whose base intent is the launch intent makes the app look run. That
		// triggers the actived report.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(List.of(task));
		assertTrue(waitForRequests("/api/sdk/wallboard/stat/actived", 1).get(0)
				.contains("&ad_id=103&ad_subject=CityRunner&active_count=0"));
		// Accepts either balance, 20 or 25 (5 + 20), depending on whether the install points were
		// paid first.
		waitFor(() -> points.contains(20) || points.contains(25));
	}

	@Test
	public void backActionsAndTheBackKeyLeaveOrGoBack() {
		QMOfsActivity wall = openWall("demo-app");
		// page_level list finishes the wall.
		bridge().dispatch("backPage", "{\"page_level\":\"list\"}");
		assertTrue(wall.isFinishing());

		wall = openWall("demo-app");
		shadowOf(QMOfsActivity.webView).setCanGoBack(true);
		// With history, page_level detail goes back one page instead of finishing.
		bridge().dispatch("backPage", "{\"page_level\":\"detail\"}");
		assertFalse(wall.isFinishing());
		assertEquals(1, shadowOf(QMOfsActivity.webView).getGoBackInvocations());
		// Keys other than back are not consumed and leave the wall open.
		assertFalse(wall.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(wall.isFinishing());
		// Back still finishes here although canGoBack is true. Only after onPageFinished on the
		// wall's host, below, does back go back instead.
		wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(wall.isFinishing());

		wall = openWall("demo-app");
		// backPage1 finishes the wall whatever its argument.
		bridge().dispatch("backPage1", "");
		assertTrue(wall.isFinishing());

		wall = openWall("demo-app");
		shadowOf(QMOfsActivity.webView).setCanGoBack(true);
		shadowOf(QMOfsActivity.webView).getWebViewClient().onPageFinished(QMOfsActivity.webView, "http://exp.acme.example/");
		wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(wall.isFinishing());
		assertEquals(1, shadowOf(QMOfsActivity.webView).getGoBackInvocations());

		// A wall started without URL_PARAMS finishes on back.
		wall = Robolectric.buildActivity(QMOfsActivity.class, new Intent(app, QMOfsActivity.class)).setup().get();
		wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(wall.isFinishing());

		QuMiConstants.connectflg = false;
		// So does a wall with empty params and no connection.
		wall = Robolectric.buildActivity(QMOfsActivity.class,
				new Intent(app, QMOfsActivity.class).putExtra("URL_PARAMS", "")).setup().get();
		wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(wall.isFinishing());
	}

	@Test
	public void linksOnTheWallsHostStayAndOthersOpenOutside() {
		QMOfsActivity wall = openWall("demo-app");
		WebViewClient client = shadowOf(QMOfsActivity.webView).getWebViewClient();
		// Links on the wall host are loaded in place and consumed.
		assertTrue(client.shouldOverrideUrlLoading(QMOfsActivity.webView, "http://exp.acme.example/api/sdk/wallboard/detail"));
		assertEquals("http://exp.acme.example/api/sdk/wallboard/detail", shadowOf(QMOfsActivity.webView).getLastLoadedUrl());

		// This link mentions the wall host only in its query, yet it still opens outside, so
		// matching goes by the URL's host.
		client.shouldOverrideUrlLoading(QMOfsActivity.webView, "http://elsewhere.example/app?from=exp.acme.example");
		assertEquals(Uri.parse("http://elsewhere.example/app?from=exp.acme.example"), nextStarted(Intent.ACTION_VIEW).getData());
		assertFalse(wall.isFinishing());

		QMOfsActivity single = Robolectric.buildActivity(QMOfsActivity.class,
				new Intent(app, QMOfsActivity.class).putExtra("DISPLAY_AD_URL", "http://exp.acme.example/ad 7")).setup().get();
		// The single-ad URL is percent-encoded before loading, so the space becomes %20.
		assertEquals("http://exp.acme.example/ad%207", shadowOf(QMOfsActivity.webView).getLastLoadedUrl());
		shadowOf(QMOfsActivity.webView).getWebViewClient().shouldOverrideUrlLoading(QMOfsActivity.webView, "http://elsewhere.example/app");
		// In single-ad mode an outside link also finishes the wall.
		assertTrue(single.isFinishing());
	}

	@Test
	public void aNewVersionIsOfferedOnceADay() throws Exception {
		// The update-app connection answers with a version update for DemoHost.
		openWall("update-app");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Accepting downloads the new APK and opens it for install.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = nextStarted(Intent.ACTION_VIEW);
		assertEquals("/sdcard/qumi/DemoHost.apk", install.getData().getPath());
		assertTrue(apk("DemoHost").length() > 0);

		// reset clears the latest dialog, so the next wait sees only a new one.
		ShadowAlertDialog.reset();
		openWall("update-app");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(System.currentTimeMillis() - new PrefStore(app, "qumiVerCheck").getLong("DemoHost") < 60000);

		ShadowAlertDialog.reset();
		openWall("update-app");
		// Within a day of that record, no prompt appears even after 5.5 s.
		Thread.sleep(5500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void pointsAreReadAwardedAndSpentButNotOverspent() throws Exception {
		QuMiOfConnect connection = connect("demo-app");
		// Awarding 30 and then spending 10 yields balances 30 and 20; reading the balance then
		// gives 20 again.
		connection.awardPoints(notifier, 30);
		waitFor(() -> points.size() == 1);
		connection.spendPoints(notifier, 10);
		waitFor(() -> points.size() == 2);
		connection.showpoints(notifier);
		waitFor(() -> points.size() == 3);
		assertEquals(List.of(30, 20, 20), points);
		assertEquals(20, connection.showpoints());

		// Spending 21 of a balance of 20 is sent but refused, so no callback fires and the balance
		// stays 20.
		connection.spendPoints(notifier, 21);
		assertTrue(waitForRequests("/api/sdk/wallboard/points/spend", 2).get(1).endsWith("&point=21"));
		// The sleep lets the refusal be handled before the next read.
		Thread.sleep(300);
		connection.showpoints(notifier);
		waitFor(() -> points.size() == 4);
		assertEquals(List.of(30, 20, 20, 20), points);
		assertEquals(20, connection.showpoints());
	}
}
