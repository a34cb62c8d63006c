/*
 * Sets up and drives one Bluetooth link through BlueToothApi and reports its state through the
 * shared static flags in BlueToothConfig and BlueToothUtil. init is the first call to make. It
 * turns the adapter on, loads per-model configs through XmlUtil and merges them with the caller's
 * positional parameters into the global connection type. It also creates the handler and the
 * BlueToothUtil that the other methods rely on. connect, disConnect and transCommand then work on
 * the link by polling the flags, which the receiver side updates. MyBlueToothHandler turns link
 * events into progress dialogs and toasts. downloadNetParams can replace the loaded configs with
 * ones parsed from a downloaded XML fragment and cache them.
 */
package com.cylalix.bluetooth.manage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.cylalix.bluetooth.manage.abs.BlueToothConnHandler;
import com.cylalix.bluetooth.manage.inter.BlueToothManageInterface;
import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.bluetooth.manage.util.BtConfigBean;
import com.cylalix.bluetooth.manage.util.ReflectUtils;
import com.cylalix.bluetooth.manage.util.XmlUtil;
import com.cylalix.bluetooth.util.ConfigUtils;
import com.cylalix.bluetoothsdk.BlueToothApi;
import com.cylalix.bluetoothsdk.connect.ConnectConfigs;
import com.cylalix.bluetoothsdk.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BlueToothManage<T, V, D> implements BlueToothManageInterface<Boolean, Context, Object> {
	
	public static final String TAG = "BlueToothManage";
	public final String RECORDER = "BT_SDK_CONFIGS";
	/**
	 * Assigned in init; closeBlueTooth and openBlueTooth dereference it, so both need init to have
	 * run first.
	 */
	public BluetoothAdapter adapter = null;  

	//上下文
	public Context mContext = null;
	
	//配置项列表
	public List<BtConfigBean> configList = null;
	
	//蓝牙工具
	public static BlueToothUtil utils;
	
	//蓝牙处理handler
	public MyBlueToothHandler mHandler = null;
	
    //统计记录名前缀，后接{MAC}{CONNTYPE}
	public final String TRANSCOMMAND_STATISTICS = "TRANSCOMMAND_STATISTICS";
	
	//总次数
	public int transCount = 0;
	
	//成功次数
	public int successCount = 0;
	
	@Override
	public Boolean init(Context tContext, Object... oParams) {
		adapter = BluetoothAdapter.getDefaultAdapter();  
		this.mContext = tContext;
		// The type is reset to 0 so that initParams can tell whether a config entry set a value
		// before the caller's parameter is merged in.
		BlueToothConfig.setBtConnType(0);
		
		//打开蓝牙
        boolean btOpenState = openBlueTooth();
        // init returns false only when the adapter is still off after openBlueTooth's 8 second
        // wait.
        if(!btOpenState){			
        	return false;
        }
        
        //加载本地配置
		configList = XmlUtil.getCurrentModelList(mContext);
        if (configList != null) {
			Log.d(TAG, "匹配本机的总共有" + configList.size() + "个配置");
			for(int i = 0; i < configList.size(); i++){
				Log.d(TAG, "配置" + i + ":"  + configList.get(i));
			}
		}
       
        // Parameters are applied after the config list is loaded, so the caller's non-zero nibbles
        // override the matched config; the boolean this returns is not used.
        initParams(oParams);
        
        //输出最终连接方式
        Log.d(TAG, "当前配置连接方式:" + BlueToothConfig.getBtConnType());
        
        //是否需要初始化扫描
        if (BlueToothConfig.isInitWithBTScan()) {
            // When an initial scan is requested, its start result becomes init's result.
            return startDiscovery();
        }
		return true;
	}
	
	/**
	 * Reads positional parameters: index 1 is the connection type, 2 the device type, 3 the dialog
	 * flag, 4 the toast flag and 5 the scan flag; index 0 is not read. Index 2 is handled first
	 * because the merge for index 1 needs the type that the config sets.
	 */
	private boolean initParams(Object... oParams) {
		try {
	        //第三个参数一般为PN号，这里将其转化为字符串
			if (oParams != null && oParams.length > 2 && oParams[2] != null) {
				//设置目标设备类型
			    BlueToothConfig.setTargetDeviceType(oParams[2].toString());
				
				//根据配置设置连接方式
			    if (configList != null && configList.size() > 0) {
			    	setConnFromConfig(oParams[2].toString());
				}
			}
	        
			//第二个参数一般为连接方式，这里将其转化为整数
			if (oParams != null && oParams.length > 1 && oParams[1] != null) {
				int btConn = BlueToothConfig.getBtConnType();
                if (btConn != 0) {
                	// The low nibble is the connection and the rest is the channel. Example: a
                	// config of "21" parses to 0x21, giving conn 1 and channel 2.
                	int conn = (btConn & 0x0F);
                	int channel = (btConn >> 4);
                	
                	Log.d(TAG, "当前currentConfig:" + btConn);
                	Log.d(TAG, "当前currentConn:" + conn + " currentChannel" + channel);
                	
                	int defConfig = Integer.parseInt(oParams[1].toString());
                	int defConn = (defConfig & 0x0F);
                	int defChannel = (defConfig >> 4);
                	
                	Log.d(TAG, "传入conn:" + defConn + " channel" + defChannel);
                	
                	// Each nibble of the caller's value replaces the config's value only when it
                	// is non-zero. Example: config 0x21 and caller 3 give defConn 3 and defChannel
                	// 0, so the result is (2<<4)+3 = 0x23.
                	conn = (defConn == 0 ? conn : defConn);
                	channel = (defChannel == 0 ? channel : defChannel);
                	
                	defConfig = ((channel << 4) + conn);
                	
                	BlueToothConfig.setBtConnType(defConfig);
                	Log.d(TAG, "最终连接方式:" + defConfig);
                }
                
                else {                
	                // When no config entry matched, the type is still 0 and the caller's value is
	                // used unchanged.
	                BlueToothConfig.setBtConnType((Integer
	                        .parseInt(oParams[1].toString())));
                }
			}

	        //第四个参数一般为showprogressbar，这里将其转化为整数
			if (oParams != null && oParams.length > 3 && oParams[3] != null) {
			    // A non-numeric value throws NumberFormatException; the catch below then skips
			    // every later parameter, but the handler setup still runs.
			    BlueToothConfig.setDialogVisibleConfig(Integer.parseInt(oParams[3].toString()));
			}
	        
	        //第五个参数一般为toast显示，这里将其转化为整数
			if (oParams != null && oParams.length > 4 && oParams[4] != null) {
                BlueToothConfig.setToastVisibleConfig(Integer.parseInt(oParams[4].toString()));
			}
	        
	        //第六个参数一般为蓝牙扫描，这里将其转化为boolean
			if (oParams != null && oParams.length > 5 && oParams[5] != null) {
                // Only a Boolean object is accepted; any other type is logged and the current scan
                // setting is kept.
                if (oParams[5] instanceof Boolean) {
                    BlueToothConfig.setInitWithBTScan((Boolean) oParams[5]);
                }
                else {
                    Log.w(TAG, "设置初始化扫描参数不正确，应该传入boolean类型数据");
                }
			}
			
		} catch (Exception e) {
            e.printStackTrace();
        }
        
      //初始化自定义handler
        mHandler = new MyBlueToothHandler();
        
        //初始化BluetoothUtils
        if (utils != null) {
            utils.unRegisteReceiver();
        }
        
        utils = new BlueToothUtil(this, mContext, mHandler); 
        
        //断开已有连接
        BlueToothApi.disconnectDevice();
        
        //取消扫描
        BlueToothConfig.cancelDiscovery();
        
        // Clears the static item list so that devices from an earlier scan are not shown again.
        BlueToothUtil.items.clear();
		return true;
	} 
	
	/**
	 * The first entry in list order that matches wins. A "*" entry placed before an exact
	 * device-type entry is taken instead of it, because the loop breaks at whichever comes first.
	 * connType is read as hex, so "11" becomes 17. A non-numeric connType, or a null device type
	 * on a non-matching entry, throws inside the try, and the type stays unchanged.
	 */
	private void setConnFromConfig(String targetDeviceType){
		try {
			for (int i = 0; i < configList.size(); i++) {
												
				if (targetDeviceType != null && targetDeviceType.equals(configList.get(i).getDeviceType())) {					
					BlueToothConfig
							.setBtConnType(Integer.parseInt(
									configList.get(i).getConnType(), 16));				
					Log.d(TAG, "设置PN号:" + targetDeviceType + "连接方式为"
							+ BlueToothConfig.getBtConnType());
					break;
				} else if (configList.get(i).getDeviceType().equals("*")) {
					BlueToothConfig
							.setBtConnType(Integer.parseInt(
									configList.get(i).getConnType(), 16));
					Log.d(TAG, "设置通用连接方式为"
							+ BlueToothConfig.getBtConnType());
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Rereads the configs from XmlUtil instead of using configList and compares device types
	 * ignoring case. It returns false for an empty list, and at once when it reaches a null entry
	 * before any match.
	 */
	public boolean checkBTParamsExistingState(String oDeviceType) {
		try {
			if (mContext == null) {
				Log.d(TAG, "音频未初始化");
				return false;
			}			
			List<BtConfigBean> currentList = XmlUtil.getCurrentModelList(mContext);
			if (currentList != null) {					
				if(currentList.size() == 0)
				{
					return false;
				}
				for(int i = 0; i < currentList.size(); i++)
				{
					BtConfigBean bean = currentList.get(i);
					if(bean == null){
						Log.d(TAG, "当前配置项为空");
						return false;
					}
					String PN = bean.getDeviceType();
					if (PN != null && PN.equalsIgnoreCase(oDeviceType)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();					
		}
		return false;
	}

	public boolean downloadNetParams(String oNetParams) {
		try {
			if (mContext == null) {
				Log.d(TAG, "蓝牙SDK未初始化");
				return false;
			}			
			if (configList == null || configList.size() == 0) {
				Log.d(TAG, "当前无配置信息,准备保存网络下载的参数");	
			}
			else {
				Log.d(TAG, "当前已有配置信息,准备更新成网络下载的参数");
			}

			if (oNetParams != null && oNetParams.trim().length() != 0) {
				// The fragment is wrapped in a single root so that several sibling mobile elements
				// parse as one document.
				oNetParams = "<allConfigs>" + oNetParams + "</allConfigs>";
			} else {
				Log.d(TAG, "网络下载的参数为空，更新配置失败");
				return false;
			}
			
			ByteArrayInputStream bais = null;
			Log.d(TAG, "准备获取所有参数数据");
			// getBytes() uses the platform default charset.
			bais = new ByteArrayInputStream(oNetParams.getBytes());
			
			List<BtConfigBean> list = getAllConfigs(bais);
			
			if (list != null) {
				Log.d(TAG, "总共有" + list.size() + "个配置");
				for(int i = 0; i < list.size(); i++){
					Log.d(TAG, "配置" + i + ":"  + list.get(i));
				}
				// The old list is replaced whole, not merged. When parsing fails the list is null,
				// the old configList is kept, and that old list is what gets cached.
				configList = list;
			}
			boolean isCached = ConfigUtils.isCheckedDir(mContext);
			// When the directory check fails the method returns false, but configList has already
			// been replaced in memory.
			if(isCached){
				//保存配置文件
				ConfigUtils.cacheConfig(mContext, configList, "mobileConfigs");	
			}
			else{
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Only direct children of the root named mobile become beans. Each bean takes its model
	 * attribute and its deviceType, factory and connType child elements; any other child is
	 * ignored and a missing child leaves its field unset. Returns null on a parse or IO failure,
	 * and an empty list when there are no mobile elements.
	 */
	private List<BtConfigBean> getAllConfigs(InputStream inputStream) {
        List<BtConfigBean> list = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = null;
        DocumentBuilder builder = null;

        try {
            builder = factory.newDocumentBuilder();
            doc = builder.parse(inputStream);

            // 获取到根元素，也就是allConfigs
            Element root = doc.getDocumentElement();
            NodeList nl = root.getChildNodes();
            list = new ArrayList<BtConfigBean>();

            for (int i = 0; i < nl.getLength(); i++) {
                Node mb = nl.item(i);
                if (mb.getNodeName() != null && mb.getNodeName().equals("mobile")) {
                    NodeList childList = mb.getChildNodes();
                    BtConfigBean bean = new BtConfigBean();
                    Node first = null;
                    if ((first = mb.getAttributes().getNamedItem("model")) != null) {
                        bean.setModel(first.getNodeValue());
                    }

                    for (int j = 0; j < childList.getLength(); j++) {
                        Node node = childList.item(j);
                        String name = node.getNodeName();
                        // Skips the whitespace text nodes that sit between child elements.
                        if (name.equals("#text")) {
                            continue;
                        }

                        if (name.equals("deviceType")) {
                            bean.setDeviceType(getChildValue(node));
                        }
                        else if (name.equals("factory")) {
                            bean.setFactory(getChildValue(node));
                        }
                        else if (name.equals("connType")) {
                            bean.setConnType(getChildValue(node));
                        }
                    }
                    
                    list.add(bean);
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }
	
    /**
     * return the value of child element.
     */
    private String getChildValue(Node node) {
        // Returns the first text child's value with all space characters removed, so " 2 1 "
        // becomes "21". Tabs and newlines are kept. Returns null for an element with no text
        // child, such as an empty connType.
        Node firstChild = null;
        NodeList childList = node.getChildNodes();
        if (childList != null) {
            for (int i = 0; i < childList.getLength(); i++) {
                firstChild = childList.item(i);
                if(!"#text".equals(firstChild.getNodeName()))
                {
                	continue;
                }
                String content = firstChild.getNodeValue().replace(" ", "");
                return content;
            }
        }
        return null;
    }

    /**
     * 设置是否禁止多种连接方式
     */
	public void forbidMultiConnectTypes(boolean forbidMuti){
		// Only passes the flag on; its effect lives in ConnectConfigs.
		ConnectConfigs.setFORBID_MUTI_CONNTYPES(forbidMuti);
	}

	
	@Override
	public boolean connect(Object oBlueToothDevice) {
		boolean result = cDevice(oBlueToothDevice);
		if (result) {
			transCount = 0;
		}
		return result;

	}
	
	/**
	 * The argument must be a BluetoothDevice, or the cast throws. The address is stored because
	 * the statistics key in transCommand needs it. Message 2 is sent once connectDevice accepts
	 * the request, and message 3 on refusal or timeout.
	 */
	private boolean cDevice(Object oBlueToothDevice) {
		final int MAX_WAIT_CONN_TIME = 8000;//创建蓝牙连接最大时长	
		Log.d(TAG, "当前配置连接方式:" + BlueToothConfig.getBtConnType());
		BluetoothDevice targetDevice = (BluetoothDevice) oBlueToothDevice;
		BlueToothConfig.currentBtAddress = targetDevice.getAddress();
		System.out.println("targetDevice:btName = " + targetDevice.getName() + "  btAddress = " + targetDevice.getAddress());
		boolean result = BlueToothApi.connectDevice(targetDevice, BlueToothConfig.getBtConnType());

		if (result) {
            //发送显示消息
            mHandler.obtainMessage(2).sendToTarget();		

			//等待连接建立
            long startWaitTime = SystemClock.elapsedRealtime();
            long consumeTime = 0;

	        // Blocks the calling thread and spins until the receiver sets ACL_BT_CONN_STATE,
	        // giving up after 8000 ms. The elapsed-time check runs before the flag check, so an
	        // already-set flag still passes through one loop.
	        do {
	            consumeTime = SystemClock.elapsedRealtime() - startWaitTime;
	            if (consumeTime > MAX_WAIT_CONN_TIME) {
	                result = false;
	                mHandler.obtainMessage(3).sendToTarget();
	                break;
	            }
	        } while (!BlueToothUtil.ACL_BT_CONN_STATE);
		}
		else {
            mHandler.obtainMessage(3).sendToTarget();		
		}
		
		// isConnected reports this value, and disConnect only acts when it is true.
		BlueToothConfig.BT_CONN_STATE = result;

		// Discovery is cancelled after every attempt, whether it succeeded or failed.
		BlueToothConfig.cancelDiscovery();
		return result;
	}

	@Override
	public boolean disConnect() {
	    boolean result = true;
	    // When no link is recorded the method returns true and does nothing.
	    if (BlueToothConfig.BT_CONN_STATE) {
    		long start_time = SystemClock.elapsedRealtime();
    		long consume_time = 0;
    		try {
                utils.closeBluetoothConnection();

    			// Waits up to 30 s for the receiver to clear the link flag. On timeout it returns
    			// false and leaves BT_CONN_STATE true.
    			do {
    				consume_time = SystemClock.elapsedRealtime() - start_time;
    				if (consume_time > 30000) {
    					result = false;
    					break;
    				}
    			} while (BlueToothUtil.ACL_BT_CONN_STATE);
    			BlueToothConfig.BT_CONN_STATE = result ? false : true;
    		} catch (Exception e) {
    			e.printStackTrace();
    			result = false;
    		}
    		finally
    		{
    			// The progress dialog is closed on every path, including when an exception was
    			// thrown.
    			utils.closeProgressDialog();
    		}
	    }
		return result;
	}
	
	@Override
	public boolean isConnected() {
		return BlueToothConfig.BT_CONN_STATE;
	}

	@Override
	public boolean cancel() {
		//取消传输指令的超时定时器
		BlueToothApi.cancel();
		// Always spins for a fixed 1000 ms on the calling thread before sending the empty command.
		long start_time = SystemClock.elapsedRealtime();
		long consume_time = 0;
		do
		{			
			consume_time = SystemClock.elapsedRealtime() - start_time;
			
			if (consume_time > 1000) {				
				break;
			}
		}while(true);
		
		byte[] acResponse = new byte[300];
		int length = BlueToothApi.transCommand(null, 0, acResponse, 3000, true);
		
		Log.d(TAG, "cancel return" + Utils.bytesToHexString(acResponse, length));
		
		// Succeeds only when exactly 10 bytes come back and the first byte reads as hex "81".
		if (length == 10 && Utils.bytesToHexString(acResponse, 1).equals("81")) {
			return true;
		}
		
		return false;
	}
	
	
    @Override
    public int transCommand(byte[] send, int sendLen, byte[] recev, long timeout) {
    	
        int transResume = 0;

    	transResume = BlueToothApi.transCommand(send, sendLen, recev, timeout, false);
    	
    	// A count of 0 means a new connection or instance, so the stored totals for this address
    	// and type are loaded. If the stored total is also 0, this reload happens again on the
    	// next call.
    	if (transCount == 0) {
        	try {
    			String currentAdress = BlueToothConfig.currentBtAddress;
    			int connType = BlueToothConfig.getBtConnType();
    			SharedPreferences sharedPreferences = mContext.getSharedPreferences(TRANSCOMMAND_STATISTICS+currentAdress+connType, 
    	    				Context.MODE_PRIVATE);
    	    	transCount = sharedPreferences.getInt("total", 0);
                successCount = sharedPreferences.getInt("success", 0);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
    	
    	// Any positive length counts as a success. Successes are counted only while the total
    	// before this call is under 200, so the 200th call still counts.
    	if (transResume > 0 && transCount < 200) {
			successCount++;
		}
		transCount++;

        //前200次中每5次保存一次统计
        if (transCount <= 200 && (transCount % 5 == 0)) {
			try {
				String currentAdress = BlueToothConfig.currentBtAddress;
				int connType = BlueToothConfig.getBtConnType();
				SharedPreferences sharedPreferences = mContext.getSharedPreferences(TRANSCOMMAND_STATISTICS+currentAdress+connType,  Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("total", transCount);
				editor.putInt("success", successCount);
				editor.commit();
				Log.d("BlueToothManage", "log comm:" + TRANSCOMMAND_STATISTICS+currentAdress+connType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        //返回传输指令的结果
        return transResume;
    }
	
	public boolean closeBlueTooth() {
        BlueToothUtil.cancelDiscovery();
		// Returns what adapter.disable returns; the handler also calls this on a close event.
		return adapter.disable();
	}

    public boolean startDiscovery() {
        return BlueToothConfig.startDiscovery();
    }

    public boolean cancelDiscovery() {
        return BlueToothConfig.cancelDiscovery();
    }

	/**
	 * Expects exactly four elements: a method name String, the target, an Object[] of arguments
	 * and a Class[] of parameter types. A wrong count, a bad cast or a failed invocation all
	 * return null, the same as a method that returns null.
	 */
	@Override
	public Object callMethod(Object[] oParams) 
	{
		if(oParams==null || oParams.length != 4)
		{
			return null;
		}
		try {
			return ReflectUtils.callMethod((String)oParams[0],oParams[1],(Object[])oParams[2],(Class[]) oParams[3]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;		
	}	
	
	@Override
	public boolean powerOff() {
		try {
			byte[] resData = new byte[300];
			// Command 0; success is judged only by the first response byte being 0x81, and the
			// call's return value is not used.
			BlueToothApi.transCommand(0,resData);
			if (resData[0] == (byte) 0x81) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;	
	}

	@Override
	public byte[] powerOn() {
		byte[] resData = new byte[300];
		int resultlen = 0;
		
		try 
		{			
			// Command 1. A zero length gives an empty array. A negative length makes the array
			// allocation throw, and the catch returns null.
			resultlen = BlueToothApi.transCommand(1, resData);
			byte[] result = new byte[resultlen];
			System.arraycopy(resData, 0, result, 0, resultlen);
			return result;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean setDeviceParam() {
		try {
			byte[] resData = new byte[300];
			// Command 2; returns true whenever no exception is thrown, whatever the response
			// holds.
			BlueToothApi.transCommand(2, resData);					
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
    /**
     * An inner class, so it uses the outer mContext and the static utils. Dialogs and toasts are
     * shown only when the flags set from parameters 3 and 4 allow them.
     */
    public class MyBlueToothHandler extends BlueToothConnHandler
    {
        @Override
        public void onBlueToothDevice_Found(BluetoothDevice targetDevice)
        {
        	// Each found device is added to the shared map, and the whole map is listed again.
        	BlueToothConfig.addDevice(targetDevice);
        	utils.listDevice(mContext, BlueToothConfig.getDeviceMap(), this);
        }        	
        
        
        @Override
        public void onBlueToothDevice_ConnectSuccess()
        {        	
        	if (BlueToothConfig.isDialogVisible()) {
                utils.closeProgressDialog();
        	}
           	if (BlueToothConfig.isToastVisible()) {
                Toast.makeText(mContext, "蓝牙连接成功", Toast.LENGTH_SHORT).show();
            }
        }
             
     

		@Override
		public void onBlueToothDevice_ConnectFail()
        {
        	if (BlueToothConfig.isDialogVisible()) {
                utils.closeProgressDialog();
        	}
           	if (BlueToothConfig.isToastVisible()) {
                Toast.makeText(mContext, "蓝牙连接失败", Toast.LENGTH_SHORT).show();
            }
        } 
		
		
		@Override
		public void onBlueToothDevice_CloseBluetooth() {
			closeBlueTooth();
		}
		
		
		@Override
		public void onBlueToothDevice_Disconnect() {
			// Clears the recorded state as soon as the event arrives, so isConnected turns false
			// even while disConnect is still waiting.
			BlueToothConfig.BT_CONN_STATE = false;
        	if (BlueToothConfig.isDialogVisible()) {
                utils.closeProgressDialog();
        	}
           	if (BlueToothConfig.isToastVisible()) {
                Toast.makeText(mContext, "蓝牙连接断开", Toast.LENGTH_SHORT).show();
            }
		}
        
		@Override
		public void onBlueToothDevice_Connecting() {
			if (BlueToothConfig.isDialogVisible()) {
                utils.showProgressDialog("正在连接设备 ...");
        	}
		}
        
		@Override
		public void onBlueToothDevice_Disconnecting() {
			if (BlueToothConfig.isDialogVisible()) {
                utils.showProgressDialog("正在断开设备 ...");
        	}
		}
    }

	private boolean openBlueTooth() 
	{
        // An adapter that is already on returns true without waiting. Otherwise enable's return
        // value is ignored and isEnabled is polled for up to 8000 ms.
        if (!adapter.isEnabled()) {
            Log.d(TAG, "蓝牙未开启");
            adapter.enable();
            long start_time = SystemClock.elapsedRealtime();
            long consume_time = 0;
            boolean result = true;
            do
            {
            	consume_time = SystemClock.elapsedRealtime() - start_time;
            	if (consume_time > 8000) {
            		result = false;
            		break;
				}
            }while(!adapter.isEnabled());
            
            if (!result) {            	
            	Log.d(TAG, "蓝牙开启失败");
            	return result;
			}
        }
		return true;
	}
}
