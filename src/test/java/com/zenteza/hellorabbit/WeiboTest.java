/*
 * Robolectric tests of MainActivity's Sina Weibo calls against a fresh WeiboServer per test, whose
 * tokens last one hour. Each outcome is read as the first message that reaches Unity after the
 * call, through UnityGame.answer, which also runs the login page and returns its result. login
 * drives a whole sign-in and extracts the uid from the message. The After method stops the server,
 * but weibo.api stays set to that server's address.
 */
package com.zenteza.hellorabbit;

import static com.zenteza.hellorabbit.UnityGame.answer;
import static com.zenteza.hellorabbit.UnityGame.startWeiboServer;
import static com.zenteza.hellorabbit.UnityGame.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.webkit.WebView;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sun.net.httpserver.HttpServer;
import com.zenteza.lib_sinaweibo.AccessTokenKeeper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import weibo.WeiboServer;

@RunWith(RobolectricTestRunner.class)
public class WeiboTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private WeiboServer server;
	private ActivityController<MainActivity> game;
	private MainActivity main;

	@Before
	public void launch() throws Exception {
		// The 3600 seconds here are what loginSavesTheTokenAndTellsUnity expects as the token's
		// lifetime.
		server = startWeiboServer(3600);
		game = Robolectric.buildActivity(MainActivity.class).setup();
		main = game.get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Logs in through the login page and gives back the user's id. */
	private String login() throws Exception {
		String message = answer(game, main::AuthLogin_sinaweibo);
		// Passing message as the assertion text shows it on failure. The message is
		// sinaweibo|uid|token, so index 1 of the split is the uid.
		assertTrue(message, message.startsWith("ReceiveJarCallback.AuthLogin_sinaweibo(sinaweibo|"));
		return message.split("\\|")[1];
	}

	@Test
	public void loginSavesTheTokenAndTellsUnity() throws Exception {
		String uid = login();
		Oauth2AccessToken token = AccessTokenKeeper.readAccessToken(main);
		// get(0) works because the login's message is the only one this test sends to Unity, which
		// the last assertion confirms.
		assertEquals("ReceiveJarCallback.AuthLogin_sinaweibo(sinaweibo|" + uid + "|" + token.getToken() + ")",
				ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
		assertEquals(uid, token.getUid());
		// The saved expiry must equal now plus 3600 × 1000 ms within 5 seconds, which shows it was
		// derived from expires_in.
		assertEquals(System.currentTimeMillis() + 3600 * 1000, token.getExpiresTime(), 5000);
		// The success toast may appear after the Unity message, so the test waits for it. It then
		// checks that no second message has reached Unity in the meantime.
		until(game, () -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, ShadowLog.getLogsForTag("UnityPlayer").size());
	}

	@Test
	public void loginPageLoadsTheAuthorizeUrlAndCloses() throws Exception {
		AuthLoginActivity_sinaweibo page = Robolectric.buildActivity(AuthLoginActivity_sinaweibo.class).setup().get();
		WebView webView = page.findViewById(R.id.webView1);
		// The page loads the real authorize address; only UnityGame.host sends that request to the
		// local server.
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://open.weibo.cn/oauth2/authorize?client_id="));
		assertEquals(View.INVISIBLE, page.findViewById(R.id.progressBar1).getVisibility());
		RoboMenu menu = new RoboMenu(page);
		assertTrue(page.onCreateOptionsMenu(menu));
		assertEquals(1, menu.size());
		// Clicking imageButton1 must finish the page.
		page.findViewById(R.id.imageButton1).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void badCodeIsALoginError() throws Exception {
		// The server never issued this code, so the token request fails and the game must send the
		// login error.
		Intent data = new Intent().putExtra("code", "unknown");
		assertEquals("ReceiveJarCallback.AuthLogin_Error_sinaweibo()",
				answer(game, () -> main.onActivityResult(1, 911, data)));
	}

	@Test
	public void isValidNeedsALoginWithMoreThan180SecondsLeft() throws Exception {
		// Before any login there is no token, so the validity check fails.
		assertEquals("ReceiveJarCallback.IsValid_Error_sinaweibo()", answer(game, main::IsValid_sinaweibo));
		login();
		assertEquals("ReceiveJarCallback.IsValid_sinaweibo()", answer(game, main::IsValid_sinaweibo));
		// The server rounds the time left up to whole seconds. A 180-second token checked a few ms
		// later reports (179990 + 999) / 1000 = 180 and must be invalid, while a 181-second token
		// reports 181 and must be valid. Each pass restarts the server, which forgets earlier
		// tokens, and logs in again.
		for (long seconds = 180; seconds <= 181; seconds++) {
			server.stop();
			server = startWeiboServer(seconds);
			login();
			assertEquals(seconds == 180 ? "ReceiveJarCallback.IsValid_Error_sinaweibo()"
					: "ReceiveJarCallback.IsValid_sinaweibo()", answer(game, main::IsValid_sinaweibo));
		}
	}

	@Test
	public void shareTextPostsTheStatus() throws Exception {
		login();
		// The Chinese text checks that the status survives encoding and decoding on its way to the
		// server.
		assertEquals("ReceiveJarCallback.ShareText_sinaweibo()", answer(game, () -> main.ShareText_sinaweibo("兔子 hello")));
		assertEquals("[兔子 hello]", server.statuses.toString());
	}

	@Test
	public void shareNeedsALoginAndText() throws Exception {
		// Sharing before any login fails without posting anything.
		assertEquals("ReceiveJarCallback.ShareText_Error_sinaweibo()", answer(game, () -> main.ShareText_sinaweibo("hi")));
		login();
		assertEquals("ReceiveJarCallback.ShareText_Error_sinaweibo()", answer(game, () -> main.ShareText_sinaweibo("")));
		// A path to a file that does not exist makes the image share fail.
		assertEquals("ReceiveJarCallback.ShareTextAndImage_Error_sinaweibo()",
				answer(game, () -> main.ShareTextAndImage_sinaweibo("hi", folder.getRoot() + "/missing.png")));
		// None of the failed shares may reach the server.
		assertTrue(server.statuses.isEmpty());
	}

	@Test
	public void shareTextAndImageUploadsThePicture() throws Exception {
		File picture = folder.newFile("rabbit.png");
		// Any bytes will do: they are compared byte for byte with what the server received, so the
		// multipart upload must carry them unchanged.
		Files.write(picture.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, -1 });
		login();
		assertEquals("ReceiveJarCallback.ShareTextAndImage_sinaweibo()",
				answer(game, () -> main.ShareTextAndImage_sinaweibo("看图", picture.getPath())));
		assertEquals("[看图]", server.statuses.toString());
		assertArrayEquals(Files.readAllBytes(picture.toPath()), server.pictures.get(0));
	}

	@Test
	public void requestUserinfoWritesTheAvatarAsJpeg() throws Exception {
		String uid = login();
		// The avatar directory does not exist yet, and the call must create this one missing
		// level.
		String dir = folder.getRoot() + "/avatar/";
		// The message carries the server's screen_name, which is "user" plus the uid.
		assertEquals("ReceiveJarCallback.RequestUserinfo_sinaweibo(user" + uid + ")",
				answer(game, () -> main.RequestUserinfo_sinaweibo(uid, dir, "me.jpg")));
		byte[] jpeg = Files.readAllBytes(new File(dir, "me.jpg").toPath());
		// The file must start with FF D8, the JPEG start marker, so the avatar has been re-encoded
		// as JPEG. It must still be 50 pixels wide.
		assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
		assertEquals(50, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
	}

	@Test
	public void requestUserinfoErrors() throws Exception {
		String uid = login();
		assertEquals("ReceiveJarCallback.RequestUserinfo_Error_sinaweibo()",
				answer(game, () -> main.RequestUserinfo_sinaweibo("999", folder.getRoot() + "/", "me.jpg")));
		assertEquals("ReceiveJarCallback.RequestUserinfo_Error_sinaweibo()",
				answer(game, () -> main.RequestUserinfo_sinaweibo(uid, folder.getRoot() + "/a/b/", "me.jpg")));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void requestUserinfoReportsAnAvatarThatIsNoImage() throws Exception {
		// A separate server on a free port answers users/show.json with an avatar URL whose body
		// is HTML.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String url = "http://127.0.0.1:" + site.getAddress().getPort();
		site.createContext("/", exchange -> {
			byte[] body = (exchange.getRequestURI().getPath().equals("/2/users/show.json")
					? "{\"screen_name\":\"rabbit\",\"profile_image_url\":\"" + url + "/busy.html\"}"
					: "<html>busy</html>").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
		// No login is made, because this server answers without checking the token.
		System.setProperty("weibo.api", url);
		assertEquals("ReceiveJarCallback.RequestUserinfo_Error_sinaweibo()",
				answer(game, () -> main.RequestUserinfo_sinaweibo("1001", folder.getRoot() + "/", "me.jpg")));
		// stop(0) closes the server without waiting for exchanges that are still open.
		site.stop(0);
	}
}
