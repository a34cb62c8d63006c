/*
 * Talks to one BLE card reader over a single GATT connection, using the service, read and write
 * characteristic UUIDs that the constructor stores in UuidConfig. scan runs an LE scan for a set
 * time, and LeScanReceiver and DeviceFoundThread gather the devices it finds into BleScanner and
 * the static scanCache. connect opens GATT and polls the connected, servicesDiscovered, connecting
 * and connectionFailed flags. The polling relies on gattCallback, which is built with this
 * instance, changing those flags through the static accessors. transCommand frames a command,
 * writes it in 20-byte chunks and polls for the reassembled reply, joining multi-packet replies by
 * the byte at response[9].
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.comm.inter.ICommunication;
import com.cylalix.tyblelib.configs.TimeoutConfig;
import com.cylalix.tyblelib.configs.UuidConfig;
import com.cylalix.tyblelib.utils.BleDeviceInfo;
import com.cylalix.tyblelib.utils.BleScanner;
import com.cylalix.tyblelib.utils.CcidMessageBuilder;
import com.cylalix.tyblelib.utils.HexBytesUtils;
import com.cylalix.tyblelib.utils.ReflectionHelper;
import com.cylalix.tyblelib.utils.ScanResultList;

import java.util.ArrayList;

/**
 * 类DeviceBLEApi.java的实现描述：ICommunication与BLE设备交互的实现。通过该类可以和具有统一UUID的蓝牙设备通讯。
 */
public class DeviceBLEApi implements ICommunication<Boolean, Context, Object> {
	
    /**
     * 扫描结果缓存
     */
    public static ScanResultList scanCache;

    /**
     * 上下文对象
     */
    public Context context;

    /**
     * 蓝牙适配器对象
     */
    public BluetoothAdapter bluetoothAdapter;

    /**
     * gatt对象
     */
    public BluetoothGatt gatt;

    /**
     * 连接动作是否正在进行中
     */
    public boolean connecting = false;
    /**
     * Characteristic是否已经可以使用
     */
    public boolean characteristicReady = false;
    /**
     * Service是否已经可以使用
     */
    public boolean servicesDiscovered = false;
    /**
     * 连接是否已建立
     */
    public boolean connected = false;

    /**
     * 连接是否失败
     */
    public boolean connectionFailed = false;

    /**
     * 正在向蓝牙设备写数据标志
     */
    public boolean writePending = false;

    /**
     * 写特征
     */
    public BluetoothGattCharacteristic writeCharacteristic;

    /**
     * 读特征
     */
    public BluetoothGattCharacteristic readCharacteristic;

    /**
     * 数据写入开始时间
     */
    public long writeStartTime;

    /**
     * 轮询处理时间
     */
    public long lastPollTime;
    
    /**
	 * 响应数据是否已收到标志
	 */
	public boolean responseReceived = false;


  	/**
  	 * 收到的响应数据原始码流（加上了起始9个字节的CCID头）
  	 */
    public byte[] response = null;

    /**
     * responseBuffer中已收到的数量
     */
    public int receivedCount = 0;

    /**
     * 收到的响应数据长度
     */
    public int responseLength = 0;

    /**
     * 存储返回数据码流（未去掉开始的9个字节）的开辟的缓存
     */
    public byte[] responseBuffer;

    /**
     * 日志打印tag
     */
    public String tag = DeviceBLEApi.class.getSimpleName();
    
    /**
     * 设备扫描回调
     */
    public LeScanCallback scanCallback = new LeScanReceiver(this);

    /**
     * GATT事件回调
     */
    public BluetoothGattCallback gattCallback = new BleGattCallback(this);
    
    public DeviceBLEApi() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // 重置SDK所有参数
        reset();
        
