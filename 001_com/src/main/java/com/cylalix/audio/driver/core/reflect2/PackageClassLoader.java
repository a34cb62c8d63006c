/*
 * Loads a class from another installed package's APK, but only when that package's signature
 * matches this app's; a mismatch is reported as NameNotFoundException, the same as a missing
 * package.
 */
package com.cylalix.audio.driver.core.reflect2;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import dalvik.system.PathClassLoader;

public class PackageClassLoader {
    public PackageManager packageManager = null;

    public PackageClassLoader(PackageManager getPackageManager)
    {
        packageManager = getPackageManager;
    }

    public Class loadClassFromPackage(String packageName, String className)
        throws PackageManager.NameNotFoundException, ClassNotFoundException
    {
        ApplicationInfo info;
        ClassLoader loader;
        info = packageManager.getApplicationInfo(packageName, 0);
        if (packageManager.checkSignatures(Process.myUid(), info.uid) != PackageManager.SIGNATURE_MATCH)
            throw new PackageManager.NameNotFoundException(packageName);
        // The parent is the system class loader, so the loaded class sees framework classes but
        // not this app's own; forName with true runs its static initializers.
        loader = new PathClassLoader(info.sourceDir, ClassLoader.getSystemClassLoader());
        return Class.forName(className, true, loader);
    }
}
