/*
 * Opens an RFCOMM Bluetooth socket to one device as a Callable, trying up to four ways to create
 * and connect it. call picks the first way from the static conn_type and then, unless
 * ConnectConfigs forbids it, falls back to the others. The way that succeeds is stored back in
 * conn_type, so later instances start with it. Two ways look up the service by UUID, and two bind
 * straight to the static channel through hidden methods reached by reflection. A failed connect
 * yields null, but a socket-creation error escapes unchecked and ends call with no further
 * fallback.
 */
package com.cylalix.bluetoothsdk.connect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Callable;

public class ConnectCallable implements Callable<BluetoothSocket> {

	/**
	 * The standard Serial Port Profile UUID, used by ways 1 and 2.
	 */
	public static final UUID uuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final String TAG = "ConnectCallable";
	public BluetoothDevice device = null;
	public BluetoothSocket socket = null;
	/**
	 * This is static, so the one-argument constructor keeps whatever an earlier instance left
	 * here.
	 */
	public static int conn_type = 0;
	/**
	 * Static RFCOMM channel for ways 3 and 4. An out-of-range request keeps the current value,
	 * which is not necessarily 5.
	 */
	public static int channel = 5;
	public BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();

	public ConnectCallable(BluetoothDevice device) {
		this.device = device;
	}

	public ConnectCallable(BluetoothDevice device, int type) {
		this.device = device;

		// 低四个bit为conn_type指定连接方式，提供四种连接方式，也支持自动选择连接方式
		// 其余高位指定了信道，超出范围时使用默认值
		conn_type = type & 0x0F;
		// For example, type 0x32 gives conn_type 2 and channel 3, while type 0xD1 gives conn_type
		// 1 and tmp 13, so channel is left unchanged.
		int tmp = type >> 4;
		if (tmp > 12 || tmp <= 0) {
			Log.d(TAG, "信道超出正常范围:" + tmp + "采用默认信道:" + channel);// 使用默认channel
		} else {
			channel = tmp;// 指定信道
		}
		Log.d(TAG, "初始化连接方式:" + conn_type +" 信道:"+channel);
	}

