/*
 * Stand-in for the Alipay payment SDK's PayTask, which is not served here and, as a billing service, is not
 * rebuilt. It takes no money and answers every order unpaid; only a test's own call to answerPaidForTest
 * makes it answer paid. The answer has the SDK's form: resultStatus={code};memo={text};result={order}.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static boolean paid = false;

	/**
	 * Ignores the activity, from which the real SDK opens its payment page.
	 */
	public PayTask(Activity activity) {
	}

	/** For tests only: makes the following orders answer paid (9000) or unpaid. */
	public static void answerPaidForTest(boolean answer) {
		paid = answer;
	}

	public String pay(String orderInfo) {
		if (paid)
			return "resultStatus={9000};memo={支付成功};result={" + orderInfo + "}";
		return "resultStatus={6001};memo={支付宝替身：未扣款};result={" + orderInfo + "}";
	}
}
