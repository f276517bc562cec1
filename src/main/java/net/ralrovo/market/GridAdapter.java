/*
 * Supplies grid cells for one operator's products. Each cell reads its JSON string by position
 * from Keys.GmccList, Keys.TelList or Keys.UniList, chosen by the operator code. The item count is
 * read from that list once, in the constructor. Grid_Product_Fragment sets the busy flag through
 * setFlagBusy during a fling and calls notifyDataSetChanged when scrolling stops. While busy,
 * getView only grays the icon; afterwards it fills cells in fully.
 */
package net.ralrovo.market;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

public class GridAdapter extends BaseAdapter {

	private static final String TAG = "GridAdapter";

	private Context mContext;
	private int mCount;
	private boolean mBusy = false;

	private int OperatorCode;

	public GridAdapter(Context context, int OpCode) {

		mContext = context;
		OperatorCode = OpCode;

		// Any other code leaves mCount at 0, so the grid is empty and getView never indexes a
		// list.
		switch (OperatorCode) {
		case 10086: // 移动
			mCount = Keys.GmccList.size();
			break;
		case 10000: // 电信
			mCount = Keys.TelList.size();
			break;
		case 10010: // 联通
			mCount = Keys.UniList.size();
			break;

		}
	}

	public void setFlagBusy(boolean busy) {
		mBusy = busy;
	}

	@Override
	public int getCount() {

		return mCount;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the product; callers look products up in the Keys lists
		// themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reused views keep what the previous item set, so the branches below set the price texts
		// and ticket visibility for every case.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.grid_item, parent, false);
		}

		TextView tv_mProductName = BaseViewHolder.get(convertView,
				R.id.tv_goods);
		TextView tv_mSalePriceTip = BaseViewHolder.get(convertView,
				R.id.tv_price_tips);
		TextView tv_mSalePrice = BaseViewHolder.get(convertView, R.id.tv_price);

		TextView tv_mDeductions = convertView
				.findViewById(R.id.tv_Deductions);
		TextView tv_mDiscountPrice = convertView
				.findViewById(R.id.tv_DiscountPrice); // 抵扣后的优惠价格

		ImageView mImageView = BaseViewHolder.get(convertView, R.id.iv_item);
		ImageView mImageView_ticket = BaseViewHolder.get(convertView,
				R.id.imageView_ticket);

		JSONObject jsonObject;
		String sProduct = ""; // 产品的 JSON 数据
		int iProduct = 0; // 产品大小(M)
		double SalePrice = 0.00, mDeductions = 0.00;

		switch (OperatorCode) {
		case 10086: // 移动
			sProduct = Keys.GmccList.get(position);
			mImageView.setImageResource(R.drawable.matte_radio_on);

			break;
		case 10000: // 电信
			sProduct = Keys.TelList.get(position);
			mImageView.setImageResource(R.drawable.matte_radio_on_focused);
			break;
		case 10010: // 联通
			sProduct = Keys.UniList.get(position);
			mImageView.setImageResource(R.drawable.matte_radio_on_focused);
			break;

		}

		// 解析产品数据
		try {
			// Fields are read in order, and the first missing or malformed one throws, leaving it
			// and all later values at 0. A string that does not parse at all shows 0M and ￥0.0.
			jsonObject = new JSONObject(sProduct);
			iProduct = jsonObject.getInt("Product");
			// 仅校验字段存在，缺失时按解析出错处理
			jsonObject.getString("Operator");
			jsonObject.getString("Province");
			jsonObject.getString("Recommend");
			SalePrice = jsonObject.getDouble("SalePrice");
			mDeductions = jsonObject.getDouble("Deductions");

		} catch (Exception e) {
			Log.v(TAG, "解释 Agent Json数据出错");
			e.printStackTrace();

		}

		// While flinging, only the icon changes; texts keep the recycled view's old values until
		// the idle redraw.
		if (mBusy) { // 滑动时只显示灰色图标
			mImageView.setImageResource(R.drawable.market_gray);
		} else {

			if (iProduct >= 1024)
				tv_mProductName.setText("" + (iProduct / 1024) + "G (" + iProduct
						+ "M)"); // 产品名字
			else
				tv_mProductName.setText("" + iProduct + "M"); // 产品名字

			tv_mSalePrice.setText("￥" + String.valueOf(SalePrice)); // 产品售价
			// The strike-through flag is set on every bound cell; branches that drop the original
			// price clear its text instead.
			tv_mSalePrice.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

			// With no deduction, the icon stays the one set for the operator above.
			if (mDeductions > 0 && mDeductions < 3) {
				// 红包可以抵扣金额>0并且<3，用白色图标
				mImageView.setImageResource(R.drawable.discount_enable_white);
			} else if (mDeductions >= 3) {
				// 红包可以抵扣金额>=3，用红色图标
				mImageView.setImageResource(R.drawable.discount_enable_red);
			}

			tv_mDeductions.setText("");
			// Price 10, deduction 2 and eMoney 5 show a red ￥8.0 under the struck original,
			// matching the dialog's nationwide price.
			if (mDeductions > 0 && Keys.eMoney > mDeductions) {
				tv_mSalePriceTip.setText(R.string.SalePrice); // 原价
				tv_mSalePrice.setVisibility(View.VISIBLE);
				tv_mDiscountPrice.setText("￥"
						+ (Math.round((SalePrice - mDeductions) * 100)) / 100.0); // 实际售价,保留两位小数
				tv_mDiscountPrice.setTextColor(Color.RED);
				mImageView_ticket.setVisibility(View.VISIBLE);
			} else if (mDeductions > 0 && Keys.eMoney == 0) { // 有可抵扣金额但红包余额为0
				tv_mSalePriceTip.setText(""); // 原价
				tv_mSalePrice.setText(""); // 删除线

				tv_mDeductions.setText("无优惠券");
				tv_mDiscountPrice.setTextColor(Color.GRAY);
				tv_mDiscountPrice.setText("￥" + String.valueOf(SalePrice)); // 产品售价

				mImageView_ticket.setVisibility(View.VISIBLE);
			} else {

				tv_mSalePriceTip.setText(""); // 原价
				tv_mSalePrice.setText(""); // 删除原售价线
				tv_mDeductions.setText("");
				tv_mSalePrice.setVisibility(View.GONE);
				tv_mDiscountPrice.setTextColor(Color.GRAY);
				tv_mDiscountPrice.setText("￥" + String.valueOf(SalePrice)); // 产品售价

				mImageView_ticket.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	static class ViewHolder {

		TextView mProductName;
		TextView mSalePriceTip;
		TextView mSalePrice;
		TextView mProvince;
		TextView mRecommend;
		TextView mDeductions;
		TextView mDiscountPrice;

		ImageView mImageView;
		ImageView mImageView_ticket;
	}
}
