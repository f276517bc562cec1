/*
 * Checks the market screens in Robolectric against fixed data: the Keys catalogue, the bss_mobile
 * prefixes, PayTask answers chosen by answerPaidForTest, and, for binding, a DataStoreServer on a
 * free port or a port with nothing listening. start resets Keys.eMoney and the payment answer and
 * builds a fresh activity for each test, since static state outlives tests. Background results are
 * awaited by waitFor, which polls while advancing the paused main looper, and are read back from
 * alerts, toasts and grid cells.
 */
package net.ralrovo.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.sun.net.httpserver.HttpServer;

import data_store.DataStoreServer;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

	private MainActivity activity;

	@Before
	public void start() {
		// Static state from an earlier test would otherwise change every price.
		Keys.eMoney = 0;
		PayTask.answerPaidForTest(false);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Types one key at a time, as the keyboard does. */
	private static void type(EditText field, String keys) {
		for (char key : keys.toCharArray())
			field.append(String.valueOf(key));
	}

	/** Lets background threads answer and the main looper run, for at most 15 s. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 150 rounds of 100 ms, so 15 s; the condition is tested before each round, and
		// the final assert fails the test on a timeout.
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Gives "" when there is no alert or it has closed, so waiting for a non-empty text waits for
	 * a showing alert.
	 */
	private static String latestAlert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null || !alert.isShowing() ? "" : shadowOf(alert).getMessage().toString();
	}

	/**
	 * Idles 100 ms so pending layout lands; findViewById returns the first gridview in the tree,
	 * which the tests use as the 移动 page.
	 */
	private GridView mobileGrid() {
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return (GridView) activity.findViewById(R.id.gridview);
	}

	@Test
	public void mainScreenShowsEachOperatorsProductsAtTheBalancesPrices() {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("中国联通", pager.getAdapter().getPageTitle(2));

		GridView grid = mobileGrid();
		// CMCC30 has no deduction, so its price stays at its SalePrice of 5.0.
		assertEquals("30M", text(grid.getChildAt(0), R.id.tv_goods));
		assertEquals("￥5.0", text(grid.getChildAt(0), R.id.tv_DiscountPrice));
		assertEquals("无优惠券", text(grid.getChildAt(1), R.id.tv_Deductions));
		// With a balance of 0 the 100M item keeps its full 10.0.
		assertEquals("￥10.0", text(grid.getChildAt(1), R.id.tv_DiscountPrice));
		assertEquals("1G (1024M)", text(grid.getChildAt(3), R.id.tv_goods));

		Keys.eMoney = 1; // below the deduction: the original price is hidden
		activity.RefreshMoney();
		assertFalse(mobileGrid().getChildAt(1).findViewById(R.id.tv_price).isShown());
		Keys.eMoney = 5;
		activity.RefreshMoney();
		grid = mobileGrid();
		assertEquals("优惠券余额：5.0元", text(activity.getWindow().getDecorView(), R.id.tv_eMoney));
		// 5 is above the deduction of 2.0, so 10.0 - 2.0 = 8.0, shown in red beside the original
		// price.
		assertEquals("￥8.0", text(grid.getChildAt(1), R.id.tv_DiscountPrice));
		assertEquals("原价：", text(grid.getChildAt(1), R.id.tv_price_tips));
		assertTrue(grid.getChildAt(1).findViewById(R.id.tv_price).isShown());
		assertEquals(Color.RED, ((TextView) grid.getChildAt(1).findViewById(R.id.tv_DiscountPrice))
				.getCurrentTextColor());
		// a balance equal to the deduction is not enough
		assertEquals("￥50.0", text(grid.getChildAt(3), R.id.tv_DiscountPrice));

		// rebuilt by the system (rotation): the pages keep their operators and follow the balance
		activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
		Keys.eMoney = 0;
		activity.RefreshMoney();
		assertEquals("无优惠券", text(mobileGrid().getChildAt(1), R.id.tv_Deductions));
	}

	@Test
	public void gridGreysItsIconsWhileFlinging() {
		GridView grid = mobileGrid();
		// AbsListView reports scroll state only through this non-public method, so the test calls
		// it by reflection to reach the grid's scroll listener.
		ReflectionHelpers.callInstanceMethod(grid, "reportScrollStateChange",
				ClassParameter.from(int.class, 2)); // fling
		// The grey icon appears only after a redraw; the change back to idle at the next call
		// redraws by itself.
		grid.invalidateViews();
		assertEquals(R.drawable.market_gray, icon(mobileGrid()));
		ReflectionHelpers.callInstanceMethod(grid, "reportScrollStateChange",
				ClassParameter.from(int.class, 0)); // idle
		assertEquals(R.drawable.matte_radio_on, icon(mobileGrid()));
	}

	private static int icon(GridView grid) {
		ImageView icon = (ImageView) grid.getChildAt(0).findViewById(R.id.iv_item);
		// Compares resource ids, since the drawables themselves can't be compared.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void mobLocationFindsTheNumbersPrefixInBssMobile() {
		// Prefix 1380013 is found in the bundled database.
		assertEquals("广东 广州", activity.MobLocation("13800138000"));
		assertEquals("北京 北京", activity.MobLocation("13910001234")); // opens the copied file again
		// An unknown prefix leaves the default 未知.
		assertEquals("未知", activity.MobLocation("13700000000"));
	}

	@Test
	public void orderingAPackageHandsThePriceOfTheChosenRangeToAlipay() throws Exception {
		// 10 is above the 2.0 deduction, so the coupon applies.
		Keys.eMoney = 10;
		GridView grid = mobileGrid();
		grid.performItemClick(grid.getChildAt(1), 1, 1); // 移动100M: 10.0, deduction 2.0
		Dlg_Input_Mobile dialog = (Dlg_Input_Mobile) ShadowDialog.getLatestDialog();
		assertEquals("移动100M 叠加包", text(dialog.getWindow().getDecorView(), R.id.tv_pay_title));
		final EditText phone = (EditText) dialog.findViewById(R.id.charge_phone);

		// The third digit marks a number that isn't 移动, so the dialog drops it and leaves "18"
		// with a toast.
		type(phone, "189");
		assertEquals("18", phone.getText().toString());
		assertEquals("移动流量叠加包，请输入移动号码", ShadowToast.getTextOfLatestToast());

		phone.setText("");
		type(phone, "13800138000");
		final TextView location = (TextView) dialog.findViewById(R.id.tv_mob_location);
		// The area is filled in by a background lookup, hence the wait.
		waitFor(() -> location.getText().toString().equals("广东 广州"));
		RadioButton province = (RadioButton) dialog.findViewById(R.id.radio_province);
		assertTrue(province.isShown() && province.isChecked());

		dialog.findViewById(R.id.btn_alipay).performClick();
		assertFalse(dialog.isShowing());
		waitFor(() -> !latestAlert().isEmpty());
		// ￥9.0 is the province price at a balance of 10, the same as in the dialog price test.
		assertEquals("未支付，未扣款：￥9.0\n移动100M 叠加包（省内流量）未充值到 13800138000", latestAlert());
	}

	@Test
	public void paidOrderTellsWhereThePackageGoes() throws Exception {
		PayTask.answerPaidForTest(true);
		// RealPay 8.0 and Range 0 go straight in, giving 全国流量 and ￥8.0.
		activity.ChargeToPhone("联通", "100", "CU100", 10.0, 8.0, "13012345678", 0);
		waitFor(() -> !latestAlert().isEmpty());
		assertEquals("支付成功：￥8.0\n联通100M 叠加包（全国流量）将充值到 13012345678", latestAlert());
	}

	@Test
	public void checkPhoneRefusesEachWrongNumberWithItsToastAndKeepsTheDialog() {
		// Service number 10086 with SalePrice 10.0 and deduction 2.0 for 移动 100M.
		Dlg_Input_Mobile dialog = new Dlg_Input_Mobile(activity, 10086, "移动", 100, "CMCC100", 10.0, 2.0);
		dialog.show();
		// In turn: empty, a 17 prefix, ten digits, a 12 prefix, and a 189 number offered for a 移动
		// package.
		String[][] refused = { { "", "请输入充值手机号码" }, { "17712345678", "不支持17开头的号码" },
				{ "1380013800", "输入的手机号码不正确" }, { "12800138000", "输入的手机号码不正确" },
				{ "18912345678", "移动流量叠加包，请输入移动号码" } };
		for (String[] number : refused) {
			assertFalse(dialog.CheckPhone(number[0]));
			assertEquals(number[1], ShadowToast.getTextOfLatestToast());
		}
		assertTrue(dialog.CheckPhone("13800138000"));

		// With an empty field the checks fail before any payment, so the dialog stays open.
		dialog.findViewById(R.id.btn_alipay).performClick(); // with no number
		assertTrue(dialog.isShowing());
		assertEquals("请输入充值手机号码", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dialogPricesTakeTheDeductionOnlyWhenTheBalanceExceedsIt() {
		// 0 and 2 are not above the 2.0 deduction, so only 10 lowers the prices, to 8.0 nationwide
		// and 9.0 in the province.
		float[] balances = { 0, 2, 10 };
		String[][] prices = { { "全国流量：￥10.0", "省内流量：￥9.5" }, { "全国流量：￥10.0", "省内流量：￥9.5" },
				{ "全国流量：￥8.0", "省内流量：￥9.0" } };
		for (int i = 0; i < balances.length; i++) {
			Keys.eMoney = balances[i];
			Dialog dialog = new Dlg_Input_Mobile(activity, 10086, "移动", 100, "CMCC100", 10.0, 2.0);
			assertEquals(prices[i][0], text(dialog.getWindow().getDecorView(), R.id.radio_country));
			assertEquals(prices[i][1], text(dialog.getWindow().getDecorView(), R.id.radio_province));
		}
	}

	/**
	 * Opens the dialog through the main button, types the number key by key and submits, then runs
	 * the main looper once; the dialog is returned so callers can check progressDialog.
	 */
	private Dlg_BindProxy submitBinding(String proxyName, String phone) {
		activity.findViewById(R.id.btn_SetProxy).performClick();
		Dlg_BindProxy dialog = (Dlg_BindProxy) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_proxy_name)).setText(proxyName);
		type((EditText) dialog.findViewById(R.id.edit_phone), phone);
		dialog.findViewById(R.id.btnSubmitBindBindPhone).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	@Test
	public void bindingANumberShowsItsBalanceAndReprices() throws Exception {
		// Port 0 lets the system pick a free port; the balances file supplies the number's eMoney.
		HttpServer server = DataStoreServer.start(0, "stubs/data_store/balances.properties");
		try {
			Keys.DataStore = "http://127.0.0.1:" + server.getAddress().getPort() + "/data_store/";
			submitBinding("张三", "13800138000");
			waitFor(() -> latestAlert().contains("绑定号码"));
			// The balance of 10.0 from the file also reprices the 100M cell to 10.0 - 2.0 = 8.0.
			assertEquals("绑定成功，代理商：张三\n绑定号码：13800138000\n优惠券余额：10.0", latestAlert());
			assertEquals("优惠券余额：10.0元", text(activity.getWindow().getDecorView(), R.id.tv_eMoney));
			assertEquals("￥8.0", text(mobileGrid().getChildAt(1), R.id.tv_DiscountPrice));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void bindingChecksItsFieldsAndTimesOutWithoutAServer() throws Exception {
		int closedPort;
		// Opening and closing a socket yields a port with nothing listening, so the binding
		// request fails and the app reports 读取数据超时.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Keys.DataStore = "http://127.0.0.1:" + closedPort + "/data_store/";

		// A null progressDialog shows the fields were refused before any request was sent.
		assertEquals(null, submitBinding("", "13800138000").progressDialog);
		assertEquals("请输入代理商的：\n\n店名商号，或者手机微信QQ", latestAlert());
		assertEquals(null, submitBinding("张三", "1380013800").progressDialog);
		assertEquals("1380013800请输入正确的手机号码", latestAlert());

		submitBinding("张三", "13800138000");
		waitFor(() -> latestAlert().equals("读取数据超时"));
	}
}
