/*
 * Loads a class by name from the APK of another installed package, after checking that the package
 * is signed with the same certificate as this process. The PackageManager passed to the
 * constructor does both the package lookup and the signature check. Each loadClass call builds a
 * fresh PathClassLoader over the package's source APK, so a class loaded twice comes from two
 * different loaders.
 */
package com.cylalix.audio.driver.core.reflect;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import dalvik.system.PathClassLoader;

public class RemoteClassLoader {
    public PackageManager packageManager = null;

    public RemoteClassLoader(PackageManager pm) {
        packageManager = pm;
    }

    // Loads a class from the APK of another installed package signed with the same certificate.
    @SuppressWarnings("rawtypes")
    public Class loadClass(String packageName, String className)
            throws PackageManager.NameNotFoundException, ClassNotFoundException {
        try {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed;
            // the catch below rethrows it unchanged.
            final ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            if (packageManager.checkSignatures(Process.myUid(), info.uid) != PackageManager.SIGNATURE_MATCH) {
                throw new ClassNotFoundException(className + ": signature of " + packageName + " does not match");
            }
            final String lib = info.sourceDir;
            // The system class loader is the parent, so the loaded class cannot see this app's own
            // classes; passing true runs the class's static initializers during this call.
            return Class.forName(className, true, new PathClassLoader(lib, ClassLoader.getSystemClassLoader()));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    /**
     * Rethrows any Throwable unchanged: the cast to T is erased, so no checked-exception rule
     * applies. The RuntimeException return type only lets callers write throw sneakyThrow(e); the
     * method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
