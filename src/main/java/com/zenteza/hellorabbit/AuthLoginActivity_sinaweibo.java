/*
 * Shows the Sina Weibo OAuth2 authorization page in a WebView and watches each finished page for
 * the redirect that carries an authorization code. onCreate builds the authorize URL from
 * LibConstants and loads it. MyWebViewClient keeps all navigation inside the view, toggles the
 * progress bar and passes every finished URL to GetCodeAndFinish. When the code appears, it goes
 * back to the caller as the "code" extra with result 911, and the activity closes with a slide-out
 * animation. The other helpers post toasts, closing or token writes onto the UI thread.
 */
package com.zenteza.hellorabbit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.umeng.analytics.MobclickAgent;
import com.zenteza.lib_sinaweibo.AccessTokenKeeper;
import com.zenteza.lib_sinaweibo.LibConstants;

/**
 * 加载页面，通过WebView将授权页面显示，用户通过授权页面授权
 * 用client_id（应用程序客户端id）、redirect_uri（重定向地址）、scope（申请scope权限所需参数）
 * 获取code，将code传递到调用过来的Activity OnActivityResult函数中发送给sdk换取accessToken
 */
public class AuthLoginActivity_sinaweibo extends Activity {
	/*
	 * webview加载页面
	 */
	private ProgressBar loading_PB = null;
	private WebView mWebView = null;
	private ImageButton closeButton = null;
	
	/**
	 * Set only by Activity_WriteAccessToken; its posted Runnable reads this field when it runs, so
	 * it writes whichever token was stored last.
	 */
	Oauth2AccessToken mAccessToken = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_login_activity_sinaweibo);
		
		loading_PB = findViewById(R.id.progressBar1);
		loading_PB.setVisibility(View.INVISIBLE);
		mWebView = findViewById(R.id.webView1);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Without a custom client, links could leave for an external app and onPageFinished would
		// never reach GetCodeAndFinish.
		mWebView.setWebViewClient(new MyWebViewClient());
		
		/*
		 * 用client_id,redirect_uri,scope申请权限，获取到code
		 */
		String code_url = LibConstants.OAUTH2_CODE_API + "?"// 新浪微博sdk授权通道
				+ "client_id=" + LibConstants.APP_KEY// 申请的appid
				+ "&redirect_uri=" + LibConstants.REDIRECT_URL// 重定向地址
				+ "&scope=" + LibConstants.SCOPE// 申请的权限
				+ "&display=mobile"// 授权界面显示
				+ "&forcelogin=true";// 强制用户输入账号密码
		
		// The constants are concatenated as they are, for example
		// OAUTH2_CODE_API?client_id=APP_KEY&redirect_uri=REDIRECT_URL&scope=SCOPE&display=mobile&forcelogin=true.
		mWebView.loadUrl(code_url);
		
		closeButton = findViewById(R.id.imageButton1);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No result is set on this path, so the caller receives RESULT_CANCELED rather
				// than 911 and reads no code.
				finish();
			}
		});
	}
	
	private class MyWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Reloading in the same view and returning true keeps every redirect here, including
			// the final one to REDIRECT_URL, so onPageFinished can inspect it.
			view.loadUrl(url);
			return true;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("lib_sinaweibo", "页面开始加载");
			loading_PB.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("lib_sinaweibo", "页面加载完成");
			loading_PB.setVisibility(View.INVISIBLE);
			// Every finished page is checked; only the redirect page with a code ends the
			// activity.
			GetCodeAndFinish(url);
			super.onPageFinished(view, url);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_auth_login_activity_sinaweibo, menu);
		return true;
	}

	/**
	 * Every exit path (close button, code found, Activity_Finish) goes through here, so all play
	 * the same slide-out animation; enter animation 0 means none.
	 */
	public void finish() {
		super.finish();
		// 关闭时向右滑出的动画效果
		this.overridePendingTransition(0, android.R.anim.slide_out_right);
	}
	
	/**友盟统计**/
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**Activity显示Toast**/
	void Activity_ToastMakeText(String text){
		// Lets callers on background threads show a toast; on the UI thread the Runnable runs at
		// once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**finish AuthLoginActivity.Java**/
	void Activity_Finish(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}
	
	/**向AccessTokenKeeper类中写入AccessToken**/
	void Activity_WriteAccessToken(Oauth2AccessToken accessToken){
		mAccessToken = accessToken;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AccessTokenKeeper.writeAccessToken(AuthLoginActivity_sinaweibo.this, mAccessToken);
			}
		});
	}
	
	/**获取Code，并返回调用Activity**/
	private void GetCodeAndFinish(String url){
		// 判断是否包含code
		String front_url = LibConstants.REDIRECT_URL + "?code=";
		// If the URL is REDIRECT_URL followed by ?code=ab12, the prefix length is REDIRECT_URL's
		// length plus 6, and substring returns ab12. Anything after the code stays in the string.
		if (url.contains(front_url)) {
			// 包含code则返回
			String code = url.substring(front_url.length(), url.length());
			Log.d("lib_sinaweibo", "code=" + code);
			/*
			 * 传值给调用AuthLogin的Unity。 在UnityPlayerActivity 调用AuthLogin的OnActivityResult中接收数据
			 */
			Intent intent = new Intent();
			intent.putExtra("code", code);
			// 911 is the result code that MainActivity.onActivityResult checks together with
			// request code 1 before reading the "code" extra.
			setResult(911, intent);
			finish();
		}
	}
}
