/*
 * Gives the rest of the code access to an external FileUtils class without a compile-time
 * dependency. install loads the class from the named installed package, register accepts a class
 * directly, and both store it in the static utilsClass. The other methods look up methods by name
 * on that class and call them, and they do nothing when no class is set. Reflection failures are
 * printed and swallowed, except in getInstance, which passes them on to its caller.
 */
package com.cylalix.audio.driver.core.IV.reflect;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.IV.util.Logger;
import com.cylalix.audio.driver.core.IV.util.PacketCodec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches the optional file tool through reflection, either loaded from its
 * installed package or registered directly.
 */
public class FileUtilsReflect {

	private final static String FILEUTILS_PACKAGENAME = "com.cylalix.dovila.filetool";
	private final static String FILEUTILS_CLASSNAME = "com.cylalix.dovila.filetool.FileUtils";
	public final static int STATE_UNSET = -1;
	public final static int STATE_READY = 1;

	public static Class utilsClass;
	public static PackageClassLoader loader;
	public static int state = STATE_UNSET;

	/**
	 * On a missing package or class the failure is printed, and utilsClass and state keep their
	 * earlier values.
	 */
	public static void install(PackageManager paManager) {
		loader = new PackageClassLoader(paManager);
		try {
			utilsClass = loader.loadClass(FILEUTILS_PACKAGENAME,
					FILEUTILS_CLASSNAME);
			state = STATE_READY;
			Logger.log("FileUtilsReflect", "fileUtils installed");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void register(Class clz) {
		Logger.log("FileUtilsReflect", "fileUtils registered!");
		utilsClass = clz;
		state = STATE_READY;
	}

	/**
	 * Calls the class's no-argument getInstance through reflection; appendData uses the result as
	 * the receiver of its call.
	 */
	synchronized public static Object getInstance()
			throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		Method method = utilsClass.getDeclaredMethod("getInstance");
		Object instance = method.invoke(utilsClass);

		return instance;
	}

	/**
	 * Returns null when no class is set or the reflective call fails.
	 */
	synchronized public static Object createInstance(int lockPort, int commPort) {
		if (utilsClass == null)
			return null;

		Object instance = null;
		try {
			Method method = utilsClass.getDeclaredMethod("createInstance",
					int.class, int.class);
			instance = method.invoke(utilsClass, lockPort, commPort);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}

	public static void saveData(int round, String path) {
		if (utilsClass == null)
			return;
		try {
			// The method name is looked up exactly as written, so it must match a method on the
			// loaded class.
			Method method = utilsClass.getDeclaredMethod("saveDate",
					int.class, String.class);
			method.invoke(utilsClass, round, path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * smooth rewrites data in place before it is passed on, so the caller's array changes too;
	 * shorts and data are the same array.
	 */
	public static void appendData(short data[]) {
		if (utilsClass == null)
			return;

		short[] shorts = data;
		try {
			PacketCodec.smooth(data, 0, data.length);
			Object instance = getInstance();
			Method method = utilsClass.getDeclaredMethod("appendDate",
					short[].class);
			method.invoke(instance, new Object[] { shorts });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setIp(String ip) {
		if (utilsClass == null) {
			Logger.error("FileUtilsReflect", "fileUtilsClass is null!");
			return;
		}

		try {
			Method method = utilsClass.getDeclaredMethod("setIp", String.class);
			method.invoke(utilsClass, ip);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
