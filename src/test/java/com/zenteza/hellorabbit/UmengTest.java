/*
 * Checks the analytics calls made by MainActivity and the login page by reading, in order, the
 * messages logged under the Umeng tag. Each test builds its own activity. The second test clears
 * the log first, so that only the records from its own calls are compared.
 */
package com.zenteza.hellorabbit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UmengTest {
	/**
	 * Collects only the message texts, in log order, so the list's toString gives one string to
	 * compare with.
	 */
	private static List<String> records() {
		List<String> records = new ArrayList<>();
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Umeng")) {
			records.add(log.msg);
		}
		return records;
	}

	@Test
	public void startAndLifecycleReachAnalytics() {
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
		// The login page is built and paused between the game's start and the game's pause, so the
		// expected list interleaves the onResume and onPause records of both activities.
		Robolectric.buildActivity(AuthLoginActivity_sinaweibo.class).setup().pause();
		game.pause();
		assertEquals("[setDebugMode[false], init[MainActivity], onResume[MainActivity], "
				+ "onResume[AuthLoginActivity_sinaweibo], onPause[AuthLoginActivity_sinaweibo], onPause[MainActivity]]",
				records().toString());
	}

	@Test
	public void gameRecordsReachAnalyticsWithTheirValues() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLog.clear();
		main.OnEvent_umeng("click", "start");
		main.Pay_umeng(6, 60, 1);
		main.Use_umeng("carrot", 3, 20);
		main.StartLevel_umeng("1");
		main.FailLevel_umeng("2");
		main.FinishLevel_umeng("3");
		// Every game record is followed by a flush. The int arguments 6 and 60 appear as 6.0 and
		// 60.0 because pay takes doubles, and use's price of 20 appears as 20.0.
		assertEquals("[onEvent[click, start], flush[], pay[6.0, 60.0, 1], flush[], use[carrot, 3, 20.0], flush[], "
				+ "startLevel[1], flush[], failLevel[2], flush[], finishLevel[3], flush[]]", records().toString());
	}

	@Test
	public void umengJsonFallsBackToTheMacForTheDeviceId() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		JSONObject json = new JSONObject(MainActivity.Umeng_json(main));
		// With no device id set, device_id must fall back to the mac value.
		assertEquals(json.getString("mac"), json.getString("device_id"));
		// Once the TelephonyManager shadow has a device id, that id must be reported as device_id,
		// while mac stays 02:00:00:00:00:00.
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		json = new JSONObject(MainActivity.Umeng_json(main));
		assertEquals("02:00:00:00:00:00", json.getString("mac"));
		assertEquals("860000000000001", json.getString("device_id"));
	}
}
