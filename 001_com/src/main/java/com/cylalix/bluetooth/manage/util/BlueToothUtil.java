/*
 * Drives device choice and connection. The constructor registers a BlueToothReceiver bound to the
 * given handler and builds a single-choice dialog backed by the static items list.
 * notifyDataChange merges the discovered-device map into that list, and listDevice also shows the
 * dialog when dialogs are enabled. Tapping a row stores the device; the positive button clears the
 * list and rescans. The negative button calls btManager.connect on a worker thread; a second
 * thread then waits up to 8 seconds for the receiver to set ACL_BT_CONN_STATE and posts message 2
 * or 3. The list, adapter and dialogs are static, so a new instance replaces those built by an
 * earlier one.
 */
package com.cylalix.bluetooth.manage.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.ArrayAdapter;

import com.cylalix.bluetooth.manage.BlueToothManage;
import com.cylalix.bluetooth.manage.inter.IBlueToothMsg;
import com.cylalix.bluetoothsdk.BlueToothApi;

import java.util.ArrayList;
import java.util.Map;

public class BlueToothUtil implements IBlueToothMsg {

	/**
	 * This is volatile because the receiver writes it on the main thread while the connect wait
	 * thread reads it in a loop. Each constructor call resets it to false.
	 */
	public static volatile boolean ACL_BT_CONN_STATE = false;
	public Handler handler;
	
	/**
	 * This is the device picked in the dialog. It stays null until a row is tapped and is set back
	 * to null by the rescan button.
	 */
	public BluetoothDevice reader;
	public BlueToothManage<Boolean,Context,Object> btManager = null;
	public BroadcastReceiver receiver;
	public Context context;
	
	public static ArrayAdapter<BluetoothStruct> adapter;
	/**
	 * The adapter wraps this same list, so changes appear in the dialog only after
	 * notifyDataSetChanged.
	 */
	public static ArrayList<BluetoothStruct> items;
	public static Dialog mDialog;
	public static ProgressDialog mProgressDialog;
	
