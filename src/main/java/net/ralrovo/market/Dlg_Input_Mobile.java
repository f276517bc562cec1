/*
 * Collects and checks the phone number for one data package, prices it and passes the order to
 * MainActivity._instance.ChargeToPhone. The constructor fixes the two payable prices and wires the
 * views. The TextWatcher checks the number while it is typed and, at eleven characters, starts a
 * thread whose location result comes back through the handler, which picks the range button. The
 * RadioGroup listener turns the checked button into area_range. onClick runs CheckPhone before
 * handing on the number, the range and the matching price.
 */
package net.ralrovo.market;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Dialog that takes the phone number for one data package, shows its prices and hands the order to
 * MainActivity._instance.ChargeToPhone. The operator string passed in must match the names that
 * getOperatorByPhoneNum returns, or every number is rejected.
 */
public class Dlg_Input_Mobile extends Dialog implements View.OnClickListener {

	protected static final String TAG = "Dlg_Input_Mobile";

	private EditText Edit_PhoneNum;
	private Button BtnPayByWeiXin, BtnPayByAlipay, BtnPayByMcode, BtnClose;
	private Context mContext;

	private int gProduct;
	/**
	 * gRealPay_QG is the amount charged when area_range is 0 and gRealPay_GD when it is 1;
	 * gRealPay_GD stays 0.0 unless OperatorCode is 10086 or 10000.
	 */
	private double gPrice, gDeductions, gRealPay_GD, gRealPay_QG;
	private String gOperator, gProductCode;

	// 产品运营商和充值范围
	private int OperatorCode;
	/**
	 * Only the RangeGroup listener changes this, to 0 or 1; onClick uses it to pick the price and
	 * also passes it to ChargeToPhone.
	 */
	private int area_range = 0; // 默认全国流量

	private TextView TextView_Location;
	private RadioButton Radio_provinceBtn, Radio_countryBtn;
	private RadioButton SelectBtn;
	private RadioGroup RangeGroup;

	/*
	 * 网络查询号码归属地后的异步消息处理
	 */
	Handler handler = new Handler() {

		// The handler is created with the dialog, which the grid click builds on the UI thread, so
		// views can be touched here. A Guangdong location with operator 10086 or 10000 shows and
		// checks the province button; every other case hides it and checks nationwide. Checking a
		// button that was not already checked fires the RangeGroup listener, which is how
		// area_range follows the lookup.
		public void handleMessage(Message msg) {

			Bundle msgBundle = msg.getData();
			switch (msg.what) {

			case 0: // 获取到的归属地
				String mob_location = msgBundle.getString("mob_location");

				TextView_Location.setText(mob_location);
				if (mob_location.startsWith("广东")) {
					// 10086:移动；10000:电信
					if ((OperatorCode == 10086)
							|| (OperatorCode == 10000)) {
						// 选择粤地优惠并做为默认充值范围
						Radio_provinceBtn.setVisibility(View.VISIBLE);
						Radio_provinceBtn.setChecked(true);
					} else {
						Radio_provinceBtn.setVisibility(View.GONE);
						Radio_countryBtn.setChecked(true);

					}
				} else {
					Radio_provinceBtn.setVisibility(View.GONE);
					Radio_countryBtn.setChecked(true);
				}

				break;
			}

			super.handleMessage(msg);
		}
	};