	@Override
	public BluetoothSocket call() {
		BluetoothSocket socket;

		// try the preferred way first, then fall back to the others unless forbidden
		switch (conn_type) {
		case 0:
			socket = conn_Way1();
			if (socket != null) {
				Log.d(TAG, "way 1");
				// Storing the way that worked means a request of 0 becomes 1 for later
				// connections.
				conn_type = 1;
				return socket;
			}
			// With fallback forbidden, only the chosen way is tried.
			if (ConnectConfigs.isFORBID_MUTI_CONNTYPES())
				return null;
			socket = conn_Way2();
			if (socket != null) {
				Log.d(TAG, "way 2");
				conn_type = 2;
				return socket;
			}
			socket = conn_Way3();
			if (socket != null) {
				Log.d(TAG, "way 3");
				conn_type = 3;
				return socket;
			}
			socket = conn_Way4();
			if (socket != null) {
				Log.d(TAG, "way 4");
				conn_type = 4;
				return socket;
			}
			break;

		case 1:
			Log.d(TAG, "way 1 type 1");
			socket = conn_Way1();
			if (socket != null) {
				Log.d(TAG, "way 1");
				conn_type = 1;
				return socket;
			}
			if (ConnectConfigs.isFORBID_MUTI_CONNTYPES())
				return null;
			socket = conn_Way2();
			if (socket != null) {
				Log.d(TAG, "way 2");
				conn_type = 2;
				return socket;
			}
			socket = conn_Way3();
			if (socket != null) {
				Log.d(TAG, "way 3");
				conn_type = 3;
				return socket;
			}
			socket = conn_Way4();
			if (socket != null) {
				Log.d(TAG, "way 4");
				conn_type = 4;
				return socket;
			}
			break;

		case 2:
			Log.d(TAG, "way 2 type 2");
			socket = conn_Way2();
			if (socket != null) {
				Log.d(TAG, "way 2");
				conn_type = 2;
				return socket;
			}
			if (ConnectConfigs.isFORBID_MUTI_CONNTYPES())
				return null;
			socket = conn_Way1();
			if (socket != null) {
				Log.d(TAG, "way 1");
				conn_type = 1;
				return socket;
			}
			socket = conn_Way3();
			if (socket != null) {
				Log.d(TAG, "way 3");
				conn_type = 3;
				return socket;
			}
			socket = conn_Way4();
			if (socket != null) {
				Log.d(TAG, "way 4");
				conn_type = 4;
				return socket;
			}
			break;
		case 3:
			Log.d(TAG, "way 3 type 3");
			socket = conn_Way3();
			if (socket != null) {
				Log.d(TAG, "way 3");
				conn_type = 3;
				return socket;
			}
			if (ConnectConfigs.isFORBID_MUTI_CONNTYPES())
				return null;
			socket = conn_Way1();
			if (socket != null) {
				Log.d(TAG, "way 1");
				conn_type = 1;
				return socket;
			}
			socket = conn_Way2();
			if (socket != null) {
				Log.d(TAG, "way 2");
				conn_type = 2;
				return socket;
			}
			socket = conn_Way4();
			if (socket != null) {
				Log.d(TAG, "way 4");
				conn_type = 4;
				return socket;
			}
			break;
		case 4:
			Log.d(TAG, "way 4 type 4");
			socket = conn_Way4();
			if (socket != null) {
				Log.d(TAG, "way 4");
				conn_type = 4;
				return socket;
			}
			if (ConnectConfigs.isFORBID_MUTI_CONNTYPES())
				return null;
			socket = conn_Way1();
			if (socket != null) {
				Log.d(TAG, "way 1");
				conn_type = 1;
				return socket;
			}
			socket = conn_Way2();
			if (socket != null) {
				Log.d(TAG, "way 2");
				conn_type = 2;
				return socket;
			}
			socket = conn_Way3();
			if (socket != null) {
				Log.d(TAG, "way 3");
				conn_type = 3;
				return socket;
			}
			break;

		default:
			break;
		}

		return null;

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public BluetoothSocket conn_Way1() {

		// createInsecureRfcommSocketToServiceRecord needs API level 10, so older systems skip this
		// way.
		if (Build.VERSION.SDK_INT < 10) {
			return null;
		}
		// Discovery is cancelled both here and right before connect, since an active scan slows
		// down the connect.
		mBluetoothAdapter.cancelDiscovery();

		BluetoothSocket socket = null;

		try {
			//create insecure rfcomm socket
			BluetoothSocket temp = device.createInsecureRfcommSocketToServiceRecord(uuid);
			Log.e(TAG, "new method for creating socket");
			if (temp == null) {
				Log.e(TAG, "Bluetooth Socket is null!");
				return null;
			}
			socket = temp;
			temp = null;

		} catch (Exception ee) {
			// A creation error is rethrown unchecked, so call stops here instead of trying the
			// next way.
			throw sneakyThrow(ee);
		}

		//connect using the insecure UUID socket
		try{

			mBluetoothAdapter.cancelDiscovery();
			// connect blocks until it succeeds or throws. On failure the socket is closed before
			// null is returned.
			socket.connect();
			return socket;
		}catch(IOException e1){
			Log.d(TAG,"connect to "+ device + "failed"+"using insecure bonding UUID");
			e1.printStackTrace();
			try {
				socket.close();
			} catch (IOException e2){
				Log.d(TAG,"unable close socket during connect failed, "+e2);
			}
			return null;
		}

	}

	public BluetoothSocket conn_Way2() {
		// secure rfcomm socket using the SPP UUID

		mBluetoothAdapter.cancelDiscovery();

		BluetoothSocket socket = null;

		try {
			// Same flow as conn_Way1, but with an authenticated socket and no API check.
			BluetoothSocket temp = device.createRfcommSocketToServiceRecord(uuid);
			Log.e(TAG, "new method for creating socket");
			if (temp == null) {
				Log.e(TAG, "Bluetooth Socket is null!");
				return null;
			}
			socket = temp;
			temp = null;

		} catch (Exception ee) {
			throw sneakyThrow(ee);
		}

		try {
			mBluetoothAdapter.cancelDiscovery();
			socket.connect();
			return socket;
		} catch (IOException e1) {
			Log.d(TAG,"connect to "+ device + "failed"+"using secure bonding UUID");
			e1.printStackTrace();
			try {
				socket.close();
			} catch (IOException e2){
				Log.d(TAG,"unable close socket during connect failed, "+e2);
			}
			return null;
		}

	}

	public BluetoothSocket conn_Way3() {

		mBluetoothAdapter.cancelDiscovery();
		// 不依赖于UUID，连接打卡器的时候，信道传达时识别不了对方设备，所以指定了端口

		BluetoothSocket socket = null;

		try {
			// Reflection reaches the hidden createInsecureRfcommSocket(int), which binds to
			// channel directly instead of looking up the UUID. A missing method surfaces as an
			// unchecked exception.
			BluetoothSocket temp = (BluetoothSocket) device.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class }).invoke(device, channel);
			Log.e(TAG, "new method for creating socket");
			if (temp == null) {
				Log.e(TAG, "Bluetooth Socket is null!");
				return null;
			}
			socket = temp;
			temp = null;

		} catch (Exception ee) {
			throw sneakyThrow(ee);
		}

		try {
			mBluetoothAdapter.cancelDiscovery();
			socket.connect();

		} catch (Exception e) {
			// Any exception from connect is caught here. The 5 s pause runs only if close
			// succeeds, and an interrupt during it is only logged.
			Log.e(TAG, "connect to " + device + " failed" + " using Insure bonding port.");
			e.printStackTrace();

			try {
				socket.close();
				Thread.sleep(5000);
			} catch (Exception e2) {
				Log.d(TAG, "unable close socket during connect failed, " + e2);
			}

			return null;
		}

		return socket;
	}

	public BluetoothSocket conn_Way4() {

		mBluetoothAdapter.cancelDiscovery();
		// 不依赖于UUID，连接打卡器的时候，信道传达时识别不了对方设备，所以指定了端口

		BluetoothSocket socket = null;

		try {
			// Same as conn_Way3, but through the hidden createRfcommSocket(int).
			BluetoothSocket temp = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", new Class[] { int.class }).invoke(device, channel);
			Log.e(TAG, "new method for creating socket");
			if (temp == null) {
				Log.e(TAG, "Bluetooth Socket is null!");
				return null;
			}
			socket = temp;
			temp = null;

		} catch (Exception ee) {
			throw sneakyThrow(ee);
		}

		try {
			mBluetoothAdapter.cancelDiscovery();
			socket.connect();

		} catch (IOException e) {
			// Only IOException from connect is handled here. An interrupt during the 5 s pause is
			// rethrown unchecked, not logged.
			Log.d(TAG, "connect to " + device + " failed"+ " using secure bonding port");
			e.printStackTrace();

			try {
				socket.close();
				Thread.sleep(5000);
			} catch (IOException e2) {
				Log.d(TAG, "unable close socket during connect failed, " + e2);
			} catch (InterruptedException e3) {
				throw sneakyThrow(e3);
			}

			return null;
		}
		return socket;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call, so a checked exception escapes
		// undeclared.
		throw (T) thrown;
	}

}
