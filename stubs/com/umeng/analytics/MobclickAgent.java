// Stand-in for Umeng's analytics SDK, which can't be had here: each call is reported in the log under
// the tag "Umeng" with its values.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class MobclickAgent {
	protected static void record(String call, Object... values) {
		Log.i("Umeng", call + Arrays.toString(values));
	}

	public static void onResume(Context context) {
		// This stub only logs, whereas Umeng's onResume starts counting the session for its
		// analytics.
		record("onResume", context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		record("onPause", context.getClass().getSimpleName());
	}
}