	TextWatcher mTextWatcher = new TextWatcher() {
		private CharSequence temp;
		private int editStart;
		private int editEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(final Editable s) {
			editStart = Edit_PhoneNum.getSelectionStart();
			editEnd = Edit_PhoneNum.getSelectionEnd();

			// temp holds the same text as s, so these tests see the whole current number: the
			// prefix is matched against gOperator, a twelfth character is removed, and exactly
			// eleven starts the lookup.
			if (temp.length() == 3) { // 输入的号码第3位的时候判断是否属于当前运营商

				final String Str = s.toString();
				String sToOperator = getOperatorByPhoneNum(Str);

				if (!sToOperator.equals(gOperator)) {
					// 如果不是当前运营商的号码，提示并删除刚输入的数字
					Toast.makeText(
							mContext,
							gOperator + "流量叠加包，请输入" + gOperator + "号码",
							Toast.LENGTH_LONG).show();
					// Removes the character just before the cursor, the one just typed, through
					// editEnd. Changing the text runs this watcher again at two characters, where
					// no branch matches.
					s.delete(editStart - 1, editEnd);
					int tempSelection = editStart;

					Edit_PhoneNum.setText(s);
					Edit_PhoneNum.setSelection(tempSelection);

				}
			} else if (temp.length() > 11) {
				Toast.makeText(mContext, "手机号只有11位", Toast.LENGTH_SHORT).show();
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;

				Edit_PhoneNum.setText(s);
				Edit_PhoneNum.setSelection(tempSelection);
			}else if (temp.length() == 11){
    			
    			//异步获取号码归属地
    			final String sPhone = s.toString(); // 在界面线程取号码，线程里不读正在编辑的文本
    			// MobLocation runs on this worker thread. Its result goes back as message 0 with
    			// the text under key mob_location, the only case handleMessage acts on.
    			new Thread() {
    				public void run() {
    				
    					String mob_location = MainActivity._instance.MobLocation(sPhone);	 
     			    	Log.i(TAG,"手机归属地："+mob_location);
     			    	
     					Message m = new Message();

     					m.what = 0;
     					
       					Bundle bundle = new Bundle();
    					bundle.putString("mob_location", mob_location);
    					m.setData(bundle);
    					handler.sendMessage(m);
    					
    					
    				};
    			}.start();			    			
    		}
		}
	};

