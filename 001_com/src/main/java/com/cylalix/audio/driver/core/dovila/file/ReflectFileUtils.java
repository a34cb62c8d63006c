/*
 * Reaches a helper class, either loaded from an installed plugin package by install or handed in
 * by register, and calls its methods only through reflection. Both paths set fileUtilsClass and
 * mark state INSTALLED. Every wrapper except getInstance returns quietly while the class is null.
 * Methods are looked up by name on each call with getDeclaredMethod, which sees only methods
 * declared in that class, and exceptions are printed and swallowed.
 */
package com.cylalix.audio.driver.core.dovila.file;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.dovila.util.Log2;
import com.cylalix.audio.driver.core.dovila.util.PacketCodec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectFileUtils {
	public static final int NONE = -1;
	public static final int INSTALLED = 1;
	public static PluginClassLoader loader = null;
	public static Class fileUtilsClass = null;
	public static int state = NONE;
	
	/**
	 * On failure, fileUtilsClass and state keep their previous values, though loader is still
	 * replaced.
	 */
	public static void install(PackageManager pm){
		loader = new PluginClassLoader(pm);
		try {
			fileUtilsClass = loader.loadClass("com.cylalix.dovila.filetool", "com.cylalix.dovila.filetool.FileUtils");
			state = INSTALLED;
			Log2.log("FileUtilsReflect", "fileUtils installed");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static void register(Class cls){
		Log2.log("FileUtilsReflect", "fileUtils registered!");
		fileUtilsClass = cls;
		state = INSTALLED;
	}
	
	/**
	 * There is no null check, so calling this before install or register throws
	 * NullPointerException.
	 */
	public synchronized static Object getInstance() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException{
		Method m1 = fileUtilsClass.getDeclaredMethod("getInstance");
		Object obj1 = m1.invoke(fileUtilsClass);
		return obj1;
	}
	
	public synchronized static Object createInstance(int width, int height){
		if (fileUtilsClass == null) {
			return null;
		}
		Object objFile = null;
		try {
			Method m1 = fileUtilsClass.getDeclaredMethod("createInstance", new Class[]{int.class,int.class});
			objFile = m1.invoke(fileUtilsClass, new Object[]{width,height});
		} catch (Exception e) {
			e.printStackTrace();
			objFile = null;
		}
		return objFile;
	}
	
	public static void saveData(int offset, String file){
		if (fileUtilsClass == null) {
			return;
		}
		try {
			// The reflected name must match the helper exactly, here "saveDate". The class object
			// is passed as receiver, which invoke ignores for a static method.
			Method m = fileUtilsClass.getDeclaredMethod("saveDate", new Class[]{int.class,String.class});
			m.invoke(fileUtilsClass, new Object[]{offset, file});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static void appendData(short[] buffer){
		if (fileUtilsClass == null) {
			return;
		}
		try {
			// Smoothing changes the caller's array in place before it is passed on.
			PacketCodec.smooth(buffer, 0, buffer.length);
			
			Object fileObj = null;
			// Unlike saveData and setIp, this calls an instance obtained from the helper's
			// getInstance.
			fileObj = getInstance();
			Method m = fileUtilsClass.getDeclaredMethod("appendDate", new Class[]{short[].class});
			m.invoke(fileObj, new Object[]{buffer});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static void setIp(String ip){
		if (fileUtilsClass == null) {
			Log2.logError("FileUtilsReflect", "fileUtilsClass is null!");
			return;
		}
		try {
			Method m = fileUtilsClass.getDeclaredMethod("setIp", new Class[]{String.class});
			m.invoke(fileUtilsClass, new Object[]{ip});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
