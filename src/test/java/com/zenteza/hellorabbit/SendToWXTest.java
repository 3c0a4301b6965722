/*
 * Checks that MainActivity.shareWeiXin hands the image's path to WeChat. The intent it starts must
 * target the com.tencent.mm package and carry the path in the extra that the WeChat SDK writes for
 * a WXImageObject.
 */
package com.zenteza.hellorabbit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SendToWXTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void shareWeiXinSendsTheImagePathToWeChat() throws Exception {
		// newFile makes an empty file; only its path matters, because the test checks the intent
		// and not the picture.
		File image = folder.newFile("rabbit.jpg");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.shareWeiXin(image.getPath());
		Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
		assertEquals(image.getPath(), sent.getStringExtra("_wximageobject_imagePath"));
	}
}
