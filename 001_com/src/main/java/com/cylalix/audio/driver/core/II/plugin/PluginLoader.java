/*
 * Loads a named class from another installed package's code, but only when that package is signed
 * with the same certificate as the calling app. Otherwise it throws ClassNotFoundException.
 */
package com.cylalix.audio.driver.core.II.plugin;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import dalvik.system.PathClassLoader;

public class PluginLoader {

	public PackageManager packageManager = null;

	public PluginLoader(PackageManager pm) {
		this.packageManager = pm;
	}

	public Class loadClass(String pacakge, String className)
			throws PackageManager.NameNotFoundException, ClassNotFoundException {
		String sourceDir = null;

		ApplicationInfo appInfo = packageManager.getApplicationInfo(
				pacakge, 0);
		if (packageManager.checkSignatures(Process.myUid(), appInfo.uid)
				!= PackageManager.SIGNATURE_MATCH) {
			throw new ClassNotFoundException(className
					+ ": signature of package " + pacakge
					+ " does not match");
		}
		sourceDir = appInfo.sourceDir;

		// The parent is the system class loader, so the loaded class links only against platform
		// classes and is distinct from any same-named class in this app.
		ClassLoader classLoader = new PathClassLoader(sourceDir,
				ClassLoader.getSystemClassLoader());
		return Class.forName(className, true, classLoader);
	}
}
