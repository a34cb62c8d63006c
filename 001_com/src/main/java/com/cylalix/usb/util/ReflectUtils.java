/*
 * Loads a class from another installed APK and calls declared methods reflectively. getTargetClass
 * builds a PathClassLoader over the package's APK file and lets any failure escape unchecked
 * through rethrow. callMethod accepts a Class, a class name or an instance, and logs reflection
 * failures and returns null instead of throwing. The two methods share only TAG.
 */
package com.cylalix.usb.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// 反射类
public class ReflectUtils {

    /**
     * Log tag for every error callMethod reports.
     */
    public static String TAG = "ReflectUtils";

    /**
     * 获取动态加载的系统辅助APK中的某个类
     *
     * @param pm        PackageManager
     * @param targetApk 系统辅助APK包名
     * @param className 该系统辅助APK中某个类的全路径名
     */
    public static Class<?> getTargetClass(PackageManager pm, String targetApk, String className) {
        Class<?> cls = null;
        try {
            // Flags 0; a package that is not installed throws NameNotFoundException, which rethrow
            // passes on unchecked.
            ApplicationInfo appInfo = pm.getApplicationInfo(targetApk, 0);
            String dexPath = appInfo.sourceDir;

            // The loader reads the APK's dex and is parented to the system class loader, not to
            // this app's own loader.
            PathClassLoader classLoader =
                    new PathClassLoader(dexPath, ClassLoader.getSystemClassLoader());
            // Passing true runs the class's static initializers on loading.
            cls = Class.forName(className, true, classLoader);
        } catch (Throwable t) {
            throw rethrow(t);
        }
        return cls;
    }

    /**
     * 调用某个类相应的方法
     *
     * @param object 对象
     * @param method 方法名
     * @param args   参数
     * @param types  参数类型
     */
    public static Object callMethod(String method, Object object, Object[] args,
                                    Class<?>... types) {
        Object returns = null;
        Method m = null;
        Class<?> cls = null;
        // A null target or a null or empty name returns null without any reflection.
        if ((object == null) || (method == null) || ("".equals(method))) {
            return null;
        }

        try {
            // For the Class and class-name forms, invoke still receives that object as its
            // receiver, which is ignored only for static methods, so these forms suit static
            // methods.
            if (object instanceof Class<?>) {
                cls = (Class<?>) object;
                // getDeclaredMethod sees only methods declared on this exact class, not inherited
                // ones.
                m = cls.getDeclaredMethod(method, types);
            } else if (object instanceof String) {
                cls = Class.forName((String) object);
                m = cls.getDeclaredMethod(method, types);
            } else {
                cls = object.getClass();
                m = cls.getDeclaredMethod(method, types);
            }

            // Needed so private and package-private methods can be invoked.
            m.setAccessible(true);
            if (m == null) {
                return null;
            }
            // Yields null for void methods and boxes primitive results; exceptions not caught
            // below, such as SecurityException, still propagate.
            returns = m.invoke(object, args);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "class " + cls.getName() + " has no method <" + method + ">(" + types + ")");
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            Log.e(TAG,
                    "class " + cls.getName() + " call method <" + method + ">(" + types + ")" + " cause IllegalAccessException");
            e.printStackTrace();
            return null;
        } catch (IllegalArgumentException e) {
            Log.e(TAG,
                    "class " + cls.getName() + " call method <" + method + ">(" + types + ")" + " cause IllegalArgumentException");
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e) {
            // Wraps an exception thrown by the invoked method itself.
            Log.e(TAG, "class " + cls.getName() + " call method <" + method + ">(" + types + ")" +
                    " cause InvocationTargetException");
            e.printStackTrace();
            return null;
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "class " + object + " not found!");
            e.printStackTrace();
            return null;
        }

        return returns;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
