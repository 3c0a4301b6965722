/*
 * Connects a Unity game to Weibo's HTTP API through the Weibo SDK. Each public method builds
 * WeiboParameters and hands them to AsyncWeiboRunner with its own RequestListener field, so the
 * method returns at once and the result arrives later in that listener. Every listener reports to
 * the Unity object "ReceiveJarCallback" through UnitySendMessage, using a method name ending in
 * "_sinaweibo" on success or "_Error_sinaweibo" on failure; the login and share listeners also
 * show a Toast. SendCodeReturnAccessToken saves the token through AccessTokenKeeper, and the other
 * requests read it back from there before sending.
 */
package com.zenteza.lib_sinaweibo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Platform {
	private Activity mActivity = null;
	private Oauth2AccessToken mAccessToken = null;
	public Platform(Activity mActivity) {
		this.mActivity = mActivity;
	}
	
	/**
	 * Used by the login and share listeners; the IsValid and user-info listeners report to Unity
	 * without a Toast.
	 */
	void Activity_ToastMakeText(String text){
		// Posts to the main looper so the Toast is shown on the UI thread whatever thread calls
		// this. The Runnable shows the text that this call was given.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	
	/**
	 * Handles the code-for-token exchange: it reads access_token, expires_in and uid, saves them
	 * through AccessTokenKeeper so later requests can read the token, and then reports to Unity. A
	 * missing key or a non-JSON body raises JSONException and the error path runs instead, so
	 * nothing is saved.
	 */
	private RequestListener SendCodeReturnAccessToken_RequestListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			try {
				JSONObject jsonTemp = new JSONObject(response);
				String token = jsonTemp.getString("access_token");
				String expire_in = jsonTemp.getString("expires_in");
				String uid = jsonTemp.getString("uid");
				Oauth2AccessToken accessToken = new Oauth2AccessToken();//保存包括在access_token在内的指定的信息。
				accessToken.setToken(token);//设置成功返回的token
				accessToken.setExpiresIn(expire_in);//设置accessToken的有效期，以秒为单位
				accessToken.setUid(uid);

				AccessTokenKeeper.writeAccessToken(mActivity, accessToken);//保存Oauth2AccessToken中的信息
				Log.d("lib_sinaweibo","SendCodeReturnAccessToken 成功");
				// Unity receives the platform, uid and token joined by '|'; for uid 123 and token
				// abc the message is "sinaweibo|123|abc".
				UnityPlayer.UnitySendMessage("ReceiveJarCallback", "AuthLogin_sinaweibo","sinaweibo|"+uid+"|"+token);
				Activity_ToastMakeText("登录成功");
			} catch (JSONException e) {
				Log.d("lib_sinaweibo","SendCodeReturnAccessToken 结果的json异常="+e.getMessage());
				UnityPlayer.UnitySendMessage("ReceiveJarCallback", "AuthLogin_Error_sinaweibo", "");
				Activity_ToastMakeText("登录异常");
			}
		}
		@Override
		public void onComplete4binary(ByteArrayOutputStream responseOS) {
		}
		@Override
		public void onIOException(IOException e) {
			Log.d("lib_sinaweibo","GetCodeAndSend io异常="+e.getMessage());
			UnityPlayer.UnitySendMessage("ReceiveJarCallback", "AuthLogin_Error_sinaweibo", "");
			Activity_ToastMakeText("登录异常");
		}
		@Override
		public void onError(WeiboException e) {
			try {
				// The exception message is parsed as JSON only to log its error_code. If it is not
				// JSON or lacks that key, only the log line changes, and Unity gets the same empty
				// error message either way; the other listeners handle errors the same way.
				JSONObject jsonTemp = new JSONObject(e.getMessage());
				String error_code = jsonTemp.getString("error_code");
				Log.d("lib_sinaweibo","GetCodeAndSend 微博错误="+error_code);
			} catch (JSONException e1) {
				Log.d("lib_sinaweibo","GetCodeAndSend 微博错误的json异常="+e1.getMessage());
			}
			UnityPlayer.UnitySendMessage("ReceiveJarCallback", "AuthLogin_Error_sinaweibo", "");
			Activity_ToastMakeText("登录错误");
		}
	};
	/**
	 * Trades an authorization code for an access token with a POST that carries the app key and
	 * secret. The redirect_uri sent must match the one used when the code was issued. The method
	 * returns before any response arrives.
	 */
	public void SendCodeReturnAccessToken(String code) {
		WeiboParameters param = new WeiboParameters();
		param.add("client_id", LibConstants.APP_KEY);
		param.add("client_secret", LibConstants.APP_SECRET);
		param.add("grant_type","authorization_code");
		param.add("code", code);
		param.add("redirect_uri",LibConstants.REDIRECT_URL);
		AsyncWeiboRunner.request(LibConstants.ACCESS_TOKEN_API, param, "POST", SendCodeReturnAccessToken_RequestListener);
	}
	
	/**
	 * The number of seconds of remaining lifetime a token must exceed to count as valid. With 180,
	 * an expire_in of 181 reports IsValid_sinaweibo, and 180 or less reports
	 * IsValid_Error_sinaweibo. The field is package-private and not final, so code in the same
	 * package can change it.
	 */
	long min_expire_in = 180;
	private RequestListener isValid_RequestListener = new RequestListener() {
		@Override
		public void onIOException(IOException ioException) {
			Log.d("lib_sinaweibo","IsValid io异常="+ioException.getMessage());
			UnityPlayer.UnitySendMessage("ReceiveJarCallback", "IsValid_Error_sinaweibo", "");
		}
		@Override
		public void onError(WeiboException weiboException) {
			try {
				JSONObject jsonTemp = new JSONObject(weiboException.getMessage());
				String error_code = jsonTemp.getString("error_code");
				Log.d("lib_sinaweibo","IsValid 微博错误="+error_code);
			} catch (JSONException e) {
				Log.d("lib_sinaweibo","IsValid 微博错误的json解析异常="+e.getMessage());
			}
			UnityPlayer.UnitySendMessage("ReceiveJarCallback", "IsValid_Error_sinaweibo", "");
		}
		@Override
		public void onComplete4binary(ByteArrayOutputStream responseOS) {}
		@Override
		public void onComplete(String response) {
			try {
				JSONObject jsonTemp = new JSONObject(response);
				// This listener reads the key "expire_in", while the token-exchange listener reads
				// "expires_in".
				String expire_in = jsonTemp.getString("expire_in");
				if(Integer.parseInt(expire_in) > min_expire_in){
					Log.d("lib_sinaweibo","IsValid 有效");
					UnityPlayer.UnitySendMessage("ReceiveJarCallback", "IsValid_sinaweibo", "");
				}else{
					Log.d("lib_sinaweibo","IsValid 无效");
					UnityPlayer.UnitySendMessage("ReceiveJarCallback", "IsValid_Error_sinaweibo", "");
				}
			} catch (JSONException e) {
				Log.d("lib_sinaweibo","IsValid 结果的json解析异常="+e.getMessage());
				UnityPlayer.UnitySendMessage("ReceiveJarCallback", "IsValid_Error_sinaweibo", "");
			}
		}
	};
	/**
	 * Rereads the stored token, replacing mAccessToken, and posts it to the token-info endpoint.
	 * No Toast is shown, so the result reaches the user only through Unity.
	 */
	public void IsValid() {
		mAccessToken = AccessTokenKeeper.readAccessToken(mActivity);
		WeiboParameters param = new WeiboParameters();
		param.add("access_token", mAccessToken.getToken());
		AsyncWeiboRunner.request(LibConstants.GET_TOKEN_INFO_API, param, "POST", isValid_RequestListener);
	}
	
	/**
	 * Success is reported without reading the response body, so any completed response counts as a
	 * shared post.
	 */
	private RequestListener shareText_RequestListener = new RequestListener() {
		@Override
		public void onIOException(IOException ioException) {
			Log.d("lib_sinaweibo","ShareText io异常="+ioException.getMessage());
			UnityPlayer.UnitySendMessage("ReceiveJarCallback", "ShareText_Error_sinaweibo", "");
			Activity_ToastMakeText("分享异常");
		}
		@Override
		public void onError(WeiboException weiboException) {
			try {
				JSONObject jsonTemp = new JSONObject(weiboException.getMessage());
				String error_code = jsonTemp.getString("error_code");
				Log.d("lib_sinaweibo","ShareText 微博错误="+error_code);
			} catch (JSONException e) {
				Log.d("lib_sinaweibo","ShareText 微博错误的json异常="+e.getMessage());
			}
			UnityPlayer.UnitySendMessage("ReceiveJarCallback", "ShareText_Error_sinaweibo", "");
			Activity_ToastMakeText("分享错误");
		}
		@Override
		public void onComplete4binary(ByteArrayOutputStream responseOS) {}
		@Override
		public void onComplete(String response) {
			Log.d("lib_sinaweibo","ShareText 成功");
			UnityPlayer.UnitySendMessage("ReceiveJarCallback", "ShareText_sinaweibo", "");
			Activity_ToastMakeText("分享成功");
		}
	};
	/**
	 * Posts content as the status text, signed with the stored token.
	 */
	public void ShareText(String content) {
		mAccessToken = AccessTokenKeeper.readAccessToken(mActivity);
		WeiboParameters param = new WeiboParameters();
		param.add("access_token", mAccessToken.getToken());
		param.add("status", content);
		AsyncWeiboRunner.request(LibConstants.SHARE_TEXT_API, param, "POST", shareText_RequestListener);
	}
	
	private RequestListener shareTextAndImage_RequestListener = new RequestListener() {
		@Override
		public void onIOException(IOException ioException) {
			Log.d("lib_sinaweibo","ShareTextAndImage io异常="+ioException.getMessage());
			UnityPlayer.UnitySendMessage("ReceiveJarCallback", "ShareTextAndImage_Error_sinaweibo", "");
			Activity_ToastMakeText("分享异常");
		}
		@Override
		public void onError(WeiboException weiboException) {
			try {
				JSONObject jsonTemp = new JSONObject(weiboException.getMessage());
				String error_code = jsonTemp.getString("error_code");
				Log.d("lib_sinaweibo","ShareTextAndImage 微博错误="+error_code);
			} catch (JSONException e) {
				Log.d("lib_sinaweibo","ShareTextAndImage 微博错误的json异常="+e.getMessage());
			}
			UnityPlayer.UnitySendMessage("ReceiveJarCallback", "ShareTextAndImage_Error_sinaweibo", "");
			Activity_ToastMakeText("分享错误");
		}
		@Override
		public void onComplete4binary(ByteArrayOutputStream responseOS) {}
		@Override
		public void onComplete(String response) {
			Log.d("lib_sinaweibo","ShareTextAndImage 成功");
			UnityPlayer.UnitySendMessage("ReceiveJarCallback", "ShareTextAndImage_sinaweibo", "");
			Activity_ToastMakeText("分享成功");
		}
	};
	
	/**
	 * Works like ShareText but targets the upload endpoint and adds filePath under "pic" as a
	 * plain string. How that value is sent is left to WeiboParameters and AsyncWeiboRunner.
	 */
	public void ShareTextAndImage(String content, String filePath) {
		mAccessToken = AccessTokenKeeper.readAccessToken(mActivity);
		WeiboParameters param = new WeiboParameters();
		param.add("access_token", mAccessToken.getToken());
		param.add("status", content);
		param.add("pic", filePath);
		AsyncWeiboRunner.request(LibConstants.SHARE_TEXT_AND_IMAGE_API, param, "POST", shareTextAndImage_RequestListener);
	}
	
	/**
	 * These three fields carry RequestUserinfo's arguments to its listener, which reads them only
	 * when the response arrives. A second call made before the first response comes back
	 * overwrites them for both.
	 */
	private String userId = "";
	/**
	 * Used as a directory and joined to the file name with no separator, so it needs a trailing
	 * one: "/sdcard/a/" plus "head.jpg" gives "/sdcard/a/head.jpg", while "/sdcard/a" would give
	 * "/sdcard/ahead.jpg".
	 */
	private String profile_image_filePath = "";
	private String profile_image_fileName = "";
	/**
	 * Reads screen_name and profile_image_url, downloads the avatar to the chosen path, re-encodes
	 * it as JPEG and sends only the nickname to Unity. Each handled failure sends
	 * RequestUserinfo_Error_sinaweibo instead.
	 */
	private RequestListener requestUserinfo_RequestListener = new RequestListener() {
		@Override
		public void onIOException(IOException ioException) {
			Log.d("lib_sinaweibo","RequestUserinfo io异常="+ioException.getMessage());
			UnityPlayer.UnitySendMessage("ReceiveJarCallback", "RequestUserinfo_Error_sinaweibo", "");
		}
		@Override
		public void onError(WeiboException weiboException) {
			try {
				JSONObject jsonTemp = new JSONObject(weiboException.getMessage());
				String error_code = jsonTemp.getString("error_code");
				Log.d("lib_sinaweibo","RequestUserinfo 微博错误="+error_code);
			} catch (JSONException e) {
				Log.d("lib_sinaweibo","RequestUserinfo 微博错误的json异常="+e.getMessage());
			}
			UnityPlayer.UnitySendMessage("ReceiveJarCallback", "RequestUserinfo_Error_sinaweibo", "");
		}
		@Override
		public void onComplete4binary(ByteArrayOutputStream responseOS) {}
		@Override
		public void onComplete(String response) {
			String profile_image_url = "";
			String nickName = "";
			
			try {
				JSONObject jsonTemp = new JSONObject(response);
				nickName = jsonTemp.getString("screen_name");
				profile_image_url = jsonTemp.getString("profile_image_url");
			} catch (JSONException e) {
				Log.d("lib_sinaweibo","RequestUserinfo 结果json解析异常="+e.getMessage());
				UnityPlayer.UnitySendMessage("ReceiveJarCallback", "RequestUserinfo_Error_sinaweibo", "");
				return;
			}

			Log.d("lib_sinaweibo","RequestUserinfo 开始下载头像");
			File file = new File(profile_image_filePath);
			// mkdir creates only the last directory level, and its result is not checked. If the
			// directory still does not exist, opening the output stream throws
			// FileNotFoundException, an IOException, which the catch below handles.
			if (!file.exists()) {
				file.mkdir();
			}
			String filePath = profile_image_filePath + profile_image_fileName;
			try {
				URL myFileUrl = new URL(profile_image_url);
				URLConnection conn = myFileUrl.openConnection();
				// getContentLength returns -1 when the server sends no length, so such a response
				// takes the same error path as an empty file.
				if (conn.getContentLength() > 0) {
					// Both streams close when this block ends, so the file is complete before
					// SaveAsJpeg reads it back. With append set to false, any old file is
					// truncated first.
					try (InputStream is = conn.getInputStream();
							FileOutputStream fos = new FileOutputStream(filePath,
									false)) {
						byte[] buffer = new byte[1024];
						int length = 0;
						while ((length = is.read(buffer)) > 0) {
							fos.write(buffer, 0, length);
						}
					}
					// Source and target are the same path, so the downloaded image is replaced in
					// place by its JPEG form.
					boolean suc = SaveAsJpeg(filePath, filePath);
					if(suc){
						Log.d("lib_sinaweibo","DownloadImage 用户信息获取成功");
						UnityPlayer.UnitySendMessage("ReceiveJarCallback", "RequestUserinfo_sinaweibo", nickName);
					}else{
						Log.d("lib_sinaweibo","DownloadImage 图片格式转换失败");
						UnityPlayer.UnitySendMessage("ReceiveJarCallback", "RequestUserinfo_Error_sinaweibo", "");
					}
				} else {
					Log.d("lib_sinaweibo","DownloadImage 文件长度为0");
					UnityPlayer.UnitySendMessage("ReceiveJarCallback", "RequestUserinfo_Error_sinaweibo", "");
				}
				return;
			} catch (MalformedURLException e) {
				Log.d("lib_sinaweibo","DownloadImage url异常=" + e.getMessage());
				UnityPlayer.UnitySendMessage("ReceiveJarCallback", "RequestUserinfo_Error_sinaweibo", "");
			} catch (IOException e) {
				Log.d("lib_sinaweibo","DownloadImage 下载文件io异常=" + e.getMessage());
				UnityPlayer.UnitySendMessage("ReceiveJarCallback", "RequestUserinfo_Error_sinaweibo", "");
			}
		}
	};
	/**
	 * The path and file name where the avatar will be written. Only the nickname is sent to
	 * Unity.
	 */
	public void RequestUserinfo(String userId, String filePath, String fileName) {
		// Kept in fields because the listener runs later and has no other way to reach these
		// values.
		this.userId = userId;
		this.profile_image_filePath = filePath;
		this.profile_image_fileName = fileName;
		Log.d("lib_sinaweibo","RequestUserinfo 查用户 "+userId+" 的信息");
		
		mAccessToken = AccessTokenKeeper.readAccessToken(mActivity);
		WeiboParameters param = new WeiboParameters();
		param.add("access_token", mAccessToken.getToken());
		param.add("uid", this.userId);
		// Unlike the other requests, this one is a GET, asking for the profile of uid.
		AsyncWeiboRunner.request(LibConstants.USERINFO_API, param, "GET", requestUserinfo_RequestListener);
	}
	
	
	
	/**
	 * Decodes sourceFile fully into a Bitmap before opening optFile, which is why both may name
	 * the same file. It returns true only when decoding and JPEG compression at quality 100 both
	 * succeed. Opening optFile truncates it regardless, so when decoding fails and the paths
	 * match, the file is left empty.
	 */
	protected boolean SaveAsJpeg(String sourceFile, String optFile) {
		Log.d("lib_sinaweibo","SaveAsJpeg 开始转换格式");
		boolean suc = false;
		Bitmap mBitmap = BitmapFactory.decodeFile(sourceFile);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(optFile, false);
			try {
				if (mBitmap != null && mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
					fos.flush();
					fos.close();
					suc = true;
				}
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			Log.d("lib_sinaweibo","SaveAsJpeg 没找到="+e.getMessage());
		} catch (IOException e) {
			Log.d("lib_sinaweibo","SaveAsJpeg io异常="+e.getMessage());
		}
		return suc;
	}
}
