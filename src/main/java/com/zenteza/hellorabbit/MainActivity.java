/*
 * Bridge activity whose public methods Unity scripts call, forwarding them to the Weibo Platform,
 * PurchaseCommodity, SendToWX and UMGameAgent, mostly by posting to the UI thread. Weibo login
 * starts AuthLoginActivity_sinaweibo with request code 1, and onActivityResult hands the returned
 * code to platform_sinaweibo to exchange for a token. Purchase results arrive as request code 100
 * and are reported to Unity's PayListener object. Purchase setup and buying travel as messages
 * through mHandler. Share and user-info calls store their arguments in fields that the posted
 * Runnables read later.
 */
package com.zenteza.hellorabbit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.umeng.analytics.game.UMGameAgent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zenteza.lib_sinaweibo.Platform;
import com.zenteza.purchase.PurchaseCommodity;
import com.zenteza.wx.SendToWX;

import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
	/**
	 * Taken from UnityPlayer.currentActivity in onCreate and used as the context for every helper.
	 * The Weibo result reaches this class's onActivityResult because startActivityForResult is
	 * called on this activity.
	 */
	private Activity mActivity = null;
	private Platform platform_sinaweibo = null;

	public PurchaseCommodity purchaseCommodity;
	private Handler mHandler = null;
	/**
	 * Message codes that mHandler switches on; any other value is ignored.
	 */
	private static final int VALUE_INIT = 1;// 初始化常量
	private static final int VALUE_PURCHASE = 2;// 购买常量

	// 微信
	SendToWX sendToWX = null;

	/**********************************************************************
	 * Game Method
	 *********************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		// 新浪微博
		platform_sinaweibo = new Platform(mActivity);
		// 支付
		purchaseCommodity = new PurchaseCommodity(mActivity);
		// 微信
		sendToWX = new SendToWX(mActivity);

		// The no-argument Handler binds to the looper of the thread running onCreate, the main
		// thread, so init and PurchaseGoods run there whatever thread Unity calls from.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// 初始化支付
				case VALUE_INIT:
					purchaseCommodity.init();
					break;
				// 购买商品
				case VALUE_PURCHASE:
					purchaseCommodity.PurchaseGoods();
					break;
				default:
					break;
				}
			}
		};

		/**
		 * 友盟统计
		 */
		UMGameAgent.setDebugMode(false);
		UMGameAgent.init(mActivity);

	}

	protected void onResume() {
		super.onResume();
		UMGameAgent.onResume(mActivity);
	}

	protected void onPause() {
		super.onPause();
		UMGameAgent.onPause(mActivity);
	}

	public void AuthLogin_sinaweibo() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 启动新浪微博认证界面
				Intent intent = new Intent(mActivity,
						AuthLoginActivity_sinaweibo.class);
				// Request code 1 must match the check in onActivityResult, or the returned code is
				// never exchanged.
				mActivity.startActivityForResult(intent, 1);
			}
		});
	}

	/**************************************************************************
	 * Total Act Return Method
	 *****************************************************************************/
	/**
	 * 接收购买结果，以及从AuthLoginActivity_sinaweibo中返回的code
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result code 10 is success. Any other result for request 100, including a cancel, is
		// reported to Unity as a failure. ADD_NUM is the static amount set by Purchase.
		if(requestCode==100 && resultCode==10){//购买成功
			Toast.makeText(this, "购买成功.", Toast.LENGTH_LONG).show();
			// 向unity发送信号 AddGold
			UnityPlayer.UnitySendMessage("PayListener", "PurchaseSuccess",
					PurchaseCommodity.ADD_NUM);
		}else if(requestCode==100){//购买失败
			UnityPlayer.UnitySendMessage("PayListener", "PurchaseFail",
					"Purchase Fail");
		}
		
		// Result 911 is set only together with an Intent holding "code", so data is non-null here.
		// A closed login window returns a different result and is skipped.
		if (requestCode == 1 && resultCode == 911) {
			Log.d("lib_sinaweibo", "onActivityResult 回传");
			String code = data.getExtras().getString("code");
			platform_sinaweibo.SendCodeReturnAccessToken(code);
		}
	}

	/**************************************************************************
	 * 新浪微博 Method
	 *************************************************************************/
	public void IsValid_sinaweibo() {
		// Works like runOnUiThread, except the Runnable is always queued, even when already on the
		// main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				platform_sinaweibo.IsValid();
			}
		});
	}

	/**
	 * Shared between each share call and its posted Runnable; a second call before the first
	 * Runnable runs overwrites it, so both runs use the newer text.
	 */
	private String share_text_sinaweibo = "";

	/**分享微博文本**/
	public void ShareText_sinaweibo(String text) {
		share_text_sinaweibo = text;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				platform_sinaweibo.ShareText(share_text_sinaweibo);
			}
		});
	}

	private String share_imagePath_sinaweibo = "";

	/**分享微博文本和图片**/
	public void ShareTextAndImage_sinaweibo(String text, String imagePath) {
		share_text_sinaweibo = text;
		share_imagePath_sinaweibo = imagePath;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				platform_sinaweibo.ShareTextAndImage(share_text_sinaweibo,
						share_imagePath_sinaweibo);
			}
		});
	}

	/**
	 * Like the share fields, these hold the latest RequestUserinfo arguments until the posted
	 * Runnable reads them.
	 */
	private String filePath_sinaweibo = "";
	private String fileName_sinaweibo = "";
	private String userId = "";

	/**按照微博ID请求用户信息**/
	public void RequestUserinfo_sinaweibo(String uid, String filePath,
			String fileName) {
		userId = uid;
		filePath_sinaweibo = filePath;
		fileName_sinaweibo = fileName;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				platform_sinaweibo.RequestUserinfo(userId, filePath_sinaweibo,
						fileName_sinaweibo);
			}
		});
	}
	
	/**************************************************************************
	 * 统计 Method
	 *************************************************************************/
	/**用JSON拼接设备号和Mac地址**/
	public static String Umeng_json(Context context) {
		// Stays null if any step throws, for example a SecurityException without phone-state
		// permission; the exception message is only logged.
		String content = null;
		try {
			JSONObject json = new JSONObject();
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = tm.getDeviceId();
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// 获取到Mac地址
			String mac = wifi.getConnectionInfo().getMacAddress();
			json.put("mac", mac);
			// Fallback order for device_id: telephony device id, then the MAC address, then
			// Settings.Secure.ANDROID_ID. The "mac" key always holds the raw MAC.
			if (TextUtils.isEmpty(device_id)) {
				device_id = mac;
			}
			if (TextUtils.isEmpty(device_id)) {
				device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			json.put("device_id", device_id);
			content = json.toString();
		} catch (Exception e) {
			Log.d("Umeng", String.valueOf(e.getMessage()));
		}
		return content;
	}
	
	/**事件**/
	public void OnEvent_umeng(String eventId, String label){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 统计自定义事件
				UMGameAgent.onEvent(mActivity, eventId, label);
				// Every tracking call is followed by flush, so each event is handed over
				// individually instead of waiting for the agent's own schedule.
				UMGameAgent.flush(mActivity);
			}
		});
	}
	
	/**支付**/
	public void Pay_umeng(double money,double coin,int source){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				/**1. 统计消费
				  用户点击某个支付按钮，触发真正付费动作时，调用此方法，进行数据统计。*/
				UMGameAgent.pay(money, coin, source);
				UMGameAgent.flush(mActivity);
			}
		});
	}
	
	/**消费**/
	public void Use_umeng(String propName,int useNum,double price){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 2. 统计游戏应用内购买物品的情况 当玩家在游戏过程中使用游戏内的虚拟 币购买商品，调用此方法，进行数据统 计。
				UMGameAgent.use(propName, useNum, price);
				UMGameAgent.flush(mActivity);
			}
		});
	}
	
	/**开始 StartLevel**/
	public void StartLevel_umeng(String level){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				/**3. 统计关卡内玩家的活动信息
				玩家开始所选定的关卡,调用此方法，友盟就可以获得玩家在此关卡中的活动信息
				*/
				UMGameAgent.startLevel(level);
				UMGameAgent.flush(mActivity);
			}
		});
	}
	
	/**失败 FailLevel**/
	public void FailLevel_umeng(String level){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				/**3. 统计关卡内玩家的活动信息
				玩家所选关卡失败,调用此方法，友盟就可以获得玩家在此关卡中的活动信息
				*/
				UMGameAgent.failLevel(level);
				UMGameAgent.flush(mActivity);
			}
		});
	}
	
	/**成功 FinishLevel**/
	public void FinishLevel_umeng(String level){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				/**3. 统计关卡内玩家的活动信息
				玩家成功通过所选关卡,调用此方法，友盟就可以获得玩家在此关卡中的活动信息
				*/
				UMGameAgent.finishLevel(level);
				UMGameAgent.flush(mActivity);
			}
		});
	}

	/**************************************************************************
	 * 支付
	 **************************************************************************/
	// 初始化支付
	public void InitPurchaseData() {
		Message msg = new Message();
		msg.what = VALUE_INIT;
		// Queued rather than called directly so init runs on the main thread through mHandler.
		mHandler.sendMessage(msg);
	}

	// 购买商品
	public void Purchase(String code, String addNumber) {
		// Static fields are set before the message is queued, so PurchaseGoods sees them when the
		// handler runs. ADD_NUM is also what onActivityResult sends to Unity on success.
		PurchaseCommodity.LEASE_PAYCODE = code;// 计费代码
		PurchaseCommodity.ADD_NUM = addNumber;// 增加数量
		Message msg = new Message();
		msg.what = VALUE_PURCHASE;
		mHandler.sendMessage(msg);
	}

	/**
	 * 购买金币
	 * */
	public void PurchaseGold(String money, String count) {
		// Runs on the calling thread, unlike Purchase, which goes through mHandler.
		purchaseCommodity.PurchaseGold(money, count);
	}

	/**
	 * 微信分享
	 * 
	 * @param path
	 *            图片本地路径
	 */
	public void shareWeiXin(String path) {
		// Recreates the context and the WeChat helper if they are missing, so sharing does not
		// depend on onCreate having set them.
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		if (sendToWX == null) {
			sendToWX = new SendToWX(mActivity);
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sendToWX.shareWX(path);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		purchaseCommodity = null;
	}
}
