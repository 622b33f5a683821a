/*
 * Static helpers that call methods and read or set fields by name through Java reflection; each
 * looks the member up on the given class, then acts on the given object, which may be null for
 * static members.
 */
package com.hp.apmagent.utils;

import android.os.RemoteException;

import com.hp.dmapplib.utils.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {
	private static final String TAG = ReflectionUtils.class.getSimpleName();
	/**
	 * Throws even when invoked through reflection, so no instance can exist.
	 */
	private ReflectionUtils(){
		throw new UnsupportedOperationException("Can not make instance of this class");
	}

	public static Object invokeMethod(Class<?> clazz, Object object,
			String methodName, Class<?>[] args, Object[] argsValue) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, RemoteException {

		LogUtil.d(TAG, "Invoking " + clazz.getSimpleName() + "." + methodName);

		// getMethod sees only public methods, inherited ones included; an exception thrown by the
		// target comes back wrapped in InvocationTargetException.
		Method publicMethod = clazz.getMethod(methodName, args);
		publicMethod.setAccessible(true);
		Object result = publicMethod.invoke(object, argsValue);

		return result;
	}

	public static void setEnumField(Object object, String value, String name)
	        	throws SecurityException, NoSuchFieldException,
	        	IllegalArgumentException, IllegalAccessException {

	    Field f = object.getClass().getField(name);
	    // Enum.valueOf needs the exact constant name and throws IllegalArgumentException
	    // otherwise; getField finds only public fields.
	    f.set(object, Enum.valueOf((Class<Enum>) f.getType(), value));
	}

    public static Object getFieldValue(Class<?> clazz, Object object, String fieldName){
    	if(clazz == null || fieldName == null){
    		throw new IllegalArgumentException("Required argument can not be blank.");
    	}
		try {
			Field f = clazz.getField(fieldName);
			f.setAccessible(true);
			return f.get(object);
		} catch (Exception e) {
			e.printStackTrace();
			// Any lookup or access failure becomes an unchecked RuntimeException carrying only the
			// original message.
			throw new RuntimeException(e.getMessage());
		}
    }

	public static Object invokeDeclaredMethod(Class<?> clazz, Object object,
			String methodName, Class<?>[] args, Object[] argsValue)
			throws SecurityException, NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, RemoteException {
		LogUtil.d(TAG, "Invoking declared method " + clazz.getSimpleName() + "."
				+ methodName);
		// getDeclaredMethod finds methods of any access level, but only those declared on clazz
		// itself, not inherited ones.
		Method privateMethod = clazz.getDeclaredMethod(methodName, args);
		privateMethod.setAccessible(true);
		Object result = privateMethod.invoke(object, argsValue);
		return result;
	}

}
