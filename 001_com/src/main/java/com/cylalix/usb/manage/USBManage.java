/*
 * Manages one USB reader through a lazily created singleton. init stores the context, the vendor
 * and product id arrays and a listener, then builds the static USBUtil, whose MyUSBHandler
 * callbacks request permission, connect and notify the listener. connect, disConnect,
 * transCommand, cancel and reset all use that USBUtil, so init must succeed before any of them is
 * called. The handler sets USBUtil's static connection flags, and reset reads them.
 */
package com.cylalix.usb.manage;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.cylalix.usb.util.OnOpenListener;
import com.cylalix.usb.util.OnOpenListenerNothing;
import com.cylalix.usb.util.ReflectUtils;
import com.cylalix.usb.util.USBConnHandler;
import com.cylalix.usb.util.USBUtil;
import com.cylalix.usbsdk.USBApi;
import com.cylalix.usbsdk.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class USBManage<T, V, D> implements USBManageInterface<Boolean, Context, Object> {
	public static final String TAG = "USBManage";
	public static USBUtil utils = null;

	public static USBManageInterface instance = null;
	public Context mContext = null;
	public String path = null;
	public static USBManageInterface getInstance() {
		if (instance == null) {
			instance = new USBManage();
		}
		return instance;
	}

	/**
	 * Replaces any file at path with ten copies of b. Errors are only logged, so the caller's
	 * command still goes ahead.
	 */
	private void writelog(String path, byte[] b) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
		if (!file.exists()) {
			FileOutputStream fout = null;
			try {
				file.createNewFile();
				fout = new FileOutputStream(file);
				for (int i = 0; i < 10; i++) {
				fout.write(b);
				}
			} catch (Exception e) {
				Log.e(TAG, "create file error!" + e.getMessage());
			} finally {
				if (fout != null) {
					try {
						fout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public Boolean init(Context context, Object... args) {
		boolean bRet = false;
		try {
			Log.d("usblistener", "start listen usb : initUSB");
			mContext = context;
			this.path = "/data/data/" + mContext.getPackageName();
			// args[0] is not read. args[1] and args[2] must be int arrays, and any exception here
			// makes init return false.
			VID = (int[]) args[1];
			PID = (int[]) args[2];
			// Only a four-element args supplies the listener. Otherwise OnOpenListenerNothing is
			// installed, so listener is never null after init.
			if (args != null && args.length == 4) {
				listener = (OnOpenListener) args[3];
			} else {
				listener = new OnOpenListenerNothing();
			}
			bRet = listenUSBDevice(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}

	public int[] VID;
	public int[] PID;

	public boolean listenUSBDevice(Context context) {
		// 添加监听
		try {
			Log.d("usblistener", "start listen usb : listenUSBDevice");
			// Each call replaces the static utils, so later connect and transCommand calls use the
			// newest USBUtil.
			utils = new USBUtil(mContext, new MyUSBHandler(), VID, PID);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Turns USBUtil events into actions. A found device triggers a permission request, and a
	 * successful connection triggers connect. A refused connection or a detach clears both static
	 * flags before notifying the user.
	 */
	public class MyUSBHandler extends USBConnHandler {

		@Override
		public void onUSBDevice_ConnectFail() {
			listener.onDenied();
			USBUtil.deviceConnected = false;
			USBUtil.usbConnected = false;
			Toast.makeText(USBManage.this.mContext, "没有USB权限，连接失败", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onUSBDevice_Disconnect() {
			listener.onDetached();
			USBUtil.deviceConnected = false;
			USBUtil.usbConnected = false;

			Toast.makeText(USBManage.this.mContext, "USB设备连接断开", Toast.LENGTH_LONG).show();
			// After a detach, the listener gets onDetached and then also onClosed if
			// utils.disConnect succeeds.
			disConnect();
		}

		@Override
		public void onUSBDevice_ConnectSuccess() {
			// usbConnected becomes true only if connect succeeds on the device USBUtil holds.
			if (connect(utils.mUsbDevice)) {
				listener.onOpened();
				USBUtil.usbConnected = true;
				Toast.makeText(USBManage.this.mContext, "USB连接成功", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onUSBDevice_Found(UsbDevice device) {
			utils.getUsbDevicePermission(device);
		}

		@Override
		public void onCardOn() {
			listener.onCardOn();
		}

		@Override
		public void onCardOff() {
			listener.onCardOff();
		}

	}

	public boolean unListenUSBDevice() {
		return utils.unRegisterReceiver();
	}

	@Override
	public boolean connect(Object device) {
		UsbDevice usbDevice = (UsbDevice) device;
		return utils.connect((UsbDevice) usbDevice);
	}

	@Override
	public boolean disConnect() {
		if (utils.disConnect()) {
			listener.onClosed();
			return true;
		}
		return false;
	}

	@Override
	public int transCommand(byte[] in, int inlen, byte[] out, long timeout) {
		long l1 = SystemClock.elapsedRealtime();
		// Logs the command to a file unless the first vendor id is 0xa625; without a VID array,
		// nothing is logged.
		if (VID != null && VID[0] != 0xa625) {
			writelog(path, in);
		}
		int out_Len = utils.transCommand(in, inlen, out, timeout, false);
		long l2 = SystemClock.elapsedRealtime();
		return out_Len;
	}


	@Override
	public boolean cancel() {
		// Sets the shared USBApi.mtimeout to 0 first. The one-second wait below spins, so the
		// calling thread stays blocked for that time.
		USBApi.mtimeout = 0;
		long l = SystemClock.elapsedRealtime();
		// 等待1秒后再发送取消指令
		while (SystemClock.elapsedRealtime() - l <= 1000)
			;
		byte[] out = new byte[300];
		// Sends no command data, with the last flag true, and allows 3000 ms for a reply.
		int len = utils.transCommand(null, 0, out, 3000, true);
		Log.d("USBManage", "cancel return" + Utils.bytesToHexString(out, len));
		// Success needs both checks: a 10-byte reply whose first byte is 0x81. For example, a
		// 10-byte reply starting 0x80 returns false.
		if (len == 0x0a && Utils.bytesToHexString(out, 1).equals("81")) {
			return true;
		}
		return false;
	}

	@Override
	public Object callMethod(Object[] obj) {
		// Expects four elements, a method name, a target, an argument array and a Class array. Any
		// other shape or any exception returns null.
		if (obj != null && obj.length == 4) {
			try {
				return ReflectUtils.callMethod((String) obj[0], obj[1], (Object[]) obj[2], (Class[]) obj[3]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public OnOpenListener listener = null;

	/**
	 * Without a connected device, returns false before touching the card.
	 */
	public boolean reset() {
		String log = "";
		boolean ret = false;
		if (!USBUtil.deviceConnected) return ret;
		try {
			byte[] atr = new byte[300];
			byte[] out = new byte[300];
			// Powers the card on to read its ATR, then off. The result is true only if both return
			// a positive length, and the hex of both replies is logged together.
			int len = utils.powerOnIcc(atr, 3000);
			if (len > 0) {
				log = Utils.bytesToHexString(atr, len);
				len = utils.powerOffIcc(out, 3000);
				if (len > 0) {
					ret = true;
					log += Utils.bytesToHexString(out, len);
				}
			}
			Log.d("USBManage", "复位信息：" + log);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

}
