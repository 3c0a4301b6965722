/*
 * Drives MainActivity the way the Unity game and its host would, and also supplies the helpers
 * that the other tests import. play reads one call per line, invokes it through reflection, and
 * keeps calling report until a full second passes with nothing new, so that answers from
 * background threads still get printed. host makes startActivityForResult work: it runs the app's
 * own started activity, replays the Weibo redirect on the login page and feeds the result back.
 * until and answer loop on host to wait for a message to Unity. logsShown and toastsShown are
 * cursors, so each report prints only what is new.
 */
package com.zenteza.hellorabbit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

import weibo.WeiboServer;

/**
 * The start. It plays the Unity game's scripts, and the Android host where Robolectric starts nothing by
 * itself: it launches MainActivity with the Weibo server stand-in running, makes the calls listed in the
 * file that -Dcalls names, starts each activity that MainActivity asks for and hands its result back, and
 * prints every message to Unity, analytics record, toast and started activity.
 * A line of that file is a call: the method's name, then its arguments, each after a "|".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGame {
	/**
	 * Index of the first ShadowLog entry not yet examined. The log only grows during the test, so
	 * this index never goes back.
	 */
	private int logsShown = 0;
	/**
	 * Number of toasts already handled. Only the latest toast's text is printed, so several toasts
	 * shown between two reports appear as one.
	 */
	private int toastsShown = 0;

	@Test
	public void play() throws Exception {
		// Tokens last a week (604800 seconds), so they do not expire during a run.
		WeiboServer server = startWeiboServer(7 * 24 * 3600);
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
		// The calls file is read as UTF-8. If -Dcalls is not set, Paths.get receives null and
		// throws a NullPointerException.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			// Prints whatever is still left from start-up or from the previous call, so that the
			// output under the next "> " line belongs to this call only.
			report(game);
			System.out.println("> " + line);
			// The limit of -1 keeps trailing empty fields, so "ShareText_sinaweibo|" passes one
			// empty string instead of no argument.
			Object returned = call(game.get(), line.split("\\|", -1));
			if (returned != null) {
				System.out.println("  returned " + returned);
			}
			// Polls every 20 ms, and each report that prints something restarts the one-second
			// quiet window.
			for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 1000; Thread.sleep(20)) {
				if (report(game)) {
					quiet = System.currentTimeMillis();
				}
			}
		}
		// The teardown lifecycle runs before the last report, so the pause records are printed
		// before the server stops.
		game.pause().stop().destroy();
		report(game);
		server.stop();
	}

	/** Calls MainActivity's method by its name, as Unity's AndroidJavaObject.Call does. */
	static Object call(MainActivity main, String[] call) throws Exception {
		for (Method method : MainActivity.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			// context is 1 when the first parameter is a Context, which main fills. For example,
			// (Context, String) matches "Name|x" because 2 - 1 == 2 - 1.
			int context = types.length > 0 && types[0] == Context.class ? 1 : 0;
			// The first method in getMethods order whose name and argument count match is the one
			// used.
			if (!method.getName().equals(call[0]) || types.length - context != call.length - 1) {
				continue;
			}
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				// When i < context this reads call[0], the method name, but that value is
				// discarded because the slot gets main.
				String arg = call[i + 1 - context];
				// Only int and double parameters are parsed; any other type gets the raw string. A
				// non-numeric argument throws NumberFormatException.
				args[i] = i < context ? main : types[i] == int.class ? Integer.valueOf(arg)
						: types[i] == double.class ? Double.valueOf(arg) : arg;
			}
			return method.invoke(main, args);
		}
		// If no method matches both name and count, the line fails the test.
		throw new NoSuchMethodException(call[0]);
	}

	/** Prints what came since the last report; says whether anything did. */
	private boolean report(ActivityController<MainActivity> game) throws Exception {
		// host also runs and answers any activity the game has started, so each report also moves
		// the game forward.
		Intent started = host(game);
		boolean any = started != null;
		if (any) {
			System.out.println("  started " + started + " " + started.getExtras());
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; logsShown < logs.size(); logsShown++) {
			ShadowLog.LogItem log = logs.get(logsShown);
			// Entries under other tags are stepped past without being printed.
			if (log.tag.equals("UnityPlayer") || log.tag.equals("Umeng")) {
				System.out.println("  " + log.tag + ": " + log.msg);
				any = true;
			}
		}
		if (toastsShown < ShadowToast.shownToastCount()) {
			toastsShown = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			any = true;
		}
		return any;
	}

	/** Starts the Weibo server stand-in and points the Weibo SDK stand-in at it. */
	static WeiboServer startWeiboServer(long tokenSeconds) throws Exception {
		WeiboServer server = new WeiboServer(tokenSeconds);
		// Sets the JVM-wide weibo.api property, which is read by the Weibo request runner and by
		// host. A server started later therefore replaces the earlier address.
		System.setProperty("weibo.api", server.url());
		return server;
	}

	/**
	 * Runs the main looper, then does the host's part for the next activity that the game started, if any:
	 * an activity of this app is run (the login page is also shown the Weibo page's redirect), and its result
	 * goes back to the game. Gives back the started intent.
	 */
	static Intent host(ActivityController<MainActivity> game) throws Exception {
		// Idles first, so that work posted to the main looper, such as a startActivityForResult,
		// has happened before the next intent is taken.
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult next = shadowOf(game.get()).getNextStartedActivityForResult();
		// Activities of other packages, such as WeChat's, are only returned for printing; they are
		// not run and send back no result.
		if (next == null || !next.intent.getComponent().getPackageName().equals(game.get().getPackageName())) {
			return next == null ? null : next.intent;
		}
		// Pausing the game first mirrors a real switch to the started activity, and the analytics
		// records show that order.
		game.pause();
		ActivityController<? extends Activity> page = Robolectric.buildActivity(
				Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent).setup();
		WebView webView = page.get().findViewById(R.id.webView1);
		// A page without webView1, such as PayActivity, skips the redirect step and only finishes.
		if (webView != null) {
			URL authorize = new URL(shadowOf(webView).getLastLoadedUrl());
			// Sends the loaded URL's path and query to the weibo.api server, so the authorize
			// request reaches WeiboServer and not the host named in the URL.
			HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("weibo.api") + authorize.getFile())
					.openConnection();
			// Redirects are not followed, so the Location header holds redirect_uri plus
			// "?code=…", which the page must see as the WebView's navigation.
			conn.setInstanceFollowRedirects(false);
			WebViewClient client = shadowOf(webView).getWebViewClient();
			// Calls the page's WebViewClient with the redirect URL, as a WebView would on a
			// redirect. getHeaderField is what performs the request.
			client.onPageStarted(webView, conn.getHeaderField("Location"), null);
			client.onPageFinished(webView, conn.getHeaderField("Location"));
		}
		page.pause().stop().destroy();
		// receiveResult finds the request code recorded for next.intent and delivers the page's
		// last setResult values to the game's onActivityResult.
		shadowOf(game.get()).receiveResult(next.intent, shadowOf(page.get()).getResultCode(),
				shadowOf(page.get()).getResultIntent());
		// Resumes the game so that later calls run on a resumed activity, as after a real return.
		game.resume();
		return next.intent;
	}

	/** Does the host's part until done says yes; fails after ten seconds. */
	static void until(ActivityController<MainActivity> game, Callable<Boolean> done) throws Exception {
		// The non-short-circuit | runs host on every pass. The loop ends only after a pass in
		// which nothing was started and done held.
		for (long end = System.currentTimeMillis() + 10000; host(game) != null | !done.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	/** Makes the game's call and gives back the first message that then reaches Unity. */
	static String answer(ActivityController<MainActivity> game, Runnable call) throws Exception {
		// Counting the UnityPlayer messages beforehand makes index before point at the first
		// message that arrives after the call.
		int before = ShadowLog.getLogsForTag("UnityPlayer").size();
		call.run();
		until(game, () -> ShadowLog.getLogsForTag("UnityPlayer").size() > before);
		return ShadowLog.getLogsForTag("UnityPlayer").get(before).msg;
	}
}
