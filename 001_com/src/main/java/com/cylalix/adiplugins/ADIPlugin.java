/*
 * Holds the device-config server address, two public static flags for a reconnect prompt, one
 * shared broadcast receiver, and an HTTP GET that reports an unsupported phone to that server.
 * Each upload reads the address and port through the getters, so a system property set before the
 * call redirects that call.
 */
package com.cylalix.adiplugins;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * Device-config server address, the reconnect prompt and the upload of unsupported phones.
 * The server address and port are settings: the system properties "adiplugin.server.ip" and
 * "adiplugin.server.port", defaulting to 203.0.113.10:5001.
 */
public class ADIPlugin {

	private static final String LOG_TAG = "ADIPlugin";

	// 设备配置服务器默认地址和端口
	private static final String DEFAULT_SERVER_IP = "203.0.113.10";

	private static final int DEFAULT_SERVER_PORT = 5001;

	// 用户是否选择重新连接
	public static boolean flag = false;

	// 用户是否已在提示框中作出选择
	public static boolean isChanged = false;

	// 接收"Dialog"广播，弹出重新连接提示框
	private static final BroadcastReceiver dialogReceiver = new DialogActionReceiver();

	public static String getLogTag() {
		return LOG_TAG;
	}

	public static String getDefaultServerIP() {
		return System.getProperty("adiplugin.server.ip", DEFAULT_SERVER_IP);
	}

	/**
	 * Integer.getInteger falls back to DEFAULT_SERVER_PORT both when the property is missing and
	 * when Integer.decode cannot parse it.
	 */
	public static int getDefaultServerPort() {
		return Integer.getInteger("adiplugin.server.port", DEFAULT_SERVER_PORT);
	}

	public static BroadcastReceiver getDialogReceiver() {
		return dialogReceiver;
	}

	/**
	 * 弹出重新连接提示框
	 */
	public static void showReconnectPrompt(Context context) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage("连接已断开，是否重新连接？")
				.setPositiveButton("确定", new ConfirmClickListener(context))
				.setNegativeButton("取消", new CancelClickListener(context))
				.setOnKeyListener(new BackKeyBlocker())
				.create();
		dialog.show();
	}

	/**
	 * 上传不支持的手机信息到服务器，地址和端口取自服务器设置
	 * 
	 * @return 服务器的应答，失败返回null
	 */
	public static String uploadUnsupportPhone(String type, String info, String url) {

		DefaultHttpClient client = new DefaultHttpClient();
		// Allows 1.5 s to connect and 5 s between data packets; either timeout ends in the catch
		// with a null result.
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1500);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		try {
			// Only the raw path of url is kept; its host, port and query are replaced by the
			// configured server, and type and info are URL-encoded as UTF-8.
			String target = "http://" + getDefaultServerIP() + ":"
					+ getDefaultServerPort() + URI.create(url).getRawPath()
					+ "?type=" + URLEncoder.encode(type, "utf-8") + "&info="
					+ URLEncoder.encode(info, "utf-8");
			// BasicResponseHandler throws for a status of 300 or above, which also yields null.
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String template = client.execute(new HttpGet(target), responseHandler);
			// Turns the chars back into ISO-8859-1 bytes and decodes those as UTF-8. This suits a
			// body that the handler decoded as ISO-8859-1 because the response named no charset.
			return new String(template.getBytes("ISO-8859-1"), "utf-8");
		} catch (Exception e) {
			Log.d(LOG_TAG, "connect server fail.");
			e.printStackTrace();
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