	public BlueToothUtil(BlueToothManage btManager, Context context, Handler handler) {
		this.context = context;
		this.btManager = btManager;
		this.handler = handler;
		receiver = new BlueToothReceiver(handler);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// This stays registered until unRegisteReceiver is called. Each instance registers its own
		// receiver.
		context.registerReceiver(receiver, intentFilter);
		// The static list is replaced before createDialog runs, so the new adapter and dialog are
		// bound to it.
		items = new ArrayList<BluetoothStruct>();
		ACL_BT_CONN_STATE = false;
		createDialog(context);

	}	
	private void createDialog(final Context context){
	     adapter = new ArrayAdapter<BluetoothStruct>(context, android.R.layout.select_dialog_singlechoice, items);
		  mDialog = new AlertDialog.Builder(context)
		         .setTitle("请选择蓝牙设备")
		         .setSingleChoiceItems(adapter,-1,new DialogInterface.OnClickListener(){
		             public void onClick(DialogInterface dialog,int which){
		            	 cancelDiscovery();
		            	 System.out.println("whichButton:"+which);
		            	 System.out.println("keys[whichButton]:"+items.get(which).getName());
	            		 reader = items.get(which).getDevice();
	            		 System.out.println("reader" + reader);
		             }
		         })
		         .setPositiveButton("重新扫描", new DialogInterface.OnClickListener(){
		             public void onClick(DialogInterface dialog,int which){
		            	 reader = null;
		            	 BlueToothApi.disconnectDevice();
		            	 cancelDiscovery();
		            	 dismissDialog(mDialog,false);
		            	 items.clear();
		            	 adapter.notifyDataSetChanged();
		            	 // Clearing the list pairs with startDiscovery emptying the device map, so
		            	 // the next listing holds only newly found devices.
		            	 startDiscovery();
		             }
		         })
		         .setNegativeButton("确定连接", new DialogInterface.OnClickListener(){
		             public void onClick(DialogInterface dialog,int which){
		            	 cancelDiscovery();		            					 			       			
						 // The connection runs on a worker thread so the click returns at once.
						 // Results come back through the handler.
						 new Thread() {
						   	public void run() {
								if (reader != null) //reader不为空
								{
									// 连接中
						   			if (BlueToothConfig.isDialogVisible())
					            		handler.obtainMessage(6).sendToTarget();
									if (btManager.connect(reader)) {
										// 等待ACL连接广播, 超时8秒
										new Thread() {
											public void run(){
												long startTime=SystemClock.elapsedRealtime();
												// This loops without sleeping and measures the wait
												// with elapsedRealtime, which keeps counting through
												// deep sleep.
												while (true) {
													long seconds_stratDetect  = SystemClock.elapsedRealtime()-startTime;
													// Example: if the receiver sets the flag 3 s after
													// the start, the loop posts 2. If no flag arrives,
													// the first pass after 8000 ms posts 3 and the
													// thread ends.
													if(seconds_stratDetect>8000){
														// 连接失败
														handler.obtainMessage(3, "蓝牙连接失败").sendToTarget();
														return;
													}
													if (ACL_BT_CONN_STATE)
													{
														dismissDialog(mDialog,true);
														// 连接成功
														handler.obtainMessage(2, "蓝牙连接成功").sendToTarget();
														break;
													}
												}
												
											}	
										}.start();											
									} else {
										// 连接失败
										handler.obtainMessage(3, "蓝牙设备连接失败").sendToTarget();
									}
								}
								else
								{
									// With no device chosen, the connect button only closes the
									// dialog.
									dismissDialog(mDialog,false);	
								}
							}
						 }.start();
		             }
		         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
		            	 cancelDiscovery();
					}
				}).create();
	}
	
	/**
	 * Any exception from dismiss is swallowed.
	 */
	private void dismissDialog(Dialog dialog,boolean isForSuccess){
		try{
			dialog.dismiss();
		}catch(Exception e){		
		}
	}
	
	public static boolean cancelDiscovery() {
		return BlueToothConfig.cancelDiscovery();
	}
	
	public static boolean startDiscovery() {
		return BlueToothConfig.startDiscovery();
	}
	
	/**
	 * This is a linear search by MAC address and returns -1 when the address is absent.
	 */
	private int findBluetoothDevice(String mac,ArrayList<BluetoothStruct> items){
		for(int i=0;i<items.size();i++){
			if(items.get(i).getMac().equals(mac)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Unregistering a receiver twice throws IllegalArgumentException, which this swallows.
	 */
	public void unRegisteReceiver() {
		try {
			context.unregisterReceiver(receiver);
		} catch (Exception e) {

		}
	}

	/**
	 * The map is merged on every call. The dialog opens only when dialogs are enabled and it is
	 * not already showing, so repeated calls during a scan only refresh it.
	 */
	public void listDevice(Context context, Map<String, BluetoothDevice> deviceMap, final Handler handler) {
		if (BlueToothConfig.isDialogVisible())
		{
			notifyDataChange(deviceMap);
			if (!mDialog.isShowing())
				mDialog.show();
		}
		else
		{
			notifyDataChange(deviceMap);
		}
	}
	
	public void notifyDataChange(Map<String, BluetoothDevice> deviceMap) {
		Object[] readerMac = deviceMap.keySet().toArray(new String[0]);
		for(int i=0;i<readerMac.length;i++){
			// The labeled block lets break KeyRotate skip to the next key, so it acts like
			// continue.
			KeyRotate:{
				BluetoothDevice device = deviceMap.get(readerMac[i]);
				if(device==null)	
					break KeyRotate;
				String mac = device.getAddress();
				String name = device.getName();			
				BluetoothStruct bluetoothStruct = new BluetoothStruct(name,mac,device);
				// Devices with no name are left out of the list. A MAC address already listed
				// keeps its row and only gets the new device object.
				if(name != null && mac != null && device != null){
					int index=findBluetoothDevice(mac,items);
					if(index<0){
						items.add(bluetoothStruct);	
					}else{
						items.get(index).setDevice(device);
					}
				}
			}	
		}
		// The adapter is refreshed only when dialogs are enabled.
		if (BlueToothConfig.isDialogVisible())
		{
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Message 7 is posted only when dialogs are enabled. The state reset comes from the receiver's
	 * handling of the ACL disconnect broadcast.
	 */
	public void closeBluetoothConnection() {
			// 断开连接中
			if (BlueToothConfig.isDialogVisible())
				handler.obtainMessage(7).sendToTarget();
			BlueToothApi.disconnectDevice();	
	}
	
	/**
	 * Setting the field to null makes a second call do nothing.
	 */
	public void closeProgressDialog(){
		if(mProgressDialog!=null){
		  	mProgressDialog.dismiss();
		  	mProgressDialog=null;
		}
	}
	
	  /**
	   * Each call builds a new spinner that cannot be cancelled and overwrites mProgressDialog, so
	   * closeProgressDialog can close only the newest one.
	   */
	  public void showProgressDialog(String message) {
		  mProgressDialog = new ProgressDialog(context);
		  mProgressDialog.setTitle("提示");
		  mProgressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		  mProgressDialog.setCancelable(false);
		  mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		  mProgressDialog.setMessage(message);
		  mProgressDialog.show();
	 }
	  
	

}
