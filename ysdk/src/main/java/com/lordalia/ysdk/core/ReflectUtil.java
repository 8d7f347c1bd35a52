/*
 * Reaches members declared directly on clazz, not inherited ones, after turning off access checks;
 * target is null for static members. A missing member or a failing call reaches the caller as the
 * reflection exception.
 */
package com.lordalia.ysdk.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {

    /**
     * 调用 clazz 中声明的(可为隐藏的)方法
     */
    public static Object invoke(Class<?> clazz, Object target, String methodName,
                                Class<?>[] parameterTypes, Object[] args) throws Exception {
        Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    public static Object getField(Class<?> clazz, Object target, String fieldName) throws Exception {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(target);
    }
}
