/*
 * Reaches a helper class through reflection: install loads it from a separately installed package
 * via PackageClassLoader, or register sets it directly. The other methods look up methods by name
 * on that class and invoke them, passing utilsClass as the receiver, which Method.invoke ignores
 * for static methods; appendAudio calls through the object returned by getInstance instead. Except
 * getUtilsInstance, each method returns quietly, or returns null, when no class is set, and
 * reflective failures are printed rather than thrown.
 */
package com.cylalix.audio.driver.core.reflect2;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.util2.Logger;
import com.cylalix.audio.driver.core.util2.ProtocolUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileUtilsBridge {
	public static PackageClassLoader loader;
	public static Class utilsClass;
	public static final int STATE_NONE = -1;
	public static final int STATE_READY = 1;
	public static int state = STATE_NONE;
	
	public static void install(PackageManager packageManager)
	{
        loader = new PackageClassLoader(packageManager);
        // On either exception utilsClass keeps its earlier value and state is left unchanged.
        try {
        		utilsClass = loader.loadClassFromPackage("com.cylalix.dovila.filetool","com.cylalix.dovila.filetool.FileUtils");
            state = STATE_READY;
            Logger.log("FileUtilsReflect", "fileUtils installed");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
	}
	
	public static void register(Class clazz)
	{
        utilsClass = clazz;
        state = STATE_READY;
        Logger.log("FileUtilsReflect", "fileUtils registered!");
	}
	
    /**
     * Needs install or register to have set utilsClass; with it null the lookup throws
     * NullPointerException. getDeclaredMethod finds only methods declared on that class itself,
     * not inherited ones.
     */
    public synchronized static Object getUtilsInstance() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
    	Method getInstance = utilsClass.getDeclaredMethod("getInstance");
    	return getInstance.invoke(utilsClass);
    }
    
    public synchronized static Object createUtilsInstance(int enableSound, int showFrequency)
    {
        if(utilsClass == null){
            return null;
        }
    	try {
			Method createInstance = utilsClass.getDeclaredMethod("createInstance", int.class , int.class);
			return createInstance.invoke(utilsClass, enableSound, showFrequency);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }

    public static void saveData(int len, String ip)
    {
    	if( utilsClass == null ){
    		return;
    	}
    	try {
			Method saveDateMethod = utilsClass.getDeclaredMethod("saveDate", int.class,String.class);
			saveDateMethod.invoke(utilsClass, len, ip);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
    public static void appendAudio(short[] shortAudio)
    {
    	if ( utilsClass == null ) {
    		return;
    	}
		try {
            // Smooths the caller's array in place before handing it over, so the caller also sees
            // the changed samples.
            ProtocolUtils.smooth(shortAudio, 0, shortAudio.length);
			Object instance = getUtilsInstance();
            Method appendDate = utilsClass.getDeclaredMethod("appendDate", new Class[] {short[].class});
            appendDate.invoke(instance,new Object[] {shortAudio});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setServerIp(String ip)
    {
    	if( utilsClass == null ){
    		Logger.logError("FileUtilsReflect", "fileUtilsClass is null!");
    		return;
    	}
        try {
            Method setIp = utilsClass.getDeclaredMethod("setIp", String.class);
            setIp.invoke(utilsClass, ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
