/*
 * Binds a file-tool class at run time and forwards calls to it through reflection. The class is
 * either loaded from a separately installed package by install or handed in by register. The class
 * and the status flag are static, so one of those two must run first. Until then, every forwarding
 * method except getInstance returns quietly. Reflection failures are printed and swallowed rather
 * than thrown to the caller.
 */
package com.cylalix.audio.driver.core.II.plugin;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.II.util.Log2;
import com.cylalix.audio.driver.core.II.util.ProtocolUtils;

import java.lang.reflect.InvocationTargetException;

public class FileUtilsReflector {
	public static final int MIN_VALUE_FLAG = -1;
	public static final int OK_FLAG = 1;
	public static int status = MIN_VALUE_FLAG; // -1代表没有安装fileutils,
												// 1代表已经安装
	public static Class fileUtilsClass;
	public static PluginLoader loader;

	/**
	 * If the package is missing, its signature does not match or the class is not found, the
	 * exception is printed. Status and the bound class then keep their earlier values, though the
	 * loader is still replaced.
	 */
	public static void install(PackageManager pkgMgr) {
		loader = new PluginLoader(pkgMgr);
		try {
			fileUtilsClass = loader.loadClass(
					"com.cylalix.dovila.filetool",
					"com.cylalix.dovila.filetool.FileUtils");
			status = OK_FLAG;
			Log2.debug("FileUtilsReflect", "fileUtils installed");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void register(Class fileUtilsClass) {
		Log2.debug("FileUtilsReflect", "fileUtils registered!");
		FileUtilsReflector.fileUtilsClass = fileUtilsClass;
		status = OK_FLAG;
	}

	/**
	 * There is no null check, so this throws a NullPointerException when no class is bound. The
	 * class object is passed as the receiver, which reflection ignores for a static method.
	 */
	public synchronized static Object getInstance()
			throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		return fileUtilsClass.getDeclaredMethod("getInstance").invoke(
				fileUtilsClass);
	}

	public synchronized static Object createInstance(int version,
			int nbyteToReceive) {
		if (fileUtilsClass == null)
			return null;
		try {
			return fileUtilsClass.getDeclaredMethod("createInstance",
					new Class[] { int.class, int.class }).invoke(
					fileUtilsClass, new Object[] { version, nbyteToReceive });
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void saveData(int num, String filePath) {
		if (fileUtilsClass == null)
			return;
		try {
			fileUtilsClass.getDeclaredMethod("saveDate",
					new Class[] { int.class, String.class }).invoke(
					fileUtilsClass, new Object[] { num, filePath });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The caller's array is smoothed in place before it is handed over, so the caller sees the
	 * averaged values afterwards.
	 */
	public static void appendData(short[] samples) {
		if (fileUtilsClass == null)
			return;
		try {
			ProtocolUtils.smoothSamples(samples, 0, samples.length);
			Object obj = getInstance();
			fileUtilsClass.getDeclaredMethod("appendDate", short[].class)
					.invoke(obj, new Object[] { samples });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setIp(String ip) {
		if (fileUtilsClass == null) {
			Log2.error("FileUtilsReflect", "fileUtilsClass is null!");
			return;
		}
		try {
			fileUtilsClass.getDeclaredMethod("setIp", String.class).invoke(
					fileUtilsClass, ip);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
