/*
 * Robolectric tests of MainActivity's purchases. Each test launches the activity, calls
 * InitPurchaseData and starts a purchase. It then checks the intent that was started for a result,
 * and reads the message that UnityGame.answer sees reach Unity. PayActivity answers unpaid unless
 * answerPaid(true) was called, and the After method resets that static flag so that one test's
 * answer cannot leak into the next.
 */
package com.zenteza.hellorabbit;

import static com.zenteza.hellorabbit.UnityGame.answer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import billing.PayActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private ActivityController<MainActivity> game;
	private MainActivity main;

	@Before
	public void launch() {
		game = Robolectric.buildActivity(MainActivity.class).setup();
		main = game.get();
		main.InitPurchaseData();
	}

	@After
	public void answerUnpaid() {
		PayActivity.answerPaid(false);
	}

	private IntentForResult payScreen() {
		// Runs the work that is pending on the main looper, so that a startActivityForResult
		// posted there is recorded before peeking.
		shadowOf(Looper.getMainLooper()).idle();
		// peek leaves the intent queued rather than taking it, so answer's host call can still run
		// the pay screen and deliver its result.
		IntentForResult pay = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(PayActivity.class.getName(), pay.intent.getComponent().getClassName());
		assertEquals(100, pay.requestCode);
		return pay;
	}

	@Test
	public void paidPurchaseAddsItsNumber() throws Exception {
		PayActivity.answerPaid(true);
		main.Purchase("PAY001", "5");
		assertEquals("PAY001", payScreen().intent.getStringExtra(PayActivity.PAY_CODE));
		// The call is an empty Runnable because the purchase has already started; answer only runs
		// the pay screen and waits for the message to Unity.
		assertEquals("PayListener.PurchaseSuccess(5)", answer(game, () -> {}));
	}

	@Test
	public void unpaidPurchaseFails() throws Exception {
		main.Purchase("PAY001", "5");
		payScreen();
		// With no answerPaid(true), the pay screen answers unpaid, and Unity must receive the
		// failure message.
		assertEquals("PayListener.PurchaseFail(Purchase Fail)", answer(game, () -> {}));
	}

	@Test
	public void paidGoldAddsItsCount() throws Exception {
		PayActivity.answerPaid(true);
		main.PurchaseGold("10", "100");
		assertEquals("10", payScreen().intent.getStringExtra(PayActivity.MONEY));
		assertEquals("PayListener.PurchaseSuccess(100)", answer(game, () -> {}));
	}
}
