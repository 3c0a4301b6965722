// Stand-in for the Weibo SDK's exception, which no registry serves: its message is the server's error body.
package com.sina.weibo.sdk.exception;

public class WeiboException extends Exception {
	public WeiboException(String message) {
		super(message);
	}
}
