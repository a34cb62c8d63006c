/*
 * Persists objects with Java serialization, one file per name, inside the app's private
 * "AUDIO_SDK_CONFIGS" directory. Each method rebuilds the file path from getDirPath and the given
 * file name. readConfig returns null on any failure, and clearCache removes a stored file.
 */
package com.cylalix.audio.manage.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ConfigUtils {
	
	public static final String RECORDER = "AUDIO_SDK_CONFIGS";
	
	public static boolean isCheckedDir(Context context){
		// Context.getDir creates the directory when it is missing, so this normally returns true.
		File recordDir = context.getDir(RECORDER, Context.MODE_PRIVATE);
		if(recordDir != null && recordDir.exists() && recordDir.isDirectory()){
			return true;
		}
		return false;
	}
	
	public static String getDirPath(Context context){
		File recordDir = context.getDir(RECORDER, Context.MODE_PRIVATE);
		if(recordDir != null && recordDir.exists() && recordDir.isDirectory()){
			return recordDir.getPath();
		}
		return null;
	}
	
	/**
	 * The old file is deleted before writing. An object that is not Serializable makes writeObject
	 * throw NotSerializableException, an IOException, which is only printed. By then the previous
	 * cache is gone.
	 */
	public static void cacheConfig(Context context, Object object, String cacheFile) {
		if (object == null || cacheFile == null || cacheFile.equals("")) {
			return;
		}
		File toCache = new File(getDirPath(context) + "/" + cacheFile);
		if (toCache.exists()) {
			toCache.delete();
		}
		//创建文件
		ObjectOutputStream oos = null;
		try {
			toCache.createNewFile();
			FileOutputStream fos = new FileOutputStream(toCache);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * It returns null for an empty name, a missing file, an I/O error or a class that does not
	 * match, such as a changed serialVersionUID. Callers must cast the result.
	 */
	public static Object readConfig(Context context,String cacheFile) {
		if (cacheFile == null || cacheFile.equals("")) {
			return null;
		}
		File toCache = new File(getDirPath(context) + "/" + cacheFile);
		if(!toCache.exists()) {
			return null;
		}
		
		ObjectInputStream ois = null;
		try {
			FileInputStream fis = new FileInputStream(toCache);
			ois = new ObjectInputStream(fis);
			Object object = ois.readObject();
			if (object != null) {
				return object;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	public static void clearCache(Context context,String cacheFile) {
		if (cacheFile == null || cacheFile.equals("")) {
			return;
		}
		File toCache = new File(getDirPath(context) + "/" + cacheFile);
		if(!toCache.exists()) {
			return ;
		}
		toCache.delete();
	}
}
