/*
 * Reflection helpers. getTargetClass loads and initializes a class from another installed app's
 * APK, located by package name. callMethod looks up a declared method by name and exact parameter
 * types on an object, a Class or a class name, then invokes it. Any failure in getTargetClass
 * escapes unchecked through rethrow. callMethod logs the five reflection errors it catches and
 * returns null.
 */
package com.cylalix.bluetooth.manage.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 反射工具类
 */
public class ReflectUtils {
    public static String TAG = "ReflectUtils";

    /**
     * 从指定应用的apk中加载类并且返回
     *
     * @param packageManager applicationContext.getPackageManager()
     * @param apkpath        目标应用的包名
     * @param className      要加载的类名
     * @return 加载到的类
     */
    public static Class<?> getTargetClass(PackageManager packageManager, String apkpath, String className) {
        ApplicationInfo applicationInfo = null;
        String targetSourceDir = null;
        try {
            // Flag 0 asks for no extra metadata. NameNotFoundException for an app that is not
            // installed escapes through rethrow.
            applicationInfo = packageManager.getApplicationInfo(apkpath, 0);
            targetSourceDir = applicationInfo.sourceDir;
            Class<?> localClass = null;

            // This builds a new PathClassLoader over the target APK with the system loader as
            // parent, so the class resolves against framework classes and that APK, not this app.
            // Passing true runs static initializers. Because each call makes a new loader, two
            // calls return distinct Class objects.
            localClass = Class.forName(className, true, new PathClassLoader(targetSourceDir, ClassLoader.getSystemClassLoader()));
            return localClass;
        } catch (Throwable e) {
            // rethrow never returns normally. Writing throw here lets the method end without a
            // return statement.
            throw rethrow(e);
        }

    }


    /**
     * 调用指定名称的类方法
     *
     * @param methodName     类方法名称
     * @param receiver       类实例对象,或者是类路径(> 0 && instanceof(String))
     * @param args           参数
     * @param parameterTypes 参数类型
     * @return 方法返回值, 失败时为null
     */
    public static Object callMethod(String methodName, Object receiver, Object[] args, Class<?>... parameterTypes) {
        // A null receiver or a null or empty name returns null without logging.
        if (receiver == null || methodName == null || methodName.equals("")) {
            return null;
        }
        Class<?> cls = null;
        try {
            // For a Class or String receiver, invoke gets that Class or String as its target,
            // which is ignored only for static methods. An instance method then fails with
            // IllegalArgumentException, which is caught below.
            if (receiver instanceof Class)
                cls = (Class<?>) receiver;
            else if (receiver instanceof String)
                cls = Class.forName((String) receiver);
            else
                cls = receiver.getClass();
            // getDeclaredMethod finds private methods but not inherited ones. The types must match
            // exactly, e.g. int.class, not Integer.class, for an int parameter.
            Method mtd = cls.getDeclaredMethod(methodName, parameterTypes);
            // setAccessible allows private methods to be invoked.
            mtd.setAccessible(true);
            if (mtd != null) {
                return mtd.invoke(receiver, args);
            }
        } catch (NoSuchMethodException e) {
            String msg = "class " + cls.getName() + " has no method <" + methodName
                    + ">(" + parameterTypes + ")";
            Log.e(TAG, msg);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            String msg = "class " + cls.getName() + " call method <" + methodName
                    + ">(" + parameterTypes + ") cause IllegalAccessException";
            Log.e(TAG, msg);
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            String msg = "class " + cls.getName() + " call method <" + methodName
                    + ">(" + parameterTypes + ") cause IllegalArgumentException";
            Log.e(TAG, msg);
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            String msg = "class " + cls.getName() + " call method <" + methodName
                    + ">(" + parameterTypes + ") cause InvocationTargetException";
            Log.e(TAG, msg);
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            // Only the String receiver path can reach this case.
            String msg = "class " + receiver + " not found!";
            Log.e(TAG, msg);
            e.printStackTrace();
        }
        // A void method, or one that returns null, gives the same null as a failure. Exceptions
        // other than the five caught, such as SecurityException, propagate.
        return null;
    }


    /**
     * 不声明受检异常, 原样重新抛出
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable e)
            throws T {
        // The cast to the type parameter is unchecked and erased, so the original exception,
        // checked or not, is thrown unwrapped.
        throw (T) e;
    }

}
