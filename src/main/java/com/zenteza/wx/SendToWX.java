/*
 * Shares a local image into a WeChat chat through the WeChat open SDK. The constructor creates the
 * API object for APP_ID and registers the app, and shareWX then builds an image message and sends
 * it.
 */
package com.zenteza.wx;

import android.app.Activity;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 把本地图片分享给微信好友。
 */
public class SendToWX {
	private static final String APP_ID = "YOUR_WEIXIN_APP_ID";// 微信开放平台提供的APP_ID
	private IWXAPI api = null;

	public SendToWX(Activity mActivity) {
		api = WXAPIFactory.createWXAPI(mActivity, APP_ID, false);
		// The app must be registered before sendReq is called, which is why this runs in the
		// constructor.
		api.registerApp(APP_ID);
	}

	/** path: 图片本地路径 **/
	public void shareWX(String path) {
		WXImageObject imageObject = new WXImageObject();
		imageObject.setImagePath(path);
		WXMediaMessage message = new WXMediaMessage();
		message.mediaObject = imageObject;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id is "img" plus the current milliseconds, so two shares made in the
		// same millisecond get the same id.
		req.transaction = "img" + System.currentTimeMillis();
		req.message = message;
		// WXSceneSession sends the image to a chat with a friend, not to Moments.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
}
