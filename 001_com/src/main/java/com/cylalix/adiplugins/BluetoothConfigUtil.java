/*
 * Static helpers that keep Bluetooth configuration values and per-device command statistics in
 * SharedPreferences, and exchange them with a configuration server over blocking HTTP GET
 * requests. Configuration values share one preference file keyed by parameter name. Statistics use
 * a separate file for each MAC address and command type, holding "total", "success" and "upload"
 * ints. fetchBtParam parses a hex value from the server; saveBluetoothParam writes into the file
 * that getBluetoothParam and getConfigHighNibble read, and those fall back to any other positive
 * entry. The upload methods send model, manufacturer, OS release, command type and MAC;
 * uploadLowSuccessRate then sets the flag that isStatisticsUploaded reads.
 */
package com.cylalix.adiplugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class BluetoothConfigUtil {

	public static final String TAG = "BluetoothParamUtil";

	// 用来记录找回的蓝牙配置参数信息
	public static final String CONFIG_PREFS_NAME = "newBluetoothConfig";

	// 记录对某个机型发送透传命令的成功率
	public static final String TRANSCOMMAND_STATISTICS_PREFS = "TRANSCOMMAND_STATISTICS";

	//记录连接不稳定的情况
	public static final String CONN_STATISTICS_PREFS = "CONN_STATISTICS";
	
	// 上传连接不稳定的手机信息
	public static String CONN_FAILED_UPLOAD_URL = "http://203.0.113.10:5001/DeviceConfigsServer/uploadConnFailedPhone";

	// 上传发送透传命令成功率低的手机信息
	public static String LOW_SUCCESS_UPLOAD_URL = "http://203.0.113.10:5001/DeviceConfigsServer/uploadLowSuccessPhone";

	// 查询蓝牙配置参数的URL
	public static String QUERY_BT_PARAM_URL = "http://203.0.113.10:5001/DeviceConfigsServer/queryBtParam";

	/**
	 * 判断是否有保存过参数配置信息
	 * 
	 */
	public static boolean hasSavedConfig(Context appContext) {

		SharedPreferences prefs = null;
		Map<String, ?> map = null;

		prefs = appContext.getSharedPreferences(CONFIG_PREFS_NAME,
				Context.MODE_PRIVATE);
		map = prefs.getAll();
		// Any stored entry counts, whatever its key or value, so one saved parameter makes this
		// true.
		return map.size() > 0;
	}

	/**
	 * 检查这个机型发送透传命令的统计情况，目前总是返回true
	 * 
	 * 
	 */
	public static boolean checkTransCommandStats(Context appContext,
			String macAddress, int commType) {

		boolean pass = true;

		SharedPreferences prefs = null;

		int countOfRecentDays = 0;

		int successCountOfRecentDays = 0;

		// The statistics file name is a plain concatenation: MAC "X" with command type 81 gives
		// "TRANSCOMMAND_STATISTICSX81". The other statistics methods build the same name.
		prefs = appContext.getSharedPreferences(TRANSCOMMAND_STATISTICS_PREFS
				+ macAddress + commType, Context.MODE_PRIVATE);

		countOfRecentDays = prefs.getInt("total", 0);

		successCountOfRecentDays = prefs.getInt("success", 0);

		Log.d(TAG, "count/successCount:" + countOfRecentDays + "/"
				+ successCountOfRecentDays);

		if (countOfRecentDays - successCountOfRecentDays < 5) {

			pass = true;

		} else {
			pass = true;
		}

		return pass;
	}

	/**
	 * 获取发送透传命令的成功率
	 * 
	 * 
	 * 
	 */
	public static Float getSuccessRate(Context appContext, String macAddress,
			int commType) {

		SharedPreferences prefs = appContext.getSharedPreferences(
				TRANSCOMMAND_STATISTICS_PREFS + macAddress + commType,
				Context.MODE_PRIVATE);

		int total = prefs.getInt("total", 0);

		int success = prefs.getInt("success", 0);

		// A zero total returns null, which keeps the division away from zero; for example, total
		// 10 and success 7 give 0.7f.
		if (total > 0) {

			return success * 1f / total;

		} else {

			return null;
		}

	}

	public static boolean isStatisticsUploaded(Context appContext,
			String macAddress, int commType) {

		SharedPreferences prefs = appContext.getSharedPreferences(
				TRANSCOMMAND_STATISTICS_PREFS + macAddress + commType,
				Context.MODE_PRIVATE);
		// Only the value 1 written by markStatisticsUploaded counts; a missing key reads as 0.
		if (prefs.getInt("upload", 0) == 1) {

			return true;
		}

		return false;
	}

	public static void markStatisticsUploaded(Context appContext,
			String macAddress, int commType) {

		SharedPreferences prefs = appContext.getSharedPreferences(
				TRANSCOMMAND_STATISTICS_PREFS + macAddress + commType,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("upload", 1);
		// commit() writes synchronously, so the flag is stored before this method returns.
		editor.commit();
	}

	/**
	 * 获取某个蓝牙配置参数 先按名称从本地保存的配置信息中获取，如果没有则取其它任一有效的配置值
	 * 
	 */
	public static int getBluetoothParam(Context ctx, String name) {

		SharedPreferences p = ctx.getSharedPreferences(CONFIG_PREFS_NAME,    Context.MODE_PRIVATE);
		int res = -1;

		try {

			// A value of 0 or below, including the -1 default for a missing key, counts as absent
			// and starts the fallback search.
			res = p.getInt(name, -1);

			if (res > 0) {

				return res;
			}

			// Fallback: the first other entry with a positive value wins. The Map gives no order
			// guarantee, so with several candidates the choice is unspecified.
			Map<String, ?> map = p.getAll();

			if (map != null) {
				for (Map.Entry<String, ?> entry : map.entrySet()) {

					if (entry.getKey() != null && !entry.getKey().equals(name)) {

						// A stored value that is not an Integer throws ClassCastException here,
						// and the catch turns that into -1.
						res = (Integer) entry.getValue();
						if (res > 0) {

							return res;
						}

					}
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * 获取某个蓝牙配置参数的高位部分 先按名称从本地保存的配置信息中获取，如果没有则取其它任一有效的配置值
	 * 
	 */
	public static int getConfigHighNibble(Context ctx, String name) {

		SharedPreferences p = ctx.getSharedPreferences(CONFIG_PREFS_NAME,
				Context.MODE_PRIVATE);
		int res = -1;

		try {

			// Same lookup and fallback as getBluetoothParam, but the value found passes through
			// getHighNibble; for example, a stored 0x5A returns 5.
			res = p.getInt(name, -1);

			if (res > 0) {

				return getHighNibble(res);
			}

			Map<String, ?> map = p.getAll();

			if (map != null) {
				for (Map.Entry<String, ?> entry : map.entrySet()) {

					if (entry.getKey() != null && !entry.getKey().equals(name)) {

						res = (Integer) entry.getValue();
						if (res > 0) {
							return getHighNibble(res);

						}

					}
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * 获取没有做过测试的透传命令类型 一共81、82两种
	 * 
	 */
	public static int[] getUnusedCommandTypes(Context appContext,
			String macAddress) {

		// Both types start as candidates, and each type whose statistics already show a total is
		// replaced by 0. For example, if only 0x51 was tested, the result is {0, 0x52}.
		int commTypesUnTested[] = new int[] { 0x51, 0x52 };
		if (!isTransCommandUntested(appContext, macAddress, 0x51)) {

			commTypesUnTested[0] = 0x00;

		}
		if (!isTransCommandUntested(appContext, macAddress, 0x52)) {

			commTypesUnTested[1] = 0x00;
		}
		return commTypesUnTested;
	}

	/**
	 * 获取是否进行过测试
	 * 
	 * 
	 */
	public static boolean isTransCommandUntested(Context appContext,
			String macAddress, int commType) {

		SharedPreferences prefs = appContext.getSharedPreferences(
				TRANSCOMMAND_STATISTICS_PREFS + macAddress + commType,
				Context.MODE_PRIVATE);
		if (prefs.getInt("total", 0) == 0) {

			// 如果之前没有进行过测试,返回true
			return true;

		} else {
			// 如果之前进行过测试，返回false
			return false;
		}

	}

	/**
	 * 获取整数的低位
	 * 
	 * 
	 */
	public static int getLowNibble(int source) {

		// Keeps bits 0 to 3, so 0x5A gives 0x0A.
		return source & 0x0F;
	}

	/**
	 * 获取高位
	 * 
	 * 
	 */
	public static int getHighNibble(int source) {

		// The arithmetic shift drops the low four bits and keeps the sign, so 0x5A gives 5 and -16
		// gives -1.
		return source >> 4;

	}

	/**
	 * Stores the value under name in the shared configuration file and commits synchronously.
	 */
	public static void saveBluetoothParam(Context ctx, String name, int value,
			boolean numeric) {

		SharedPreferences p = ctx.getSharedPreferences(CONFIG_PREFS_NAME,    Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = p.edit();
		if (numeric) {
			editor.putInt(name, value);
		} else {
			editor.putInt(name, value);
		}
		editor.commit();
	}

	/**
	 * 向服务器请求某个机型的蓝牙配置参数
	 * 
	 * @param macAddress 蓝牙设备地址
	 * @return 服务器返回的十六进制参数值，失败返回-1
	 */
	public static int fetchBtParam(String macAddress) {

		DefaultHttpClient client = null;

		HttpGet get = null;

		String url = null;

		String conn = null;

		ResponseHandler<String> responseHandler = null;

		String template = null;

		String model = Build.MODEL;

		// A 3 s connect timeout and a 10 s read timeout bound how long this call blocks the
		// calling thread.
		client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

		try {

			// The URL is rebuilt from ADIPlugin's server IP and port on each call, overwriting the
			// static field, so its initial value is not used here.
			QUERY_BT_PARAM_URL = "http://" + ADIPlugin.getDefaultServerIP()
					+ ":" + ADIPlugin.getDefaultServerPort()
					+ "/DeviceConfigsServer/queryBtParam";

			url = QUERY_BT_PARAM_URL + "?mac=" + macAddress + "&model="
					+ URLEncoder.encode(model, "utf-8");

			get = new HttpGet(url);
			responseHandler = new BasicResponseHandler();

			// BasicResponseHandler returns the body as a string and throws on a status of 300 or
			// above, which lands in the catch and yields -1.
			template = client.execute(get, responseHandler);

			Log.d(TAG, "connect server success.");

			if (template != null) {

				// Turning each char back into one ISO-8859-1 byte and decoding those bytes as
				// UTF-8 recovers UTF-8 text that was read as one byte per char.
				conn = new String(template.getBytes("ISO-8859-1"), "utf-8");
				Log.d(TAG, "conn=" + conn);
				// The body must be a bare hex number, so "1F" gives 31. Anything else, including
				// surrounding whitespace, throws NumberFormatException and returns -1.
				return Integer.parseInt(conn, 16);
			}

			Log.d(TAG, "服务器没有可用参数");
			return -1;
		} catch (Exception e) {

			Log.d(TAG, "connect server fail.");
			e.printStackTrace();

			return -1;
		} finally {

			// Runs on each path, including the early returns, so the client's connections are
			// released.
			client.getConnectionManager().shutdown();
		}
	}

	public static void uploadLowSuccessRate(Context appContext,
			String macAddress, int commType) {

		DefaultHttpClient client = null;

		HttpGet get = null;

		String url = null;

		String model;
		String factory;
		String os;
		ResponseHandler<String> responseHandler = null;

		String template = null;

		model = android.os.Build.MODEL;
		factory = android.os.Build.MANUFACTURER;
		os = android.os.Build.VERSION.RELEASE;

		client = new DefaultHttpClient();
		// These timeouts are shorter than in fetchBtParam: 1.5 s to connect and 5 s to read.
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1500);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		try {

			LOW_SUCCESS_UPLOAD_URL = "http://" + ADIPlugin.getDefaultServerIP()
					+":"+ADIPlugin.getDefaultServerPort()
					+ "/DeviceConfigsServer/uploadLowSuccessPhone";

			// percent comes from getSuccessRate; when no total is recorded it is null and is
			// appended as the text "null".
			url = LOW_SUCCESS_UPLOAD_URL + "?model="
					+ URLEncoder.encode(model, "utf-8") + "&" + "factory="
					+ URLEncoder.encode(factory, "utf-8") + "&OSVersion="
					+ URLEncoder.encode(os, "utf-8") + "&" + "commType="
					+ commType + "&" + "mac=" + macAddress + "&" + "percent="
					+ getSuccessRate(appContext, macAddress, commType);

			get = new HttpGet(url);

			responseHandler = new BasicResponseHandler();

			template = client.execute(get, responseHandler);

				template = new String(template.getBytes("ISO-8859-1"), "utf-8");

				Log.d("HttpClientConnector", "connect server success.");

				// Reached only when execute returned without throwing, so a failed upload leaves
				// the upload flag as it was.
				markStatisticsUploaded(appContext, macAddress, commType);

		} catch (Exception e) {
			Log.d("HttpClientConnector", "connect server fail.");
			e.printStackTrace();
		} finally {

			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * 上传连不上蓝牙的手机信息到服务器
	 * 
	 * 
	 */
	public static void uploadConnFailure(Context ctx, String macAddress,
			int commType) {

		DefaultHttpClient client = null;

		HttpGet get = null;

		String url = null;

		String model;
		String factory;
		String osVersion;
		ResponseHandler<String> responseHandler = null;

		String template = null;

		model = android.os.Build.MODEL;
		factory = android.os.Build.MANUFACTURER;
		osVersion = android.os.Build.VERSION.RELEASE;

		client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,1500);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		try {

			CONN_FAILED_UPLOAD_URL = "http://" + ADIPlugin.getDefaultServerIP()
					+":"+ADIPlugin.getDefaultServerPort()
					+ "/DeviceConfigsServer/uploadConnFailedPhone";

			// Uses the same query parameters as the low-success upload, minus percent.
			url = CONN_FAILED_UPLOAD_URL + "?model="
					+ URLEncoder.encode(model, "utf-8") + "&" + "factory="
					+ URLEncoder.encode(factory, "utf-8") + "&OSVersion="
					+ URLEncoder.encode(osVersion, "utf-8") + "&" + "commType="
					+ commType + "&" + "mac=" + macAddress;

			get = new HttpGet(url);

			responseHandler = new BasicResponseHandler();

			// The reply is decoded and logged but otherwise unused, and nothing is stored locally
			// on either outcome.
			template = client.execute(get, responseHandler);

				template = new String(template.getBytes("ISO-8859-1"), "utf-8");
				Log.d("HttpClientConnector", "connect server success.");

		} catch (Exception e) {
			Log.d("HttpClientConnector", "connect server fail.");
			e.printStackTrace();
		} finally {

			client.getConnectionManager().shutdown();
		}
	
}
}
