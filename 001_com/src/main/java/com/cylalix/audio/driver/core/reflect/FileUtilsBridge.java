/*
 * Calls into a FileUtils class that is not linked at build time, reaching every method by
 * reflection. The class comes either from install, which loads it from another installed package
 * through RemoteClassLoader, or from register, which takes a Class directly; both set state to
 * RESULT_OK. Until one of them succeeds, fileUtilsClass is null and the helper methods return
 * without acting, except getInstance, which needs the class to be set. Reflection failures are
 * printed and swallowed, so callers see no error.
 */
package com.cylalix.audio.driver.core.reflect;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.util.Logger;
import com.cylalix.audio.driver.core.util.ProtocolUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileUtilsBridge {
    /**
     * Null until install or register succeeds; the helpers below check it before each reflective
     * call.
     */
    public static Class fileUtilsClass;
    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = -1;
    public static int state = RESULT_ERROR;
    public static RemoteClassLoader loader;

    /**
     * Only NameNotFoundException and ClassNotFoundException are caught here; other throwables
     * rethrown by RemoteClassLoader reach the caller. On any failure, state keeps its previous
     * value.
     */
    public static void install(PackageManager packageManager){
        loader = new RemoteClassLoader(packageManager);
        try {
            fileUtilsClass = loader.loadClass("com.cylalix.dovila.filetool", "com.cylalix.dovila.filetool.FileUtils");
            state = RESULT_OK;
            Logger.debug("FileUtilsReflect", "fileUtils installed");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void register(Class clz){
        Logger.debug("FileUtilsReflect","fileUtils registered!");
        fileUtilsClass = clz;
        state = RESULT_OK;
    }

    synchronized public static Object getInstance() throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        // Throws NullPointerException if no class has been installed or registered, because
        // fileUtilsClass is used without a check.
        Method m = fileUtilsClass.getDeclaredMethod("getInstance");
        return m.invoke(fileUtilsClass);
    }

    synchronized public static Object createInstance(int samplerate,
                                 int channel) {
        if(fileUtilsClass == null){
            return null;
        }
        Object instance = null;
        Method m = null;
        try {
            m = fileUtilsClass.getDeclaredMethod("createInstance",
                    int.class,int.class);
            // Passing the Class as receiver works for a static method, because Method.invoke
            // ignores the receiver of a static method; any failure is printed and null is
            // returned.
            instance = m.invoke(fileUtilsClass,samplerate,channel);
            return instance;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return instance;
    }

    /**
     * Looks up a method named saveDate taking (int, String) and calls it statically; both
     * arguments are passed through unchanged.
     */
    public static void saveData(int samplerate,
                                 String date) {
        if(fileUtilsClass == null){
            return;
        }
        Method m = null;
        try {
            m = fileUtilsClass.getDeclaredMethod("saveDate",
                    int.class,String.class);
            m.invoke(fileUtilsClass,samplerate,date);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public static void appendData(short[] data){
        if(fileUtilsClass == null){
            return;
        }
        Object instance = null;
        Method m = null;
        try{
            // Smoothing runs in place on the caller's array before it is handed over, so the
            // caller's samples are changed even if the reflective call then fails.
            ProtocolUtils.smooth(data, 0, data.length);

            instance = getInstance();
            // The object returned by getInstance is the receiver for appendDate, so this call,
            // unlike the static ones, depends on the remote getInstance succeeding.
            m = fileUtilsClass.getDeclaredMethod("appendDate", short[].class);
            m.invoke(instance, new Object[]{data});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setIp(String ip){
        if(fileUtilsClass == null){
            Logger.error("FileUtilsReflect", "fileUtilsClass is null!");
            return;
        }
        Method m = null;
        try {
            m = fileUtilsClass.getDeclaredMethod("setIp",String.class);
            m.invoke(fileUtilsClass, ip);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
