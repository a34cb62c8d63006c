/*
 * Loads a named class from the apk of another installed package, using a package manager supplied
 * by the caller.
 */
package com.cylalix.audio.driver.core.VI.reflect;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.PathClassLoader;

public class PackageClassLoader {
	public PackageManager packageManager = null;
	
	public PackageClassLoader(PackageManager manager) {
		this.packageManager = manager;
	}
	
	@SuppressWarnings("rawtypes")
	public Class loadClassFromPackage(String packageName, String className)
			throws PackageManager.NameNotFoundException, ClassNotFoundException {
		Class packageClass;
		// getApplicationInfo throws NameNotFoundException when the package is not installed.
		// sourceDir is the path of its apk. Each call builds a new PathClassLoader, so two loads
		// give distinct Class objects, and forName with true runs the class's static initializers.
		ApplicationInfo info = 
				this.packageManager.getApplicationInfo(packageName, 0);
		String apkPath = info.sourceDir;
		
		// load the class from the other package's installed apk
		packageClass = Class.forName(
				className, true, new PathClassLoader(
						apkPath, (ClassLoader)ClassLoader.getSystemClassLoader()));
		return packageClass;
	}
	
}
