/*
 * Loads a named class from another installed package's code, but only when that package's
 * signature matches this app's signature.
 */
package com.cylalix.audio.driver.core.engine.reflect;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Process;

import dalvik.system.PathClassLoader;

public class PluginLoader {
	public PackageManager pm = null;

	public PluginLoader(PackageManager pm) {
		this.pm = pm;
	}

	public Class loadClass(String pkgName, String clzName) throws NameNotFoundException, ClassNotFoundException {
		Class clz = null;
		try {
			ApplicationInfo applicationInfo = pm.getApplicationInfo(pkgName, 0);
			if (pm.checkSignatures(Process.myUid(), applicationInfo.uid) != PackageManager.SIGNATURE_MATCH) {
				throw new ClassNotFoundException("signature of " + pkgName + " does not match");
			}

			PathClassLoader classLoader = new PathClassLoader(
					applicationInfo.sourceDir, ClassLoader.getSystemClassLoader());
			// Initializes the class on load. Its loader's parent is the system class loader, so
			// this app's own classes are not visible to the loaded code.
			clz = Class.forName(clzName, true, classLoader);

		} catch (Throwable e) {
			// Any failure, including the signature mismatch, is rethrown unchanged rather than
			// wrapped.
			throw PluginLoader.<RuntimeException>rethrow(e);
		}
		return clz;

	}

	// 原样重新抛出任意异常，不做包装
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
