// Stand-in for the Weibo SDK's request parameters, which no registry serves: names and values in the
// order they were added.
package com.sina.weibo.sdk.auth;

import java.util.LinkedHashMap;

public class WeiboParameters extends LinkedHashMap<String, String> {
	public void add(String key, String value) {
		put(key, value);
	}
}