	// 产品运营商和充值范围
	public Dlg_Input_Mobile(Context context, int OpCode, String Operator,
			int Product, String ProductCode, double Price, double Deductions) {
		// Both payable prices are computed once here, so a later change to Keys.eMoney does not
		// alter them while the dialog is open.
		super(context, R.style.dialog);
		this.mContext = context;

		this.OperatorCode = OpCode;
		this.gOperator = Operator;
		this.gProduct = Product;
		this.gProductCode = ProductCode;

		this.gPrice = Price;
		this.gDeductions = Deductions; // 红包可抵扣金额

		setContentView(R.layout.input_charge_mobile);

		Log.i(TAG, "弹出输入充值号码窗口：" + Operator + ",Product = " + Product + ",代码："
				+ (gProductCode) + "，价格：" + Price + "元," + "红包可抵扣：" + Deductions + "元");

		ImageView ImgOperatorLogo = findViewById(R.id.imageView_tag);
		switch (OperatorCode) {
		case 10000: // 电信
			ImgOperatorLogo.setImageResource(R.drawable.china_tele_yellow);
			break;
		case 10010: // 联通
			ImgOperatorLogo.setImageResource(R.drawable.china_unicom);
			break;
		case 10086: // 移动
			ImgOperatorLogo.setImageResource(R.drawable.china_mobile);
			break;
		}

		TextView text_msg = findViewById(R.id.tv_pay_title);
		TextView text_saleprice = findViewById(R.id.tv_saleprice);

		// Rounds to two decimals: 9.996 becomes 999.6, rounds to 1000, and shows as 10.0.
		text_saleprice.setText("原价：" + Math.round(gPrice * 100) / 100.0); // 保留两位小数
		TextView_Location = findViewById(R.id.tv_mob_location); // 显示归属地

		// 2048 shows as 2G (2048M); integer division makes 1536 show as 1G (1536M).
		if (gProduct >= 1024) {
			text_msg.setText(Operator + gProduct / 1024 + "G (" + gProduct
					+ "M)" + " 叠加包");
		} else {
			text_msg.setText(Operator + gProduct + "M 叠加包");
		}

		// 输入充值手机号码
		Edit_PhoneNum = findViewById(R.id.charge_phone);
		Edit_PhoneNum.addTextChangedListener(mTextWatcher);
		Edit_PhoneNum.setHint("输入" + Operator + "手机号码");

		// 全国和广东充值范围选择
		Radio_provinceBtn = findViewById(R.id.radio_province);
		Radio_countryBtn = findViewById(R.id.radio_country);
		Radio_countryBtn.setChecked(true); // 默认选‘全国流量’
		// The deduction applies only when it is positive and Keys.eMoney is strictly larger, the
		// same test GridAdapter uses, so grid and dialog agree. Price 10 with deduction 2 gives
		// 8.0, otherwise 10.0.
		if ((gDeductions > 0) && (Keys.eMoney > gDeductions)) {
			gRealPay_QG = Math.round(((gPrice - gDeductions) * 100)) / 100.0;
			Radio_countryBtn.setText("全国流量：￥" + gRealPay_QG);
		} else {

			gRealPay_QG = Math.round((gPrice * 100)) / 100.0;
			Radio_countryBtn.setText("全国流量：￥" + gRealPay_QG);
		}

		// 移动、电信提供省内流量价格
		if ((OperatorCode == 10086)
				|| (OperatorCode == 10000)) {
			// The in-province price takes a fixed share of gPrice instead of the deduction: 90
			// percent when the deduction applies, 95 percent otherwise, so price 10 gives 9.0 or
			// 9.5.
			if ((gDeductions > 0) && (Keys.eMoney > gDeductions)) {
				gRealPay_GD = Math.round((gPrice * 0.90) * 100) / 100.0; // 广东优惠
				Radio_provinceBtn.setText("省内流量：￥" + gRealPay_GD);
			} else {
				gRealPay_GD = Math.round((gPrice * 0.95) * 100) / 100.0; // 广东优惠
				Radio_provinceBtn.setText("省内流量：￥" + gRealPay_GD);
			}
		}

		// 先隐藏掉广东优惠，查询到归属地后再处理
		Radio_provinceBtn.setVisibility(View.GONE);
		RangeGroup = findViewById(R.id.RangeGroup);
		RangeGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						int radioButtonId = group.getCheckedRadioButtonId();
						SelectBtn = findViewById(radioButtonId);

						String SelectType = SelectBtn.getText().toString();

						// The range is read from the label text, so the nationwide label set above
						// must keep starting with 全国; any other label counts as in-province.
						if (SelectType.startsWith("全国")) { // 全国流量
							area_range = 0;
						} else { // 省内流量
							area_range = 1;
						}

						Log.e(TAG, "您选择的是：" + SelectType + " checkedId="
								+ checkedId);
					}
				});

		BtnPayByAlipay = findViewById(R.id.btn_alipay);
		BtnPayByWeiXin = findViewById(R.id.btn_weixin);
		BtnPayByMcode = findViewById(R.id.btn_mcode);
		BtnClose = findViewById(R.id.btn_close);

		// 30M以上不支持流量红包支付
		if (gProduct > 30)
			BtnPayByMcode.setVisibility(View.GONE);
		else
			BtnPayByMcode.setVisibility(View.VISIBLE);
		BtnPayByMcode.setVisibility(View.GONE); // 流量红包暂时屏蔽

		BtnPayByAlipay.setOnClickListener(this);
		BtnPayByWeiXin.setOnClickListener(this);
		BtnPayByMcode.setOnClickListener(this);
		BtnClose.setOnClickListener(this);
		setCancelable(true);

	}

	@Override
	public void onClick(View v) {

		String sPhone = Edit_PhoneNum.getText().toString().trim();

		Log.i(TAG, "充值号码：" + sPhone);

		switch (v.getId()) {
		case R.id.btn_close:
			this.dismiss();
			break;
		case R.id.btn_alipay:

			// CheckPhone shows its own toast on failure and the dialog stays open for another try.
			if (CheckPhone(sPhone)) {
				this.dismiss();
				Keys.BindPhone = sPhone;
				// 根据充值区域确定实际支付的费用：全国 广东
				if (area_range == 0) { // 全国流量

					// gPrice goes as the list price and the range's price as the amount to pay.
					MainActivity._instance.ChargeToPhone(gOperator,
							String.valueOf(gProduct), gProductCode, gPrice,
							gRealPay_QG, sPhone, area_range);
				} else { // 省内流量
					MainActivity._instance.ChargeToPhone(gOperator,
							String.valueOf(gProduct), gProductCode, gPrice,
							gRealPay_GD, sPhone, area_range);
				}
			}
			break;
		case R.id.btn_weixin:

			this.dismiss();
			break;
		case R.id.btn_mcode: // 用流量红包充值

			if (CheckPhone(sPhone)) {
				this.dismiss();
				final EditText inputMcode = new EditText(mContext);
				inputMcode.setHint("输入流量红包编码");
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("用流量红包充值").setIcon(R.drawable.weixin_icon_48)
						.setView(inputMcode).setNegativeButton("取消", null);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						inputMcode.getText().toString();
					}
				});
				builder.show();
			}

			break;
		}
	}

	/**
	 * Returns true only for an 11-character number starting 13, 14, 15 or 18 whose first three
	 * digits map to gOperator. Each failure shows a toast and returns false. A number starting 189
	 * maps to 电信 and passes only when gOperator is 电信.
	 */
	public boolean CheckPhone(String sPhone) {

		boolean Result = false;
		Log.i(TAG, "输入号码：" + sPhone);

		if (sPhone.equals("")) {
			Toast.makeText(mContext, "请输入充值手机号码", Toast.LENGTH_SHORT).show();
			return Result;
		}
		// This check comes before the prefix list, so numbers starting 176, 177 and 178 are
		// refused here even though getOperatorByPhoneNum maps them.
		if (sPhone.startsWith("17")) {
			Toast.makeText(mContext, "不支持17开头的号码", Toast.LENGTH_SHORT).show();
			return Result;
		}

		// This test runs before getOperatorByPhoneNum, so that method always gets at least three
		// characters here.
		if (sPhone.length() != 11
				|| !(sPhone.startsWith("13") || sPhone.startsWith("14")
						|| sPhone.startsWith("15") || sPhone.startsWith("18"))) {
			Toast.makeText(mContext, "输入的手机号码不正确", Toast.LENGTH_SHORT).show();

		} else { // 如果不是当前运营商的号码，提示
			String OperatorReal = getOperatorByPhoneNum(sPhone);
			if (!OperatorReal.equals(gOperator)) {
				Toast.makeText(
						mContext,
						gOperator + "流量叠加包，请输入" + gOperator + "号码",
						Toast.LENGTH_LONG).show();
				return Result;
			}
			Result = true;
		}
		return Result;
	}

	/**
	 * 根据号码前3位判断运营商：联通、电信、移动，其余为未知
	 */
	public String getOperatorByPhoneNum(String PhoneNum) {
		String Result = "";
		// The first three characters must be digits, or substring or parseInt throws. Callers
		// reach this only at three typed characters or after CheckPhone's length test.
		int head_num = Integer.parseInt(PhoneNum.substring(0, 3)); // 取前3位数字
		switch (head_num) {
		case 130:
		case 131:
		case 132:
		case 145:
		case 155:
		case 156:
		case 176:
		case 185:
		case 186:
			// 联通
			Result = "联通";
			break;
		case 133:
		case 153:
		case 177:
		case 180:
		case 181:
		case 189:
			// 电信
			Result = "电信";
			break;
		case 134:
		case 135:
		case 136:
		case 137:
		case 138:
		case 139:
		case 147:
		case 150:
		case 151:
		case 152:
		case 157:
		case 158:
		case 159:
		case 178:
		case 182:
		case 183:
		case 184:
		case 187:
		case 188:
			// 移动
			Result = "移动";
			break;
		// Unlisted prefixes such as 140 give 未知; both callers compare the result with gOperator.
		default:
			// 未知运营商
			Result = "未知";
			break;
		}
		return Result;

	}
}
