/*
 * Base for Robolectric tests. Before each test it resets a shared stub server and points the HTTP
 * and HTTPS proxies at it, registers a stub contacts provider, and fixes media length at one
 * second. It also makes the ActivityManager report the most recently resumed activity as the top
 * task. Helpers start activities and services under Robolectric, advance the main looper while
 * polling with a 10-second limit, and log in through the real login screen. Activities started
 * through start are remembered and paused after each test.
 */
package com.telvivan.phone.wxb;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.telvivan.phone.wxb.ui.account.LoginActivity;
import com.telvivan.phone.wxb.ui.main.MainActivity;
import com.telvivan.stub.contacts.ContactsStubProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * This is static, so one stub server on a free port (0) serves every test in the JVM; it is
	 * started on first use and reset before each test.
	 */
	protected static StubServer server;
	/**
	 * Keeps one controller per service class, so repeated start intents reach the same created
	 * instance, as they would for a running service.
	 */
	private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
	private final List<ActivityController<?>> activities = new ArrayList<>();
	/**
	 * A start id passed to startCommand; it goes up by one per start and begins at 1.
	 */
	private int startId;

	@Before
	public void setUpHost() throws Exception {
		if (server == null) {
			server = StubServer.start(0);
		}
		server.reset();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
		// HTTPS connections made through the proxy get their sockets from the stub server's TLS
		// context.
		HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.tls().getSocketFactory());
		// Registers the stub as the handler of the "com.android.contacts" authority, so contact
		// queries reach it.
		Robolectric.setupContentProvider(ContactsStubProvider.class, "com.android.contacts");
		// Every media source reports a duration of 1000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			// Replaces the task list with a single entry naming the activity just resumed, so code
			// that reads the top activity sees it.
			public void onActivityResumed(Activity a) {
				ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
				task.topActivity = new ComponentName(a, a.getClass());
				shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
						.setTasks(Collections.singletonList(task));
			}

			public void onActivityCreated(Activity a, Bundle b) {
			}

			public void onActivityStarted(Activity a) {
			}

			public void onActivityPaused(Activity a) {
			}

			public void onActivityStopped(Activity a) {
			}

			public void onActivitySaveInstanceState(Activity a, Bundle b) {
			}

			public void onActivityDestroyed(Activity a) {
			}
		});
	}

	/** Pauses the screens this test started, so their timers (real threads) stop with the test. */
	@After
	public void pauseScreens() {
		// Only controllers created by start are paused; activities built directly with Robolectric
		// are not.
		for (ActivityController<?> c : activities) {
			c.pause();
		}
	}

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Advances the main looper in 10 ms steps and sleeps 3 ms of real time between steps so
	 * background threads can run. For example, idle(25) takes three steps, giving 30 ms of looper
	 * time.
	 */
	protected void idle(long ms) {
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(3);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Exceptions thrown by cond propagate. The 10-second limit is wall-clock time, not looper
	 * time.
	 */
	protected void waitFor(String what, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			idle(10);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void runStartedServices() throws Exception {
		Intent i;
		// Drains the queue of started services; a service started during another's startCommand is
		// picked up on a later pass of the loop.
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			Class c = componentClass(i, false);
			ServiceController sc = services.get(c);
			if (sc == null) {
				sc = Robolectric.buildService((Class<? extends Service>) c, i).create();
				services.put(c, sc);
			}
			sc.withIntent(i).startCommand(0, ++startId);
		}
	}

	protected <T extends Activity> T start(Class<T> c, Intent i) {
		// A null intent becomes an explicit intent for c. setup drives the activity through
		// create, start and resume.
		ActivityController<T> controller = Robolectric.buildActivity(c, i == null ? new Intent(app(), c) : i).setup();
		activities.add(controller);
		return controller.get();
	}

	@SuppressWarnings("unchecked")
	protected Activity nextStarted(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started by " + from.getClass().getSimpleName(), i);
		return start((Class<Activity>) componentClass(i, true), i);
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected void toast(String text) throws Exception {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Types the credentials and taps login, then polls with peek, which leaves the intent queued,
	 * until a MainActivity start is pending. nextStarted then consumes that intent.
	 */
	protected MainActivity login(String mobile, String password) throws Exception {
		final LoginActivity a = start(LoginActivity.class, null);
		type(a, R.id.et_mobile, mobile);
		type(a, R.id.et_password, password);
		a.findViewById(R.id.btn_login).performClick();
		waitFor("login to start MainActivity", () -> {
			Intent i = shadowOf(a).peekNextStartedActivity();
			return i != null && i.getComponent() != null
					&& MainActivity.class.getName().equals(i.getComponent().getClassName());
		});
		return (MainActivity) nextStarted(a);
	}

	/**
	 * An explicit component wins; otherwise the package manager resolves the intent, and the test
	 * fails if nothing handles it.
	 */
	private Class<?> componentClass(Intent i, boolean activity) throws Exception {
		if (i.getComponent() != null) {
			return Class.forName(i.getComponent().getClassName());
		}
		ResolveInfo r = activity ? app().getPackageManager().resolveActivity(i, 0)
				: app().getPackageManager().resolveService(i, 0);
		assertNotNull("nothing handles " + i, r);
		return Class.forName(activity ? r.activityInfo.name : r.serviceInfo.name);
	}
}
