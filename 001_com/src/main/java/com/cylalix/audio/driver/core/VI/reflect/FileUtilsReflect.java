/*
 * Calls static methods of a helper class from another installed package by reflection. install
 * loads the class through PackageClassLoader, and register accepts one directly. Both set
 * utilsClass and mark the state installed. After that, createInstance, saveData, appendData and
 * setIp each look up a method by name and invoke it. Apart from fetchInstance, every method does
 * nothing or returns null while utilsClass is null, and prints any reflective failure rather than
 * passing it on.
 */
package com.cylalix.audio.driver.core.VI.reflect;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.VI.util.ByteUtils;
import com.cylalix.audio.driver.core.VI.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileUtilsReflect {
	
	public static final int STATE_NONE = -1;
	public static final int STATE_INSTALLED = 1;
	
	public static PackageClassLoader loader;
	public static Class utilsClass;
	public static int state = STATE_NONE;
	
	public static void install(PackageManager manager) {
		
		// state becomes installed only if both the package lookup and the class load succeed. On
		// failure the errors are printed and any earlier utilsClass is left in place.
		loader = new PackageClassLoader(manager);

		try {
			utilsClass = loader.loadClassFromPackage(
					"com.cylalix.dovila.filetool", 
					"com.cylalix.dovila.filetool.FileUtils");
			state = STATE_INSTALLED;
			Logger.debug("FileUtilsReflect", "fileUtils installed");
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static void register(Class clazz) {
		Logger.debug("FileUtilsReflect", "fileUtils registered!");
		utilsClass = clazz;
		state = STATE_INSTALLED;
	}
	
	public static synchronized Object fetchInstance()
		throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// Unlike the other helpers, this has no null check, so calling it before install or
		// register throws NullPointerException. Passing utilsClass as the receiver works because
		// invoke ignores the receiver for a static method.
		Method m = utilsClass.getDeclaredMethod("getInstance");
		return m.invoke(utilsClass);
	}
	
	public static synchronized Object createInstance(int inputWavelength, int minBufSize) {
		if(utilsClass == null)
			return null;
		try {
			Method m = utilsClass.getDeclaredMethod(
					"createInstance", int.class, int.class);
			return m.invoke(utilsClass, inputWavelength, minBufSize);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void saveData(int mode, String name) {
		if(utilsClass == null)
			return;
		try {
			Method m = utilsClass.getDeclaredMethod(
					"saveDate", int.class, String.class);
			m.invoke(utilsClass, mode, name);
		}
		catch (Exception ie) {
			ie.printStackTrace();
		}
	}
	
	public static void appendData(short[] samples) {
		if(utilsClass == null)
			return;
		try {
			// Smoothing works in place, so the caller's array is changed before it is handed to
			// the loaded class.
			ByteUtils.smooth(samples, 0, samples.length);
			Object u = fetchInstance();
			Method m = utilsClass.getDeclaredMethod(
					"appendDate", short[].class);
			m.invoke(u, samples);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setIp(String newIp) {
		if(utilsClass == null) {
			Logger.error("FileUtilsReflect", "fileUtilsClass is null!");
			return;
		}
		try {
			Method m = utilsClass.getDeclaredMethod(
					"setIp", String.class);
			m.invoke(utilsClass, newIp);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
