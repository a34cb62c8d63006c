/*
 * Wraps Java reflection for two uses: loading a class from another installed APK, and calling a
 * named method with every caught reflection error turned into a logged null result.
 */
package com.cylalix.tyblelib.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionHelper {
    public static String LOG_TAG = "ReflectUtils";

    /**
     * 从指定的apk里加载class,指定的apk必须已经被安装
     *
     * @param pm         PackageManager
     * @param apkPackage apk包名
     * @param className  要加载的class
     */
    public static Class<?> loadClassFromApk(PackageManager pm, String apkPackage, String className)
            throws PackageManager.NameNotFoundException, ClassNotFoundException {
        // Builds a PathClassLoader over the APK path that PackageManager reports for the package,
        // with the system class loader as parent, and initializes the class. NameNotFoundException
        // is thrown when the package is not installed, and ClassNotFoundException when the APK
        // lacks the class. Each call creates a new loader.
        ApplicationInfo appinfo = pm.getApplicationInfo(apkPackage, 0);
        String src = appinfo.sourceDir;
        return Class.forName(className, true, new PathClassLoader(src, ClassLoader.getSystemClassLoader()));
    }

    /**
     * 这个函数用于反射调用,隐藏了很多异常.
     * 无论这个方法是否调用成功,都不会抛出错误
     * 返回结果即方法返回值,服务于non-void的方法
     * 如果发生错误(比如类无此方法或访问权限不足)将认为结果为空.
     * 且无法判断方法是执行失败,还是执行成功返回null.
     *
     * @param MethodName 方法名
     * @param cls        类名,可以为String,Class类或者直接传object
     * @param param      参数
     * @param paraTypes  参数类型
     */
    public static Object invokeMethod(String MethodName, Object cls, Object[] param, Class<?>... paraTypes) {
        // A null target, or a null or empty method name, returns null without logging.
        if (cls == null || MethodName == null || MethodName.equals("")) {
            return null;
        }

        // cls decides the class: a Class is used as is, a String is loaded by name, and any other
        // object stands for its own class. getDeclaredMethod then finds only methods declared on
        // that exact class, private ones included and inherited ones not, whose parameter types
        // match paraTypes exactly.
        Class<?> mCls = null;
        try {
            if (cls instanceof Class)
                mCls = (Class<?>) cls;
            else if (cls instanceof String)
                mCls = Class.forName((String) cls);
            else
                mCls = cls.getClass();
            Method method = mCls.getDeclaredMethod(MethodName, paraTypes);// 获得反射的方法
            method.setAccessible(true);
            if (method == null) {
                return null;
            }
            // cls itself is passed as the receiver. Method.invoke ignores the receiver for a
            // static method, so a Class or a name String works there; an instance method needs the
            // object itself, or an IllegalArgumentException is caught. A null return can mean a
            // failure, a void method or a real null result.
            return method.invoke(cls, param);
        } catch (NoSuchMethodException e) {
            Log.e(LOG_TAG, "class " + mCls.getName() + " has no method <" + MethodName + ">(" + paraTypes + ")");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, "class " + mCls.getName() + " call method <" + MethodName + ">(" + paraTypes + ") cause IllegalAccessException");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "class " + mCls.getName() + " call method <" + MethodName + ">(" + paraTypes + ") cause IllegalArgumentException");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e(LOG_TAG, "class " + mCls.getName() + " call method <" + MethodName + ">(" + paraTypes + ") cause InvocationTargetException");
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, "class " + cls + " not found!");
            e.printStackTrace();
        }
        return null;
    }
}
