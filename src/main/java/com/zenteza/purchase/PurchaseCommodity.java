/*
 * Opens the billing PayActivity for a purchase, either by pay code or by sum of money. The result
 * comes back to the given activity's onActivityResult under request code 100. init must run before
 * any purchase so that the billing service has APP_ID.
 */
package com.zenteza.purchase;

import android.app.Activity;
import android.content.Intent;

import billing.PayActivity;

/**
 * 运营商计费。支付界面的结果以请求码100回到MainActivity.onActivityResult，结果码10为购买成功。
 */
public class PurchaseCommodity {
	/**
	 * Static and public, so every instance shares it, and it must be set before PurchaseGoods
	 * runs.
	 */
	public static String LEASE_PAYCODE = "";// 计费代码
	/**
	 * Static and shared by all instances; each PurchaseGold call overwrites it.
	 */
	public static String ADD_NUM = "";// 增加数量
	private static final String APP_ID = "YOUR_BILLING_APP_ID";// 计费平台提供的APP_ID
	private static final int REQUEST_PURCHASE = 100;
	private Activity mActivity = null;

	public PurchaseCommodity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	/** 初始化计费 **/
	public void init() {
		PayActivity.init(mActivity, APP_ID);
	}

	/** 按计费代码LEASE_PAYCODE购买商品 **/
	public void PurchaseGoods() {
		Pay(PayActivity.PAY_CODE, LEASE_PAYCODE);
	}

	/** 支付money购买count个金币，成功时增加count **/
	public void PurchaseGold(String money, String count) {
		// This is set before the pay screen opens, so a second purchase started before the first
		// result arrives replaces the first count.
		ADD_NUM = count;
		Pay(PayActivity.MONEY, money);
	}

	/** 打开支付界面 **/
	private void Pay(String key, String value) {
		Intent intent = new Intent(mActivity, PayActivity.class);
		intent.putExtra(key, value);
		mActivity.startActivityForResult(intent, REQUEST_PURCHASE);
	}
}
