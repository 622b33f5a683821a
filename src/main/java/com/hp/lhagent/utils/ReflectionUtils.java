/*
 * Wraps Java reflection to call methods and to read or set public fields chosen by name at run
 * time. The class cannot be instantiated, and each helper is static and keeps no state.
 */
package com.hp.lhagent.utils;

import android.os.RemoteException;

import com.hp.dmapplib.utils.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {

    private static final String TAG = ReflectionUtils.class.getSimpleName();

    private ReflectionUtils() {
        // Throwing here makes even a reflective construction fail.
        throw new UnsupportedOperationException("Can not make instance of this class");
    }

    public static Object invokeMethod(Class<?> clazz, Object obj, String methodName, Class<?>[] parameterTypes, Object[] arguments)
            throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException,
            RemoteException {
        LogUtil.d(TAG, "Invoking " + clazz.getSimpleName() + "." + methodName);
        // getMethod finds only public methods, including inherited ones. Pass a null obj for a
        // static method; an exception thrown by the target arrives wrapped in
        // InvocationTargetException.
        Method method = clazz.getMethod(methodName, parameterTypes);
        method.setAccessible(true);
        Object result = method.invoke(obj, arguments);
        return result;
    }

    public static void setEnumField(Object obj, String val, String name) throws SecurityException, NoSuchFieldException, IllegalArgumentException,
            IllegalAccessException {
        Field f = obj.getClass().getField(name);
        // The field must be public and of an enum type, and val must match a constant's name
        // exactly, or Enum.valueOf throws IllegalArgumentException.
        f.set(obj, Enum.valueOf((Class<Enum>) f.getType(), val));
    }

    public static Object getFieldValue(Class<?> clazz, Object obj, String fieldName) {
        Object fieldValue = null;
        // A null obj is still allowed here, which reads a static field.
        if (clazz == null || fieldName == null) {
            throw new IllegalArgumentException("Required argument can not be blank.");
        }
        try {
            Field field = clazz.getField(fieldName);
            field.setAccessible(true);
            fieldValue = field.get(obj);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        return fieldValue;
    }

    public static Object invokeDeclaredMethod(Class<?> clazz, Object obj, String methodName, Class<?>[] parameterTypes, Object[] arguments)
            throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException,
            RemoteException {
        LogUtil.d(TAG, "Invoking declared method " + clazz.getSimpleName() + "." + methodName);
        // Unlike invokeMethod, getDeclaredMethod also finds private methods, but only those
        // declared on clazz itself and not inherited ones; setAccessible lets the private ones be
        // called.
        Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        Object result = method.invoke(obj, arguments);
        return result;
    }
}
