/*
 * Copies field values between two objects by reflection. A field is copied when the source and
 * destination classes each declare a field with the same name and type. Null source values are
 * skipped, so existing destination values survive. copyProperties wraps copy with null checks and
 * logs any failure instead of throwing.
 */
package com.cylalix.audio.manage.util;

import android.util.Log;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class BeanUtil {
	
	public static void copyProperties(Object dest, Object orig) {
		if(orig == null){
			Log.d("tag", "  error: copy property error: orig is null");
			return ;
		}
		
		if(dest == null) {
			Log.d("tag", "  error: copy property error: dest is null");
			return ;
		}
		
		try {
			copy(dest, orig);
		}catch(Exception e){
			Log.d("tag", "  error: copy property error: " + e.toString());
		}
	}

	/**
	 * getDeclaredFields covers only the runtime class itself, so inherited fields are not copied.
	 * Destination fields that are both static and final are skipped, because writing them fails.
	 * The inner loop stops at the first match by name.
	 */
	public static void copy(Object dest,Object orig) throws IllegalAccessException {
		Field[] destFields = dest.getClass().getDeclaredFields();
		Field[]	origFields = orig.getClass().getDeclaredFields();
		AccessibleObject.setAccessible(destFields, true);
		AccessibleObject.setAccessible(origFields, true);
		
		for(int i = 0;i < origFields.length;i++) {
			String origname = origFields[i].getName();
			String origType = origFields[i].getType().getName();
			for(int j = 0;j < destFields.length;j++) {
				String destname = destFields[j].getName();
				String destType = destFields[j].getType().getName();
				int destMod = destFields[j].getModifiers();
				if(origname.equals(destname) && origType.equals(destType)
						&& !(Modifier.isStatic(destMod) && Modifier.isFinal(destMod))) {
					// 字段名字和类型都相同则拷贝非空值
					Object value = origFields[i].get(orig);
					if(value != null)
						destFields[j].set(dest, value);
					break;
				}
			}
		}
	}
}
