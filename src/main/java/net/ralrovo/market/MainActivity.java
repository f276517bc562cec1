/*
 * Builds the main screen. It records package, device and screen details into public fields, shows
 * the coupon balance, wires the agent button to Dlg_BindProxy, and pages three
 * Grid_Product_Fragment grids keyed by service number. MobLocation looks a number's area up in the
 * local database. ChargeToPhone builds an Alipay order and pays on a worker thread, which posts
 * the outcome to handler so the alert is shown on the main thread. RefreshMoney must run after
 * Keys.eMoney changes, so that the balance text and the created grids reprice.
 */
package net.ralrovo.market;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.alipay.sdk.app.PayTask;

import net.ralrovo.address.DBManager;

/**
 * Main screen: the coupon balance, the agent binding and one product grid page per operator.
 */
public class MainActivity extends FragmentActivity {

	protected static final String TAG = "MainActivity";
	/**
	 * Set in each onCreate, so after a rebuild it refers to the newest activity.
	 */
	public static MainActivity _instance = null;

	// 设备和安装包信息，随绑定代理商的请求一起提交
	public String PK_Name, PK_Code, DeviceID, WIFI_SSID, MobileName;
	public int PixelsX, PixelsY;

	private TextView tv_eMoney;
	private List<Fragment> Fragments = new ArrayList<Fragment>();

	/*
	 * 支付结果的异步消息处理
	 */
	Handler handler = new Handler() {

		// The handler is created along with the activity on the main thread, so its messages run
		// there and may show a dialog; what 1 is the only code acted on, and its Bundle must carry
		// PayMesg.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 支付宝返回的支付结果
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						MainActivity.this);
				dialog.setIcon(R.drawable.icon32);
				dialog.setTitle("支付结果");
				dialog.setMessage(msg.getData().getString("PayMesg"));
				dialog.setPositiveButton("确定", null);
				dialog.show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_instance = this;
		setContentView(R.layout.main);

		PK_Name = getPackageName();
		try {
			PK_Code = String.valueOf(getPackageManager().getPackageInfo(
					PK_Name, 0).versionCode);
		} catch (NameNotFoundException e) {
			PK_Code = "";
		}
		DeviceID = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		WifiManager wifi = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// Read once at start-up, in the form Android reports it, so a later network change is not
		// seen.
		WIFI_SSID = wifi.getConnectionInfo().getSSID();
		MobileName = Build.MODEL;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		PixelsX = dm.widthPixels;
		PixelsY = dm.heightPixels;

		tv_eMoney = findViewById(R.id.tv_eMoney);
		// The pager has no adapter yet at this point, so this call only sets the balance text.
		RefreshMoney();

		findViewById(R.id.btn_SetProxy).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						new Dlg_BindProxy(MainActivity.this, Keys.BindPhone)
								.show();
					}
				});

		// 10086:移动；10000:电信；10010:联通
		Fragments.add(new Grid_Product_Fragment(10086));
		Fragments.add(new Grid_Product_Fragment(10000));
		Fragments.add(new Grid_Product_Fragment(10010));
		// Titles must follow the order in which the fragments were added; position 2 gives
		// tab_uni, which the test reads as 中国联通.
		final int[] Titles = { R.string.tab_cmcc, R.string.tab_tel,
				R.string.tab_uni };

		ViewPager pager = findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				return Fragments.get(position);
			}

			@Override
			public int getCount() {
				return Fragments.size();
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(Titles[position]);
			}
		});
	}

	/**
	 * Returns versionName, or an empty string when the package can't be found.
	 */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 号码归属地（省 市），按号码前7位查 bss_mobile 库，查不到为“未知”
	 */
	public String MobLocation(String phone) {
		// phone must have at least 7 characters, or substring throws; "13800138000" is looked up
		// as prefix 1380013, and only the first matching row is used.
		String Location = "未知";
		// A new DBManager opens and closes the database on every call; a null database leaves the
		// answer 未知.
		DBManager dbManager = new DBManager(this);
		dbManager.openDatabase();
		SQLiteDatabase db = dbManager.getDatabase();
		if (db != null) {
			Cursor cursor = db.rawQuery(
					"select province, city from mob_location where prefix = ?",
					new String[] { phone.substring(0, 7) });
			if (cursor.moveToFirst())
				Location = cursor.getString(0) + " " + cursor.getString(1);
			cursor.close();
		}
		dbManager.closeDatabase();
		return Location;
	}

	/**
	 * 用支付宝为号码购买流量包，Range 0:全国流量 1:省内流量；RealPay 为实际支付金额
	 */
	public void ChargeToPhone(String Operator, String Product,
			String ProductCode, double Price, final double RealPay,
			final String Phone, int Range) {
		// With 联通, "100" and Range 0 this gives "联通100M 叠加包（全国流量）".
		final String Goods = Operator + Product + "M 叠加包（"
				+ getString(Range == 0 ? R.string.range_Country
						: R.string.range_Province) + "）";
		// Only RealPay goes into the order, as total_fee (for example "8.0"); Price is only
		// logged.
		final String OrderInfo = "subject=\"" + Goods + "\"&body=\""
				+ ProductCode + "," + Phone + "\"&total_fee=\"" + RealPay
				+ "\"";
		Log.i(TAG, "订单：" + OrderInfo + "，原价：" + Price);

		// pay blocks until Alipay answers, so it runs on its own thread and hands its text to
		// handler instead of touching views.
		new Thread() {
			public void run() {
				String PayResult = new PayTask(MainActivity.this)
						.pay(OrderInfo);
				Log.i(TAG, "支付结果：" + PayResult);

				String PayMesg;
				// Only status 9000 counts as paid; any other status gives the unpaid message.
				if (PayResult.startsWith("resultStatus={9000}"))
					PayMesg = "支付成功：￥" + RealPay + "\n" + Goods + "将充值到 "
							+ Phone;
				else
					PayMesg = "未支付，未扣款：￥" + RealPay + "\n" + Goods
							+ "未充值到 " + Phone;

				Message m = new Message();
				m.what = 1;
				Bundle bundle = new Bundle();
				bundle.putString("PayMesg", PayMesg);
				m.setData(bundle);
				handler.sendMessage(m);
			}
		}.start();
	}

	/**
	 * 显示优惠券余额，并重绘各运营商的产品表格，使价格跟随余额
	 */
	public void RefreshMoney() {
		// eMoney is a float, so a balance of 5 shows as "优惠券余额：5.0元".
		tv_eMoney.setText(getString(R.string.eMoneyTips) + Keys.eMoney
				+ getString(R.string.yuan));
		// 从页面上找表格：系统重建页面后显示的是恢复的 Fragment，不是 Fragments 里的
		ViewPager pager = findViewById(R.id.pager);
		// Only pages that the pager has already created as children are redrawn. invalidateViews
		// makes each grid rebind its visible cells, which is how their prices follow the new
		// balance.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View grid = pager.getChildAt(i).findViewById(R.id.gridview);
			if (grid != null)
				((GridView) grid).invalidateViews();
		}
	}
}
