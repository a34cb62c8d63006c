/*
 * Loads a class from the APK of another installed package, found by package name through
 * PackageManager.
 */
package com.cylalix.audio.driver.core.dovila.file;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PluginClassLoader {

	public PackageManager packageManager = null;

	public PluginClassLoader(PackageManager pm) {
		this.packageManager = pm;
	}

	//从已安装的插件apk中加载类
	@SuppressWarnings("rawtypes")
	public Class loadClass(String pluginPackageName, String className) throws PackageManager.NameNotFoundException, ClassNotFoundException {
		Class clazz = null;

		ApplicationInfo appInfo;
		appInfo = packageManager.getApplicationInfo(pluginPackageName, 0);
		String sourceDir = appInfo.sourceDir;
		String path = sourceDir;
		// Each call builds a new PathClassLoader over the APK path, with the system class loader
		// as parent, and initialize true runs static initializers. A package that is not installed
		// throws NameNotFoundException.
		clazz = Class.forName(className, true, new dalvik.system.PathClassLoader(path, ClassLoader.getSystemClassLoader()));
		return clazz;
	}
}
