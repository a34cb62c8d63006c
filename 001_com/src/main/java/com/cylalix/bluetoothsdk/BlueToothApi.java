package com.cylalix.bluetoothsdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.cylalix.bluetoothsdk.connect.CommThread;
import com.cylalix.bluetoothsdk.connect.ConnectCallable;
import com.cylalix.bluetoothsdk.util.Protocols;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 本类实现了蓝牙阅读器的连接、交易和断开连接能力
 */
public class BlueToothApi {
	/**
	 * Null until a connect succeeds, and each later successful connect replaces it.
	 */
	public static CommThread comm;
	/**
	 * With one thread, connection attempts run strictly one after another.
	 */
	public static ExecutorService POOL = Executors.newFixedThreadPool(1);

	/**
	 * 向阅读器发送数据、指令
	 * @param data
	 * @param dataLen
	 * @param reData 阅读器返回的数据
	 * @return 发送指令或数据的状态
	 */
	public static int transCommand(byte[] data, int dataLen, byte[] reData){
		return comm.transCommand(data, dataLen, reData);
	}

	/**
	 * 向阅读器发送主动控制指令(带查询超时时限)
	 * @param data
	 * @param dataLen
	 * @param reData 阅读器返回的数据
	 * @return 发送指令或数据的状态或数据的接收状态
	 */
	public static int transCommand(byte[] data, int dataLen, byte[] reData, long timeout, boolean cancel){
		// When cancel is set, data and dataLen are ignored. Otherwise the sent length is that of
		// the framed array, not dataLen.
		if(comm == null){
			return -1;
		}
		if(cancel){
			data = Protocols.CANCEL_CMD;
		}else{
			data = Protocols.CCIDProtocol(data, dataLen);
		}
		return comm.transCommand(data, data.length, reData,timeout);
	}

	/**
	 * 上电、下电控制
	 * @param mode 0--->下电，1--->上电,2--->设置阅读器参数
	 * @param reData 阅读器返回的数据
	 * @return 指令或数据发送状态
	 */
	public static int transCommand(int mode, byte[] reData){
		byte[] data = null;
		if(mode == 0){
			data = Protocols.POWEROFF_CMD;
		}else if(mode == 1){
			data = Protocols.POWERON_CMD;
		}else {
			data = Protocols.SETDEVICEPARAM_CMD;
		}
		return comm.transCommand(data, data.length, reData,3000L);
	}

	/**
	 * 连接蓝牙设备
	 * @param bluetoothDevice 配对过的蓝牙设备
	 * @return 设备连接状态
	 */
	public static boolean connectDevice(BluetoothDevice bluetoothDevice){
		// A shut-down executor rejects submit, so a fresh pool is made first.
		if(POOL.isShutdown()){
			POOL = Executors.newFixedThreadPool(1);
		}
		try {
			Future<?> future = POOL.submit(new ConnectCallable(bluetoothDevice));
			// Blocks the caller with no time limit. An interrupt or an exception inside
			// ConnectCallable returns false.
			BluetoothSocket socket = (BluetoothSocket) future.get();
			if(socket != null){
				comm = new CommThread(socket);
				//设置 socket
				return true;
			}else {
				return false;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 *
	 * @param bluetoothDevice
	 * @param way 指定连接方式
	 * @return
	 */
	public static boolean connectDevice(BluetoothDevice bluetoothDevice, int way){
		System.out.println("连接方式way:" + way);
		if(POOL.isShutdown()){
			POOL = Executors.newFixedThreadPool(1);
		}
		try {
			Future<?> future = POOL.submit(new ConnectCallable(bluetoothDevice, way));
			BluetoothSocket socket = (BluetoothSocket) future.get();
			if(socket != null){
				comm = new CommThread(socket);
				//设置 socket
				return true;
			}else {
				return false;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 断开蓝牙连接
	 * @return 断开连接的状态
	 */
	public static synchronized boolean disconnectDevice(){
		// comm is not cleared, so repeated calls keep returning true.
		if(comm != null){
			comm.disconnect();
			return true;
		}
		return false;
	}

	/**
	 * 终止exchange命令的执行,即任务提前返回
	 */
	public static void cancel(){
		// Only zeroes the static timeout field, which ends the pending exchange. CommThread sets
		// it back once that exchange returns.
		CommThread.timeout = 0L;
	}
}