        // Both service slots get the same UUID. The strings are only stored in the static
        // UuidConfig; they are not used anywhere in this class.
        setUUID("49535343-FE7D-4AE5-8FA9-9FAFD205E455", "49535343-FE7D-4AE5-8FA9-9FAFD205E455",
                "49535343-1E4D-4BD9-BA61-23C647249616", "49535343-8841-43F4-A8D4-ECBE34729BB3",
                "00002902-0000-1000-8000-00805f9b34fb");
    }
    
    /**
     * 返回扫描结果缓存
     */
    public static ScanResultList getScanCache() {
        // The cache is static, so it is the one most recently created by reset in any instance.
        return scanCache;
    }


    // Field accessors for BleGattCallback and NotifyDescriptorThread.
    static String getTag(DeviceBLEApi a) { return a.tag; }
    /**
     * Static accessors that take the instance explicitly; addReceivedCount adds to the running
     * count instead of replacing it.
     */
    static void setWriteStartTime(DeviceBLEApi a, long v) { a.writeStartTime = v; }
    static int getResponseLength(DeviceBLEApi a) { return a.responseLength; }
    static void setResponseLength(DeviceBLEApi a, int v) { a.responseLength = v; }
    static byte[] getResponse(DeviceBLEApi a) { return a.response; }
    static void setResponse(DeviceBLEApi a, byte[] v) { a.response = v; }
    static int getReceivedCount(DeviceBLEApi a) { return a.receivedCount; }
    static void addReceivedCount(DeviceBLEApi a, int v) { a.receivedCount += v; }
    static byte[] getResponseBuffer(DeviceBLEApi a) { return a.responseBuffer; }
    static void setResponseBuffer(DeviceBLEApi a, byte[] v) { a.responseBuffer = v; }
    static void setResponseReceived(DeviceBLEApi a, boolean v) { a.responseReceived = v; }
    static BluetoothGatt getGatt(DeviceBLEApi a) { return a.gatt; }
    static void setGatt(DeviceBLEApi a, BluetoothGatt v) { a.gatt = v; }
    static void setConnected(DeviceBLEApi a, boolean v) { a.connected = v; }
    static boolean isConnectedState(DeviceBLEApi a) { return a.connected; }
    static void setConnecting(DeviceBLEApi a, boolean v) { a.connecting = v; }
    static boolean isServicesDiscovered(DeviceBLEApi a) { return a.servicesDiscovered; }
    static void setServicesDiscovered(DeviceBLEApi a, boolean v) { a.servicesDiscovered = v; }
    static BluetoothGattCharacteristic getReadCharacteristic(DeviceBLEApi a) { return a.readCharacteristic; }
    static void setReadCharacteristic(DeviceBLEApi a, BluetoothGattCharacteristic v) { a.readCharacteristic = v; }
    static BluetoothGattCharacteristic getWriteCharacteristic(DeviceBLEApi a) { return a.writeCharacteristic; }
    static void setWriteCharacteristic(DeviceBLEApi a, BluetoothGattCharacteristic v) { a.writeCharacteristic = v; }
    static void setConnectionFailed(DeviceBLEApi a, boolean v) { a.connectionFailed = v; }
    static boolean isCharacteristicReady(DeviceBLEApi a) { return a.characteristicReady; }
    static void setCharacteristicReady(DeviceBLEApi a, boolean v) { a.characteristicReady = v; }
    static void setWritePending(DeviceBLEApi a, boolean v) { a.writePending = v; }

    /**
     * 重置所有蓝牙模块相关参数.
     */
    private synchronized boolean reset() {
        // Returns true unless a step throws. It also clears the static device lists shared with
        // every other instance and stops any scan started with this scanCallback.
        boolean result = false;

        // 重置所有参数
        scanCache = new ScanResultList();
        BleScanner.clearScanResults();
        ScanResultList.devices.clear();
        bluetoothAdapter.stopLeScan(scanCallback);

        result = true;

        return result;
    }
    /**
     * 设置蓝牙与发卡器通讯超时时间.
     * 
     * @param t
     */
    private boolean applyTimeout(long t) {
    	// The connect timeout lives in static TimeoutConfig, so it is shared by all instances.
    	TimeoutConfig.setConnectTimeout(t);
        return true;
    }

    /**
     * 返回发卡器连接时候的超时时间.
     */
    private long getTimeout() {
    	return TimeoutConfig.getConnectTimeout();
    }

    /**
     * 蓝牙和设备进行连接.
     *
     * @param mac 蓝牙设备的MAC地址
     * @param myTimeout 超时设定值(毫秒)
     * @return 连接动作是否成功
     */
    private synchronized boolean connectWithTimeout(String mac, long myTimeout) {

    	// 参数检查
    	if( myTimeout <= 0){ 
    		Log.e(tag, "蓝牙连接超时设置有误");
    		return false;
    	}
    	
    	// The first connectGatt attempt is capped at 6000 ms; if it fails and the configured
    	// timeout is longer, the remainder goes to waitForConnection. Example: 10000 ms gives up
    	// to 6000 ms in connectGatt, then up to 4000 ms in waitForConnection; 4000 ms gives a
    	// single 4000 ms attempt.
    	long gattConnectTimeout = 6000;

        // 参数设置
        this.applyTimeout(myTimeout);
        
        // 连接OS收集的BLE设备
        boolean result = connectGatt(mac, Math.min(this.getTimeout(), gattConnectTimeout));

        if (!result && this.getTimeout() > gattConnectTimeout)
        {
            result = this.waitForConnection((float)(this.getTimeout() - gattConnectTimeout));
        }
        
        return result;
    }

    /**
     * 通过BLE向设备进行连接
     *
     * @param address     BLE设备MAC地址
     * @param timeoutMSec 本次连接动作的控时时间
     * @return 本次动作是否成功
     */
    private boolean connectGatt(String address, float timeoutMSec) {
        if (bluetoothAdapter == null || address == null) {
        	Log.e(tag, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // 已有设备连接
        if (isConnected())
        {
        	// Returns true without looking at address, so a link that is already established stays
        	// in place, even if it is to another device.
        	Log.d(tag, "当前有设备连接");
        	return true;
        }
        
        // 通过地址获取设备对象
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
        	Log.d(tag, "Device not found.  Unable to connect.");
            return false;
        }

        try
        {
        	// 重设Characteristic
        	writeCharacteristic = null;
        	// Both characteristics are cleared, so writeData fails until new ones are set for this
        	// connection through the accessors.
        	readCharacteristic = null;

        	// 设置连接失败标志
        	connectionFailed = false;
            
        	// Scanning is stopped before connecting.
        	bluetoothAdapter.stopLeScan(scanCallback);
        	
            // Connect to a device
        	connecting = true;
        	boolean servicesDiscoveredResult = false;

			// Any earlier client is closed first, so only one gatt object is held.
			if (gatt != null) {
		        gatt.close();
		        gatt = null;
		    }
		    // autoConnect false asks Android for a direct connection attempt; context is whatever
		    // init stored.
		    gatt = device.connectGatt(context, false, gattCallback );
		
		    Log.d(tag, "Trying to create a new connection. Gatt: " + gatt);
		    
		    try{
                //连接稳定性延时
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
  		        
	        // 等待连接完成
	        long startTime = SystemClock.elapsedRealtime();
	        
	        // Success needs both connected and servicesDiscovered. The loop exits early with false
	        // when connecting is cleared or connectionFailed is set, and otherwise checks every 5
	        // ms.
	        while (SystemClock.elapsedRealtime() - startTime <= timeoutMSec) {
	        	if(	connected && servicesDiscovered)
    		{
    			servicesDiscoveredResult = true;
    			break;
    		}
    	        	
	        	// A cleared connecting flag ends the attempt without calling disconnectGatt,
	        	// unlike connectionFailed.
	        	if(!connecting){//无论成功失败结束
        			return false;
	        	}
	        	// 是否连接失败了？
        		if (connectionFailed) {
                    System.out.println("连接失败");
                    disconnectGatt();
                    return false;
        		}

                try{
                    //连接稳定性延时
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

	        }

	        // 超时后再次确认连接状态，仍未连接则断开
	        if (!servicesDiscoveredResult) {
	            // The flags may have been set during the last sleep, so they are checked once more
	            // before giving up and disconnecting.
	            if (connected && servicesDiscovered) {
	                return true;
	            }
	            System.out.println("连接失败");
	            disconnectGatt();
	        }
      
        return servicesDiscoveredResult;
        }catch (Exception e)
        {
        	e.printStackTrace();
        	// An exception from any step makes the attempt return false.
        	return false;
        }
    }
    

    /**
     * 等待连接建立.
     *
     * @param timeoutMSec 控制超时时间(毫秒)
     * @return 本次连接动作是否成功
     */
    private boolean waitForConnection(float timeoutMSec){

        boolean servicesDiscoveredResult = false;

        if (gatt != null) {
        	// Reuses the gatt left by connectGatt, calling connect() on it instead of creating a
        	// new client; with gatt null it only waits.
        	Log.d(tag, "Trying to connect to an existing bluetoothGattServer");
            gatt.connect();
        }
        
        // 超时等待连接建立
        long startTime = SystemClock.elapsedRealtime();

        // 是否成功建立连接？
        while (SystemClock.elapsedRealtime() - startTime <= timeoutMSec) {

        	//依据连接进度，搜索初始化操作是否成功？
        	if(	connected && servicesDiscovered){
	            servicesDiscoveredResult = true;
	                break;
	            }
	        
	        // Follows the same exit rules as the loop in connectGatt, with the time limit given by
	        // the caller.
	        if(!connecting){//无论成功失败结束
	            return false;
	            	}
	        	// 是否连接失败了？
	    	if (connectionFailed) {
            System.out.println("连接失败");
            disconnectGatt();
            return false;
			}
	    	try{
	    		//连接稳定性延时
	    		Thread.sleep(5);
	    		} catch (InterruptedException e) {
	    		e.printStackTrace();
	    		}

        }

        // 超时后再次确认连接状态，仍未连接则断开
        if (!servicesDiscoveredResult) {
            if (connected && servicesDiscovered) {
                return true;
            }
            System.out.println("连接失败");
            disconnectGatt();
        }

        return servicesDiscoveredResult;
    }
    

    /**
     * 和之前建立的GATT连接断开
     *
     */
    private synchronized boolean disconnectGatt() {

        boolean result = true;

        // disconnect() is requested but gatt is not closed, so waitForConnection can still reuse
        // it.
        if (gatt != null) {
            gatt.disconnect();
        }

        // 等待连接断开
        long startTime = SystemClock.elapsedRealtime();
        // Waits up to 8000 ms, checking every 10 ms, for connected to clear; the method returns
        // false if the flag is still set after that.
        while (SystemClock.elapsedRealtime() - startTime <= 8000) {
            if (!connected)
            {
                break;
            }

            try{
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (connected)
        {
            result = false;
        }
        return result;
    }
    
    
    
	/**
	 * 向设备传送命令并等待响应.
	 * 
	 * @param in
	 *            要发送的命令
	 * @param len
	 *            命令长度
	 * @param out
	 *            响应
	 * @param myReadTimeout
	 *            读取响应超时时间(毫秒)
	 * @param wrapByteHeader
	 *            未使用
	 * @return 读出的长度 -1表示没有设备连接 -2表示发送数据失败 -3表示读取数据超时
	 */
	private synchronized int sendData(byte[] in, int len, byte[] out, long myReadTimeout, boolean wrapByteHeader) {

		// 设定超时时间
		TimeoutConfig.setReadTimeout(myReadTimeout);

		// 是否连接？
		if (!this.isConnected()) {
			Log.d(tag, "当前无设备连接");
			// -1 means no link with services discovered.
			return -1;
		}

		// 进行数据写入
		if (!writeData(in, len)) {
			Log.e(tag, "发送数据失败");
			return -2;
		}

		// 等待结果
		while (true) {
			// writeData clears responseReceived and responseBuffer before writing, so a reply left
			// from an earlier command is not returned; the check runs every 2 ms.
			if (responseReceived && responseBuffer != null) {
				// 复制拆包后的数据
				System.arraycopy(responseBuffer, 0, out, 0, responseLength);
				return responseLength;
			}

			// 记录当前轮询时间
			lastPollTime = SystemClock.elapsedRealtime();
			// 是否超时了？
			if (lastPollTime - writeStartTime >= TimeoutConfig.getReadTimeout()) {
				return -3;
			}
			
			try{
				Thread.sleep(2);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * 设置需要用到的UUID
	 * @param uuid_services_1
	 * @param uuid_services_2
	 * @param uuid_Read
	 * @param uuid_Write
	 * @param uuid_descriptor
	 */
	private boolean setUUID(String uuid_services_1, String uuid_services_2, String uuid_Read,
			String uuid_Write, String uuid_descriptor){
		// Values go into static UuidConfig. The method returns false in every case, and the
		// constructor ignores the result.
		try{
			UuidConfig.setServiceUuid1(uuid_services_1);
			UuidConfig.setServiceUuid2(uuid_services_2);
			UuidConfig.setReadCharUuid(uuid_Read);
			UuidConfig.setWriteCharUuid(uuid_Write);
			UuidConfig.setDescriptorUuid(uuid_descriptor);
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

    /**
     * 把数据写入到蓝牙连接中.
     * 把byte[]转为可以在蓝牙设备通道上传输的包.
     *
     * @param dataBuffer       发送数据
     * @param len              发送数据长度
     * @return 是否成功
     */
    private boolean writeData(byte[] dataBuffer, int len) {

        boolean result;

        if (writeCharacteristic != null) {
            // Marks the start of the read timeout that sendData checks.
            writeStartTime = SystemClock.elapsedRealtime();

            // 设置超时处理标识
            response = null;
            // The reply state is reset before writing, so sendData waits for a fresh reply.
            responseReceived = false;
            responseBuffer = null;
            receivedCount = 0;
            responseLength = 0;

            byte[] temp;
            if (dataBuffer == null || dataBuffer.length == 0)
            {
            	// For null or empty data the DEFAULT_HEADER is sent as it stands, and len is
            	// ignored.
            	temp = com.cylalix.tyblelib.utils.CcidMessageBuilder.DEFAULT_HEADER;
            }else
            {
            	// 把数据写入到Characteristic中
                temp = CcidMessageBuilder.buildFrame(dataBuffer, len);
            }
                
            
            
            // Each characteristic write carries at most 20 bytes. Example: a 45-byte frame is sent
            // as 20, 20 and 5 bytes.
            int packetSize = 20;

            Log.d(tag, "准备发送数据:"+HexBytesUtils.bytesToHexString(temp) + "   长度:"+temp.length);
            int offset = 0;
            int remainsLen = temp.length;		//remaining byte length
            try {
                while (true) {
                    if (remainsLen >= packetSize)		//decide whether it is the last packet
                    {

                        byte[] sendBuffer = new byte[packetSize];
                        System.arraycopy(temp, offset, sendBuffer, 0, packetSize);
                        writeCharacteristic.setValue(sendBuffer);
                        writePending = true;
                        // Each chunk waits until writePending is cleared before the next one is
                        // sent, which keeps the chunks in order.
                        gatt.writeCharacteristic(writeCharacteristic);

                        // Need to wait until the Callback returns saying the Write Process has been completed.
                        while(writePending)
                        {
                            Thread.sleep(5);
                        }
                        offset += packetSize;
                        remainsLen -= packetSize;
                    }
                    else
                    {
                        // A length that is an exact multiple of 20 arrives here with remainsLen 0
                        // and sends nothing more. Example: 40 bytes go out as 20 and 20, then the
                        // loop breaks.
                        if (remainsLen > 0) // if this is the last packet
                        {
                            byte[] sendBuffer = new byte[remainsLen];
                            System.arraycopy(temp, offset, sendBuffer, 0, remainsLen);
                            writeCharacteristic.setValue(sendBuffer);
                            writePending = true;
                            gatt.writeCharacteristic(writeCharacteristic);

                            // Need to wait until the Callback returns saying the Write Process has been completed.
                            while(writePending)
                            {
                                Thread.sleep(5);
                            }
                        }
                        break;
                    }
                }
                Log.d(tag, "数据发送完成");
                result = true;

            } catch (Exception e) {
                // Any exception, including an interrupted sleep or a null gatt, makes the write
                // report failure.
                result = false;
                e.printStackTrace();
            }

        } else {
        	Log.e(tag, "未找到可以用来发送数据的characteristic");
            result = false;
        }

        return result;
    }

    /**
     * 向发卡器传送命令.
     * 
     * @param in 指令
     * @param myReadTimeout 超时时间(毫秒)
     * @param out 返回数组
     * @param wrapByteHeader 未使用
     * @return 返回数据长度 -1表示发生异常 -3表示超时或通讯失败 -4表示传入指令长度不对
     * 				-6指令异常，用CCID头分包通信时告知获取剩余数据 -7CCID头分包参数不对
     */
    private synchronized int exchangeData(byte[] in, int len, byte[] out, long myReadTimeout, boolean wrapByteHeader) {

    	try {
    		// 设定超时时间
			TimeoutConfig.setReadTimeout(myReadTimeout);

    		// 参数检查
    	    if(out == null)
    		{
    			Log.d(tag, "指令接收空间为空");
    			// -4 when there is nowhere to put the reply.
    			return -4;
    		}
    	    
    		//如果长度特殊值是0，则也会允许
    		if(in != null){
    			// A null in is allowed; cancel and follow-up packets use it to send only the
    			// header.
    			if((len > in.length) || (len < 0))
    			{
    				Log.d(tag, "传入的指令长度不对");
    				return -4;
    			}
    		}
    		
    		long startClock = 0;
    		int outLen = 0;
    		String hexStr = "";
    		StringBuffer dataAll = null;
    	    dataAll = new StringBuffer();
    	    // The overall limit is measured across all packets. Each sendData call also gets the
    	    // full read timeout, and the total is checked only between rounds.
    	    startClock = SystemClock.elapsedRealtime();

            while (true) {
                // 是否超时了？
                if (SystemClock.elapsedRealtime() - startClock >= TimeoutConfig.getReadTimeout()) {
                	Log.d(tag, "exchange data timeout");
                    return -3;
                }            
    	 
            	outLen = this.sendData(in, len, out, TimeoutConfig.getReadTimeout(), false);
    			// 判断是否有返回
    			if (outLen <= 0) {
    				// 处理异常
    				if (outLen == -3) {
    					Log.d(tag, "超时");
    				}
    				// Any result of zero or less, including -1 and -2 from sendData, is reported
    				// as -3.
    				return -3;
    			}
    			
    			//实际返回的结果
    			byte[] temp = new byte[outLen];//解决指令返回数据过来时，多余长度没有清零问题
    			System.arraycopy(out, 0, temp, 0, outLen);
    			
    			// 处理返回数据
    			hexStr = "";
    			
    			// The byte at index 9 of the raw response picks the path: 0x00 or 0x02 finish,
    			// 0x01 or 0x03 loop for another packet, 0x10 gives -6 and any other value gives
    			// -7.
    			if (this.response[9] == 0x00)	//单包数据交互
    			{
    				Log.d(tag, "单包数据交互:接收完毕!");
    				hexStr += HexBytesUtils.bytesToHexString(temp);
    				dataAll.append(hexStr);	
    				break;
    				}
    			else if (this.response[9] == 0x01 || this.response[9] == 0x03)		//多包数据交互,首包或者中间包
    			{	
    				Log.d(tag, "多包数据交互:首包/中间包接收完毕!");
    				// 把拆包后的字节数组转成字符串(不把返回数据解析真正的数据字节)
    				hexStr += HexBytesUtils.bytesToHexString(temp);
    				// Clearing in next makes the following round send DEFAULT_HEADER instead of
    				// repeating the command.
    				dataAll.append(hexStr);			//多包数据，需要累加
    				in = null;	
    			}
    			else if (this.response[9] == 0x02) //多包数据交互,最后一包
    			{	
    				Log.d(tag, "多包数据交互:最后一包接收完毕!");
    				// 把拆包后的字节数组转成字符串(不把返回数据解析真正的数据字节)
    				hexStr += HexBytesUtils.bytesToHexString(temp);
    				dataAll.append(hexStr);	
    				break;
    			}
    			else if (this.response[9] == 0x10){//请求获取卡片回应的剩余数据
    				Log.d(tag, "请求获取终端剩余数据");
    				return -6;
    				}
    			else
    			{
    				Log.d(tag, "CCID头分包参数不对");
    				return -7;
    			}
                
            }
            
    		// Returns all packets together (for example, 200 then 50 bytes gives 250) in out.
    		byte[] all = HexBytesUtils.hexStringToBytes(dataAll.toString());
    		// The packets are collected as hex text and turned back into bytes; out must fit the
    		// total, or arraycopy throws and -1 is returned.
    		System.arraycopy(all, 0, out, 0, all.length);
    		return all.length;
    	}catch (Exception e)
    	{ 
    		e.printStackTrace();
    		Log.d(tag, "error occurred.");
    		// -1 covers any exception thrown during the exchange.
    		return -1;
    	}
    }

	public void setAllowDebugInfo(boolean b) {
		// Stored in TimeoutConfig's auto-discover flag, which showDebugInfo reads.
		TimeoutConfig.setAutoDiscover(b);
	}
	
	/**
	 * 日志打印
	 * @param info
	 */
	public void showDebugInfo(String info) {
		// Logs only when that flag is set and info is not blank.
		if (TimeoutConfig.isAutoDiscover() && info!=null && info.trim().length()!=0) {
			Log.e(tag, info);
		}
	}

	public String getVersion() {
		return "V1.00.00.R3948";
	}

	@Override
	public Boolean init(Context context, Object... param) {
		// Stores the context later passed to connectGatt; param is ignored.
		this.context = context;
		return this.reset();
	}

	public synchronized BluetoothDevice[] scan(long timeout) {
		
		if(timeout <= 0){
			// A timeout of zero or less only logs and returns null.
			Log.d(tag, "扫描超时时间设置有误");
		}else{
			try{
				// 清空之前的扫描结果
				BleScanner.clearScanResults();
		        ScanResultList.devices.clear();
				Log.d(tag, "scan started.");
				
				// Blocks the caller for the whole timeout in 200 ms sleeps, so the scan can run up
				// to about 200 ms past it.
				long startTime = SystemClock.elapsedRealtime();
				bluetoothAdapter.startLeScan(scanCallback);
				while(SystemClock.elapsedRealtime() - startTime < timeout){
					try{
						Thread.sleep(200);
					}catch(InterruptedException e)
				      {
				          e.printStackTrace();
				      }
				}
				bluetoothAdapter.stopLeScan(scanCallback);
				Log.d(tag, "scan finished.");
				// Devices come from the static ScanResultList.devices; an empty list returns null,
				// not an empty array.
				ArrayList<BleDeviceInfo> results = ScanResultList.devices;
				if(results != null)
				{
					ArrayList<BleDeviceInfo> list = results;
					if(list.size() == 0)
						return null;
					else
					{
						BluetoothDevice[] devices = new BluetoothDevice[list.size()];
						for(int j = 0; j < list.size(); j++)
							devices[j] = list.get(j).getDevice();
						
						return devices;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public boolean connect(Object object) {
		if (!(object instanceof String))
		{
			this.showDebugInfo("连接失败:连接是传入的mac不是String类型");
			return false;
		}
		// Uses the current TimeoutConfig connect timeout, and connectWithTimeout rejects zero or
		// less.
		return connectWithTimeout((String) object, this.getTimeout());
	}

	public boolean isConnected() {
        // Both flags are needed, so a link whose services are still being found counts as not
        // connected.
        return connected && servicesDiscovered;
	}

	@Override
	public int transCommand(byte[] in, int len, byte[] out, long readTimeout) {
        return exchangeData(in, len, out, readTimeout, false);
	}

	@Override
	public boolean disConnect() {
		// Leaves gatt open so a later connect can reuse it.
		return this.disconnectGatt();
	}

	@Override
	public boolean cancel() {
    	// Holds the lock while it sets the read timeout to 0, spins for one second, then exchanges
    	// a header-only message with 3000 ms, which sets the read timeout again.
    	try{
    		synchronized (this){
    		
    			//等待之前指令执行完成,才重置超时为0, 其他函数的超时是在函数中控制的
    	    	TimeoutConfig.setReadTimeout(0);
    	    	
    	    	
    			long startClock = 0;
    			int cancel_len = 0;
    			String hexStr;
    			startClock = SystemClock.elapsedRealtime();
    			while(true){
    				if(SystemClock.elapsedRealtime() - startClock > 1000){
    	        		break;}
    			}
    				
    			
    			byte[] cancelResult = new byte[300];  
    			cancel_len = exchangeData(null, 0, cancelResult, 3000, true);
    	    	//获得返回的结果
    	    	if (cancel_len > 0) {
    	    		
    	    		hexStr = HexBytesUtils.bytesToHexString(cancelResult, cancel_len);
        			Log.d(tag, "cancel return"+ hexStr);
	    			}
    	    	
    	    	
                // True only for a 10-byte reply whose first byte renders as "81".
                if (cancel_len == 10 && (HexBytesUtils.bytesToHexString(cancelResult, 1).equals("81"))) {
    	    		return true;
    	    	} else {
    	    		return false;
    	    	}
    		
    		}
    	}catch(Exception e){
    			e.printStackTrace();
    			return false;
    		}
    	}
    	

	

	@Override
	public Object callMethod(Object[] arrayOfObject) {
		// Needs exactly four elements, cast in order to String, Object, Object[] and Class[] for
		// ReflectionHelper.invokeMethod; a wrong count gives null, and a failed cast or call is
		// caught and also gives null.
		if (arrayOfObject == null || arrayOfObject.length != 4) return null;
		
		try {
			return ReflectionHelper.invokeMethod((String)arrayOfObject[0], arrayOfObject[1], (Object[])arrayOfObject[2], (Class[])arrayOfObject[3]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}

}
