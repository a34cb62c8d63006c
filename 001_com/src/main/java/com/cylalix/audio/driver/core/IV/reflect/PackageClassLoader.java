/*
 * Loads a named class from the APK of another installed package, finding the APK path through
 * PackageManager.
 */
package com.cylalix.audio.driver.core.IV.reflect;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.PathClassLoader;

/**
 * Loads a class from the APK of another installed package.
 */
public class PackageClassLoader {
	public PackageManager packageManager = null;

	public PackageClassLoader(PackageManager packageManager) {
		this.packageManager = packageManager;
	}

	/**
	 * Throws NameNotFoundException when the package is not installed. Each call builds a new
	 * PathClassLoader parented by the system loader, and the class is initialized on load.
	 */
	public Class loadClass(String packageName, String className)
			throws PackageManager.NameNotFoundException, ClassNotFoundException {
		ApplicationInfo applicationInfo = packageManager
				.getApplicationInfo(packageName, 0);
		ClassLoader classLoader = new PathClassLoader(
				applicationInfo.sourceDir, ClassLoader.getSystemClassLoader());
		return Class.forName(className, true, classLoader);
	}

}
