/*
 * Stores objects with Java serialization in app-private files named by a caller key, inside the
 * directory Context.getDir provides for RECORDER. cacheConfig writes, readConfig reads back and
 * clearCache deletes, and all three build the same path from getDirPath. I/O failures are printed
 * rather than thrown.
 */
package com.cylalix.bluetooth.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 本类用来实现配置过程中对象的序列化和反序列化
 * 保存到本地
 * 清除已序列化的文件
 */
public class ConfigUtils {
	public static final String RECORDER = "BT_SDK_CONFIGS";
	/**
	 * XmlUtil uses this key for the per-model config list.
	 */
	public static final String MOBILECONFIGS = "mobileConfigs";
	/**
	 * 判断序列化文件夹是否存在
	 * @return
	 */
	public static boolean isCheckedDir(Context context) {
		// getDir creates the directory when it is missing, so this normally returns true; the
		// checks cover a path that exists but is not a directory.
		File file = context.getDir(RECORDER, Context.MODE_PRIVATE);
		if(file != null) {
			if(file.exists() && file.isDirectory()) {
				return true;
			}
		}
		return false;
		
	};
	
	/**
	 * 获取序列化文件夹路径
	 * @param context
	 * @return
	 */
	public static String getDirPath(Context context) {
		File file = context.getDir(RECORDER, Context.MODE_PRIVATE);
		if(file != null) {
			if(file.exists() && file.isDirectory()) {
				return file.getPath();
			}
		}
		return null;
	}

	
	/**
	 * 按照名称将对象序列化写入文件
	 * @param context
	 */
	public static void cacheConfig(Context context, Object o, String name) {
		if(o != null && name != null && !name.equals("")) {
			File file = new File(getDirPath(context)+"/"+name);
			// The old file is deleted and recreated, so a failed write leaves an empty or partial
			// file rather than the previous object.
			if(file.exists()) {
				file.delete();
			}
			ObjectOutputStream out = null;
			try {
				file.createNewFile();
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				out = new ObjectOutputStream(fileOutputStream);
				// The object must be Serializable; otherwise writeObject throws
				// NotSerializableException, an IOException, which is caught below.
				out.writeObject(o);
			} catch (IOException ex) {
				ex.printStackTrace();

			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * 按照名称读取对象序列化文件
	 * @param context
	 * @return
	 */
	public static Object readConfig(Context context, String name) {
		if(name != null && !name.equals("")) {
			File file = new File(getDirPath(context)+"/"+name);
			// A missing file, an empty name, or any read or class-loading failure all yield null,
			// so callers cannot tell a miss from a corrupt file.
			if(!file.exists()) {
				System.out.println("本地配置文件不存在");
				return null;
			}
			System.out.println("发现本地配置");
			ObjectInputStream in = null;
			try {
				FileInputStream fileIn = new FileInputStream(file);
				in = new ObjectInputStream(fileIn);
				Object o = in.readObject();
				if(o!=null) {
					return o;
				} else {
					return null;
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (ClassNotFoundException ex) {
				ex.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}
			return null;
		}
		return null;
	}
	
	/**
	 * 清除已经被存储的对象序列化文件
	 * @param context
	 * @param name
	 */
	public static void clearCache(Context context, String name) {
		if(name != null && !name.equals("")) {
			File file = new File(getDirPath(context)+"/"+name);
			if(!file.exists()) {
				return;
			}
			file.delete();
		}
	}
	
}
