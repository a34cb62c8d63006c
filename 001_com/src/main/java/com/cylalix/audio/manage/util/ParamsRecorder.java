/*
 * Keeps the last-used phone model and manufacturer in a private SharedPreferences file and maps
 * baud-rate indexes to their rate strings.
 */
package com.cylalix.audio.manage.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * 利用SharedPreferences存储上一次使用的手机型号及厂商
 *
 */
public class ParamsRecorder {

	/**
	 * 存储文件名
	 */
	public static final String RECORDER = "record";
	

	/**
	 * Writes Build.MODEL and Build.MANUFACTURER under the keys "model" and "factory". commit
	 * writes at once, and its success result is ignored.
	 */
	public static void saveParamsRecord(Context context) {
		//获取SharedPreferences对象
		SharedPreferences share = context.getSharedPreferences(RECORDER, Context.MODE_PRIVATE);
		//存入数据
		SharedPreferences.Editor editor = share.edit();
		editor.putString("model", Build.MODEL);
		editor.putString("factory", Build.MANUFACTURER);
		editor.commit();
	}

	/**
	 * 获取SharedPreferences对象
	 * @param context
	 * @return
	 */
	public static SharedPreferences getParamRecoder(Context context){
		// Opens the same file name that saveParamsRecord writes, so callers can read back the
		// "model" and "factory" keys.
		SharedPreferences share = context.getSharedPreferences(RECORDER, Context.MODE_PRIVATE);
		return share;
	}
	

	/**
	 * 根据波特率的代码获取实际的波特率
	 * @param index
	 * @return
	 */
	public static String getBaudrateString(int index){
		String baudrateString=null;
		// Only indexes 0 to 3 are mapped; for example, 3 gives "14700", and any other index
		// returns null.
		switch(index){
		case 0:
			baudrateString="3675";
			break;
		case 1:
			baudrateString="4900";
			break;
		case 2:
			baudrateString="8820";
			break;
		case 3:
			baudrateString="14700";
			break;
		}
		return baudrateString;
	}

}
