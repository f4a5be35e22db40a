/*
 * Shared Robolectric setup for the app's tests. Before each test it turns off AMap networking,
 * gives the device an id and starts GbosWebService again. It then starts a FleetServer on the demo
 * data file named by the fleet.data property, on the port in http.proxyPort, and after each test
 * it stops whichever server is current. serve and answer swap the running server mid-test, and
 * until drives the main looper while replies arrive from other threads.
 */
package cn.talvetor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import cn.talvetor.fleet.FleetServer;
import cn.talvetor.webservice.GbosWebService;

import com.amap.api.maps2d.MapsInitializer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each test against the fleet server stand-in on the proxy port that the build sets, on a
 * device that has an id, with AMap kept off the network.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;
	protected FleetServer server;

	@Before
	public void startFleet() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// This is set before any screen builds a map, so AMap makes no network calls during the
		// tests.
		MapsInitializer.setNetworkEnable(false);
		giveDeviceId(app);
		server = new FleetServer(demoData());
		// Integer.getInteger reads a system property, so the port comes from the JVM's settings
		// and is not fixed here.
		server.start(Integer.getInteger("http.proxyPort"));
	}

	@After
	public void stopFleet() {
		server.stop();
	}

	protected static String demoData() throws IOException {
		return new String(Files.readAllBytes(Paths.get(System.getProperty("fleet.data"))), StandardCharsets.UTF_8);
	}

	/** Starts the stand-in again on the given data; it then knows no token. */
	protected void serve(String json) {
		// The old server stops first so that the new one can take the same port.
		server.stop();
		server = new FleetServer(json);
		server.start(Integer.getInteger("http.proxyPort"));
	}

	/** In place of the stand-in, every call to path gets body from now on, and any other a 404. */
	protected void answer(String path, String body) {
		server.stop();
		server = new FleetServer("{}");
		server.start(Integer.getInteger("http.proxyPort"), ex -> {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			// Only the exact path under /mapi matches: answer("/oil/save/rank", ...) serves
			// /mapi/oil/save/rank, and any query string is ignored because getPath leaves it out.
			boolean hit = ex.getRequestURI().getPath().equals("/mapi" + path);
			// A 404 goes out with length -1, meaning no body, and nothing is written for it.
			ex.sendResponseHeaders(hit ? 200 : 404, hit ? b.length : -1);
			if (hit) ex.getResponseBody().write(b);
			ex.close();
		});
	}

	/** A phone has its id before the app starts: give it one, then start the web service again. */
	public static void giveDeviceId(Application app) {
		shadowOf(app).grantPermissions(permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		GbosWebService.init(app);
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	public static void until(BooleanSupplier condition) {
		// The deadline is checked before each idle, so a condition that never holds fails with
		// "timed out" after about ten seconds instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep gives network threads time to post their replies to the main
				// looper before the next idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One last idle runs anything queued as the condition came true, so callers see a settled
		// UI.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Turns the device while a's requests are under way, then lets every late reply arrive. */
	protected static void rotateWhilePending(Activity a) {
		a.recreate();
		until(() -> {
			int[] pending = new int[1];
			// The filter counts each queued request and returns false, so nothing is cancelled;
			// the loop ends once the queue holds no requests, after replies meant for the old
			// activity have arrived.
			GbosWebService.getRequestQueue().cancelAll(request -> {
				pending[0]++;
				return false;
			});
			return pending[0] == 0;
		});
	}

	/** Signs in through the web service with the demo account, as the login screen does. */
	protected void signIn() {
		// An array is used because the anonymous listener can only change the contents of a final
		// variable.
		final boolean[] done = new boolean[1];
		GbosWebService.login("demo", "demo123", new GbosWebService.LoginListener() {
			public void onSuccess() { done[0] = true; }
			public void onError(String code, String msg) { throw new AssertionError(code + msg); }
			public void onError(com.android.volley.VolleyError error) { throw new AssertionError(error); }
			public void onError(org.json.JSONException e) { throw new AssertionError(e); }
			public void onError() { throw new AssertionError(); }
		});
		until(() -> done[0]);
	}

	/** Opens the main screen and waits until its home section's first load has ended. */
	protected MainActivity startMain(Intent intent) {
		MainActivity main = start(MainActivity.class, intent);
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		return main;
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		// setup() takes the activity through create, start and resume, so its views exist when it
		// returns.
		return controller.setup().get();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static boolean toasted(String text) {
		// True if any toast with this text was shown since the last ShadowToast.reset, not only
		// the latest toast.
		return ShadowToast.showedToast(text);
	}
}
