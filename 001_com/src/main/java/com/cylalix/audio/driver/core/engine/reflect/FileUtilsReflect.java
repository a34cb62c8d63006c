/*
 * Holds a class, either loaded from another installed package or registered directly, and calls
 * its static and instance methods by reflection. install or register must run first; until then
 * utilsClass is null and the wrapper methods return without acting, or return null. Reflection
 * failures inside the wrappers are printed and swallowed, except in fetchInstance, which throws
 * them.
 */
package com.cylalix.audio.driver.core.engine.reflect;

import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.cylalix.audio.driver.core.engine.util.Codec;
import com.cylalix.audio.driver.core.engine.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileUtilsReflect {
	public static final int STATUS_UNSET = -1;
	public static final int STATUS_READY = 1;
	/**
	 * Set to STATUS_READY by install or register; nothing here sets it back.
	 */
	public static int status = STATUS_UNSET;
	public static PluginLoader loader = null;
	public static Class utilsClass = null;

	/**
	 * Only NameNotFoundException and ClassNotFoundException are caught, leaving status and
	 * utilsClass as they were, though loader is already replaced. Other throwables from
	 * PluginLoader pass out of this method.
	 */
	public static void install(PackageManager packageManager){
		loader = new PluginLoader(packageManager);
		try {
			utilsClass = loader.loadClass("com.cylalix.dovila.filetool", "com.cylalix.dovila.filetool.FileUtils");
			status = STATUS_READY;
			Logger.debug("FileUtilsReflect","fileUtils installed");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static void register(Class cz){
		Logger.debug("FileUtilsReflect","fileUtils registered!");
		utilsClass = cz;
		status = STATUS_READY;
	}
	
	/**
	 * Calls the class's static getInstance. Unlike the wrappers, it passes reflection errors to
	 * the caller and needs utilsClass to be set.
	 */
	public synchronized static Object fetchInstance()throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		
		Method getInstance = utilsClass.getDeclaredMethod("getInstance");
		
		Object instance = getInstance.invoke(utilsClass);
		
		return instance;
	}
	
	/**
	 * Returns null when no class is set or when the reflective call fails.
	 */
	public synchronized static Object createUtilsInstance(int minbufferSize,int testMode) {
		if (utilsClass == null)
			return null;
		else{
			Object obj = null;
			try {
				Method getInstance = utilsClass.getDeclaredMethod("createInstance",int.class,int.class);
				obj = getInstance.invoke(utilsClass,minbufferSize,testMode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return obj;
		}
	}
	
	public static void saveData(int action,String fileName){
		if (utilsClass == null)
			return;
		else{
			try {
				Method saveDate = utilsClass.getDeclaredMethod("saveDate",int.class,String.class);
				saveDate.invoke(utilsClass,action,fileName);	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void appendData(short[] data){
		if (utilsClass == null){
			return;
		} else{
			try {
				// Smoothing rewrites the caller's array in place before it is passed on; for
				// example, {4, 8, 2} becomes {6, 5, 2} when smoothing is enabled.
				Codec.smooth(data, 0, data.length);
				Object instance = fetchInstance();
				Method appendDate = utilsClass.getDeclaredMethod("appendDate",short[].class);
				appendDate.invoke(instance, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void setRemoteIp(String ip){
		if (utilsClass == null){
			Logger.error("FileUtilsReflect","fileUtilsClass is null!");
			return;
		} else{
			try {
				Method setIpMethod = utilsClass.getDeclaredMethod("setIp", String.class);
				setIpMethod.invoke(utilsClass, ip);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
