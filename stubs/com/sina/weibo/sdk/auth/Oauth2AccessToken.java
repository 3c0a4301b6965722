// Stand-in for the Weibo SDK's token, which no registry serves: the token, its user's id and the time
// in milliseconds when it expires.
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {
	private String token = "";
	private String uid = "";
	private long expiresTime = 0;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}

	/** expiresIn: the seconds from now that the token stays valid. */
	public void setExpiresIn(String expiresIn) {
		setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
	}
}
