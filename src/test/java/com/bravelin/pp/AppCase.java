/*
 * Shared base for the Robolectric tests. It keeps one server instance for all test classes and
 * resets it before each test. Helpers pump the main looper while waiting, read toasts and text,
 * start activities and pick up the intents those activities start. login talks to the server
 * directly, so a test can begin already signed in.
 */
package com.bravelin.pp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.pp.parser.AccountRegisterParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/**
 * Base of the app's tests: the stub server (started before the app reads pp.base_url), reset to
 * its seed for each test, and helpers to wait for answers and read what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	/**
	 * A single instance from StubServer.get, so its state carries across tests until the reset
	 * below.
	 */
	protected static final StubServer server = StubServer.get();

	@Before
	public void resetServer() {
		server.reset();
	}

	/** Runs the main looper until cond holds, as the HTTP answers arrive on their own threads. */
	protected static void waitUntil(BooleanSupplier cond) {
		// Gives up after 10 s through a failing assertion. Each round runs posted main-thread
		// work, then sleeps 20 ms so background requests can progress.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The text of the latest toast, plain or ToastUtil's own view. */
	protected static String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null) {
			return null;
		}
		View v = t.getView();
		// A TextView view gives its own text; otherwise the shadow's recorded text is used.
		return v instanceof TextView ? ((TextView) v).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static <T extends Activity> T start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The activity the given one started last, or null. */
	protected static Intent next(Activity a) {
		// Each call removes the returned intent from the shadow's queue.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Signs in at the server as LoginActivity does and stores the same values. */
	protected static void login(String phone, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "v1/account/signin").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// Form-encoded body, sent as a POST because setDoOutput is set.
			out.write(("cellphone=" + phone + "&password=" + password).getBytes("UTF-8"));
		}
		// The answer is decoded as GB2312 and the token pulled out with the app's own parser.
		String token = new AccountRegisterParser().parse(new String(c.getInputStream().readAllBytes(), "GB2312"));
		MySharePref pref = MySharePref.getMySharedPreferences(RuntimeEnvironment.getApplication());
		pref.setValue("token", token);
		pref.setValue("userId", phone);
		pref.setbooleanValue("isLogin", true);
	}
}
