/*
 * Loads a class from another installed package's APK and invokes methods by reflection. Lookup and
 * invocation failures in callMethod are logged and turned into a null result rather than thrown.
 */
package com.cylalix.audio.manage.util;

import android.content.pm.PackageManager;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {
	public static String TAG = "ReflectUtils";
	
	
	//动态加载外部插件方法
	/**
	 * 
	 * @param pm				PackageManager
	 * @param packageName		外部插件包名
	 * @param className			外部插件类名
	 * @return					外部插件类对象
	 */
	public static Class<?> getTargetClass(PackageManager pm,String packageName,String className){
		try {
			// Finds the APK path of the installed package; if the package is not installed, the
			// lookup exception is rethrown unchanged below.
			String aimPath = pm.getApplicationInfo(packageName, 0).sourceDir;
			// Uses the system class loader as parent, so classes resolve from the target APK and
			// the system loader, not from this app's loader.
			PathClassLoader pathClsLoader = new PathClassLoader(aimPath, ClassLoader.getSystemClassLoader());
			// Passing true runs the class's static initializers while it is loaded.
			return Class.forName(className, true, pathClsLoader);
	} catch (Throwable e) {
		// Rethrows any Throwable as it is, checked or not, without wrapping it; the throw keyword
		// only satisfies the compiler.
		throw ReflectUtils.<RuntimeException>sneakyThrow(e);
	}
	}
	
	
	/**
	 * 
	 * @param name			调用方法名
	 * @param receiver		调用对象，可以为类或反射之后的类
	 * @param args			调用的参数
	 * @param clazzArgs		调用参数类型
	 * @return				调用返回对象
	 */
	public static Object callMethod(String name,Object receiver, Object[] args,Class<?>... clazzArgs) {
		// A null receiver or a null or empty name returns null without any reflection.
		if ((receiver == null) || (name == null) || name.equals("")) {
			return null;
		}
		Method md=null;
		Class<?> clazz=null;
		try {
			// A Class receiver or a class-name String is invoked with the Class object as its
			// target, which suits static methods. Any other object is invoked as an instance of
			// its own class.
			if (receiver instanceof Class) {
				clazz = (Class<?>) receiver;
			} else if (receiver instanceof String) {
				String name0 = (String) receiver;
				clazz = Class.forName(name0);
				receiver = clazz;
			} else {
				clazz = receiver.getClass();
			}

			if ((clazz == null) || (receiver == null)) {
				return null;
			}

			 // Finds methods declared on this class or inherited from a superclass. Parameter
			 // types must match exactly.
			 for (Class<?> c = clazz; md == null; c = c.getSuperclass()) {
				 try {
					 md = c.getDeclaredMethod(name, clazzArgs);
				 } catch (NoSuchMethodException e) {
					 if (c.getSuperclass() == null) throw e;
				 }
			 }
			if (md == null) {
				return null;
			}

			// Lets private and protected methods be called.
			md.setAccessible(true);

			// Primitive arguments arrive boxed; for example, 3 becomes an Integer and is unboxed
			// to match an int.class parameter.
			return md.invoke(receiver, args);
		}catch (NoSuchMethodException e) {
			Log.e(TAG,"class " + clazz.getName() + " has no method <" + name + ">(" + clazzArgs.getClass() + ")");
			e.printStackTrace();
			return null;
		} catch (IllegalAccessException ex) {
			Log.e(TAG,"class " + clazz.getName() + " call method <" + name + ">(" + clazzArgs.getClass() + ") cause IllegalAccessException");
			ex.printStackTrace();
			return null;
		} catch (IllegalArgumentException ex) {
			if(clazz != null){
				Log.e(TAG,"class " + clazz.getName() + " call method <" + name + ">(" + clazzArgs.getClass() + ") cause IllegalArgumentException");
			}
			ex.printStackTrace();
			return null;
		} catch (InvocationTargetException ex) {
			Log.e(TAG,"class " + clazz.getName() + " call method <" + name + ">(" + clazzArgs.getClass() + ") cause InvocationTargetException");
			ex.printStackTrace();
			return null;
		}
		catch (ClassNotFoundException ex) {
			// Only a String receiver naming a class that cannot be loaded reaches this handler.
			Log.e(TAG,"class " + receiver + " not found!");
			ex.printStackTrace();
			return null;
		}
	}

	// 不经包装地抛出受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original exception is thrown as it is; the
		// RuntimeException return type lets callers write throw.
		throw (T) thrown;
	}
}
