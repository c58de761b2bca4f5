/*
 * Base for the Robolectric tests. Before each test it starts a fresh stub on a free port, routes
 * plain HTTP through it via the JVM proxy properties, and resets static SDK flags that would
 * otherwise carry over between tests in the same JVM. After each test it stops the stub. Its
 * helpers connect, poll while running the main looper, install fake apps and find started
 * activities.
 */
package com.valneno.sdkoffer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerStub;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** Each test gets a fresh ad server stand-in, which the SDK reaches through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {
	protected AdServerStub stub;
	protected Application app;

	@Before
	public void startStub() throws Exception {
		// Port 0 lets the system pick a free port.
		stub = new AdServerStub(0);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(stub.port()));
		app = RuntimeEnvironment.getApplication();
		// Static state survives between tests, so each flag goes back to its default here.
		ClientConfig.connected = false;
		ClientConfig.versionUpdate = false;
		QuMiConstants.connectflg = false;
		QumiDisplayAd.autoRefresh = false;
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/** Connects as the host app does, and waits until the connection succeeded. */
	protected QuMiOfConnect connect(String appId) {
		QuMiOfConnect.ConnectQuMi(app, appId, appId + "-sec");
		// queryflg turns true only on a success answer, so an app id the stub refuses makes this
		// wait fail after 40 s.
		waitFor(QuMiOfConnect::queryflg);
		return QuMiOfConnect.getQumiConnectInstance();
	}

	/** Waits up to 40 s, running what threads posted to the main looper. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 40000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			// Idling on every pass runs callbacks posted from background threads; Robolectric's
			// paused main looper would otherwise never run them.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A final idle runs work that was posted just before the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the stand-in has seen requests to a path, and answers their decoded queries. */
	protected List<String> waitForRequests(String path, int count) {
		// Each entry is the decoded query of one request to the path, in arrival order.
		waitFor(() -> stub.requests(path).size() >= count);
		return stub.requests(path);
	}

	/** Installs an app with a launcher activity, as the device's installer would. */
	protected Intent installApp(String packageName) {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		pm.installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		// A MAIN/LAUNCHER filter is needed because getLaunchIntentForPackage finds the app through
		// it.
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(main, filter);
		return app.getPackageManager().getLaunchIntentForPackage(packageName);
	}

	/** Waits for the next started activity with this action, passing over others. */
	protected Intent nextStarted(String action) {
		waitFor(() -> {
			Intent next;
			// Skipped intents are consumed, so later calls do not see them again; the check
			// repeats until a match arrives or 40 s pass.
			while ((next = shadowOf(app).peekNextStartedActivity()) != null && !action.equals(next.getAction())) {
				shadowOf(app).getNextStartedActivity();
			}
			return next != null;
		});
		// The peeked match is still at the head of the queue, so this returns it.
		return shadowOf(app).getNextStartedActivity();
	}
}
