/*
 * Holds the app's shared mutable state (the coupon balance, the bound number and the data_store
 * address) plus a fixed catalogue per operator, kept as JSON text that other screens parse. The
 * fields are plain unsynchronized statics that last as long as the process, so tests reset eMoney
 * themselves.
 */
package net.ralrovo.market;

import java.util.Arrays;
import java.util.List;

/**
 * Shared app state and the product catalogue. Each product is a JSON string; Operator must be one of
 * the names that Dlg_Input_Mobile.getOperatorByPhoneNum returns.
 */
public class Keys {

	/**
	 * The tests expect Deductions to come off SalePrice only when this is above it: at 5 the 100M
	 * item costs 10.0 - 2.0 = 8.0, while the 1024M item, deduction 5.0, stays at 50.0.
	 */
	public static float eMoney = 0; // 优惠券余额
	public static String BindPhone = ""; // 绑定的手机号码

	// data_store 服务器地址
	public static String DataStore = "http://203.0.113.10/data_store/";

	/**
	 * Product is the size in MB (the grid shows 1024 as "1G (1024M)"), SalePrice the price in yuan
	 * and Deductions the coupon amount; Recommend is "1" only on each list's 100M entry.
	 */
	public static List<String> GmccList = Arrays.asList(
			"{\"Product\":30,\"ProductCode\":\"CMCC30\",\"Operator\":\"移动\",\"Province\":\"全国\",\"Recommend\":\"0\",\"SalePrice\":5.0,\"Deductions\":0}",
			"{\"Product\":100,\"ProductCode\":\"CMCC100\",\"Operator\":\"移动\",\"Province\":\"全国\",\"Recommend\":\"1\",\"SalePrice\":10.0,\"Deductions\":2.0}",
			"{\"Product\":500,\"ProductCode\":\"CMCC500\",\"Operator\":\"移动\",\"Province\":\"全国\",\"Recommend\":\"0\",\"SalePrice\":30.0,\"Deductions\":3.0}",
			"{\"Product\":1024,\"ProductCode\":\"CMCC1024\",\"Operator\":\"移动\",\"Province\":\"全国\",\"Recommend\":\"0\",\"SalePrice\":50.0,\"Deductions\":5.0}");

	public static List<String> TelList = Arrays.asList(
			"{\"Product\":30,\"ProductCode\":\"CT30\",\"Operator\":\"电信\",\"Province\":\"全国\",\"Recommend\":\"0\",\"SalePrice\":5.0,\"Deductions\":0}",
			"{\"Product\":100,\"ProductCode\":\"CT100\",\"Operator\":\"电信\",\"Province\":\"全国\",\"Recommend\":\"1\",\"SalePrice\":10.0,\"Deductions\":1.5}",
			"{\"Product\":500,\"ProductCode\":\"CT500\",\"Operator\":\"电信\",\"Province\":\"全国\",\"Recommend\":\"0\",\"SalePrice\":30.0,\"Deductions\":3.0}",
			"{\"Product\":1024,\"ProductCode\":\"CT1024\",\"Operator\":\"电信\",\"Province\":\"全国\",\"Recommend\":\"0\",\"SalePrice\":50.0,\"Deductions\":6.0}");

	/**
	 * Three entries rather than four, so the 联通 page has three cells.
	 */
	public static List<String> UniList = Arrays.asList(
			"{\"Product\":20,\"ProductCode\":\"CU20\",\"Operator\":\"联通\",\"Province\":\"全国\",\"Recommend\":\"0\",\"SalePrice\":3.0,\"Deductions\":0}",
			"{\"Product\":100,\"ProductCode\":\"CU100\",\"Operator\":\"联通\",\"Province\":\"全国\",\"Recommend\":\"1\",\"SalePrice\":10.0,\"Deductions\":2.0}",
			"{\"Product\":2048,\"ProductCode\":\"CU2048\",\"Operator\":\"联通\",\"Province\":\"全国\",\"Recommend\":\"0\",\"SalePrice\":70.0,\"Deductions\":8.0}");
}
