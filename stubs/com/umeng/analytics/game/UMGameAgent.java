// Stand-in for Umeng's game analytics, which can't be had here: each call is reported in the log under
// the tag "Umeng" with its values.
package com.umeng.analytics.game;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class UMGameAgent extends MobclickAgent {
	/**
	 * Every call here only logs, whereas Umeng's records the event for its game reports.
	 */
	public static void setDebugMode(boolean debug) {
		record("setDebugMode", debug);
	}

	public static void init(Context context) {
		record("init", context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String eventId, String label) {
		record("onEvent", eventId, label);
	}

	public static void pay(double money, double coin, int source) {
		record("pay", money, coin, source);
	}

	public static void use(String item, int amount, double price) {
		record("use", item, amount, price);
	}

	public static void startLevel(String level) {
		record("startLevel", level);
	}

	public static void failLevel(String level) {
		record("failLevel", level);
	}

	public static void finishLevel(String level) {
		record("finishLevel", level);
	}

	public static void flush(Context context) {
		record("flush");
	}
}
