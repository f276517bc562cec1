/*
 * Shows one operator's data packages in a grid and opens Dlg_Input_Mobile for the one tapped. The
 * operator code is kept in the fragment arguments and read back in onCreateView, so a fragment
 * rebuilt through the no-argument constructor shows the right list. The code goes to GridAdapter,
 * the scroll state drives the adapter's busy flag, and a tap parses the same Keys list entry again
 * to fill the dialog.
 */
package net.ralrovo.market;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import org.json.JSONObject;

public class Grid_Product_Fragment extends Fragment {

	protected static final String TAG = "Grid_Product";
	private int OperatorCode; // 10000:电信；10010:联通；10086:移动
	private ProductGridView gridview;

	public Grid_Product_Fragment() {
		// 系统重建页面时用此构造，运营商代码取自 arguments
	}

	public Grid_Product_Fragment(int OpCode) {

		OperatorCode = OpCode;
		Bundle args = new Bundle();
		args.putInt("OperatorCode", OpCode);
		setArguments(args);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.grid_product, container,
				false);
		// Read from the arguments, not the field, because the no-argument constructor leaves the
		// field at 0.
		OperatorCode = getArguments().getInt("OperatorCode");

		Log.i(TAG, "OperatorCode = " + OperatorCode);

		TextView mTextView = contentView.findViewById(R.id.textview);
		mTextView.setText(getString(R.string.package_tips));
		gridview = contentView.findViewById(R.id.gridview);
		gridview.setAdapter(new GridAdapter(getActivity(), OperatorCode));
		// 快速滑动时只显示灰色图标，停下后重绘
		gridview.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				GridAdapter adapter = (GridAdapter) view.getAdapter();
				// Only a fling counts as busy, so touch scrolling draws full cells. Returning to
				// idle redraws the visible cells that were drawn gray.
				adapter.setFlagBusy(scrollState == SCROLL_STATE_FLING);
				if (scrollState == SCROLL_STATE_IDLE)
					adapter.notifyDataSetChanged();
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				String sOperator = "";
				String sProductCode = ""; // 产品编码
				double SalePrice = 0.00, mDeductions = 0.00; // 原价，和红包可抵扣价格
				int iProduct = 0; // 产品大小 如100m 500m

				JSONObject jsonObject;
				String sProduct = ""; // 产品的 JSON 数据

				// The position indexes the same list that GridAdapter counted. An unknown code
				// leaves sProduct empty, which fails to parse and returns below.
				switch (OperatorCode) {
				case 10086: // 移动
					sProduct = Keys.GmccList.get(position);

					break;
				case 10000: // 电信
					sProduct = Keys.TelList.get(position);

					break;
				case 10010: // 联通
					sProduct = Keys.UniList.get(position);

					break;
				}

				// On a parse failure no dialog opens, so no order goes out with an empty code or zero
				// prices.
				try {
					jsonObject = new JSONObject(sProduct);
					iProduct = jsonObject.getInt("Product");
					sProductCode = jsonObject.getString("ProductCode");
					// sOperator becomes the dialog's gOperator, used for the number checks;
					// OperatorCode only picks the logo and whether a province price is offered.
					sOperator = jsonObject.getString("Operator");
					SalePrice = jsonObject.getDouble("SalePrice");
					mDeductions = jsonObject.getDouble("Deductions"); // 该产品可抵扣金额

				} catch (Exception e) {
					Log.v(TAG, "解释 Agent Json数据出错");
					e.printStackTrace();
					return;
				}

				Log.i(TAG, "选中Item:" + sOperator + ":" + iProduct + ":"
						+ sProductCode + ":" + SalePrice + "元");

				// 传入运营商，号码输入框只能输入跟当前运营商一样的号码
				Dlg_Input_Mobile Mob_Dialog = new Dlg_Input_Mobile(
						getActivity(), OperatorCode, sOperator, iProduct,
						sProductCode, SalePrice, mDeductions);

				Mob_Dialog.show();

			}
		});

		return contentView;

	}
}
