/*
 * Saves a Weibo login's uid, token string and expiry time in the app-private preferences file
 * "lib_sinaweibo", and rebuilds an Oauth2AccessToken from them. Both methods use the same key
 * names, so renaming a key makes logins saved earlier read back as defaults.
 */
package com.zenteza.lib_sinaweibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 在SharedPreferences中保存和读取新浪微博的AccessToken。
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "lib_sinaweibo";
	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_TIME = "expires_time";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		// commit writes synchronously on the calling thread, and its boolean result is not
		// checked.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString(KEY_UID, token.getUid())
				.putString(KEY_ACCESS_TOKEN, token.getToken())
				.putLong(KEY_EXPIRES_TIME, token.getExpiresTime())
				.commit();
	}

	/** 没有保存过时，token为空字符串 **/
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Keys that were never written come back as uid "", token "" and expiry 0, which is the
		// epoch and so a time already past.
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setUid(pref.getString(KEY_UID, ""));
		token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
		token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
		return token;
	}
}
