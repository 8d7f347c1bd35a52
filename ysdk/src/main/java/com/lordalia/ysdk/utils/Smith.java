/*
 * Reflective accessor for one named field of an object: field() walks from the runtime class up
 * through its superclasses to the first class that declares the name, makes that field accessible,
 * and get and set look it up again on every call.
 */
package com.lordalia.ysdk.utils;

import java.lang.reflect.Field;

/**
 * 读写对象的字段, 沿父类向上查找
 */
public class Smith<T> {
    private final Object obj;
    private final String fieldName;

    public Smith(Object obj, String fieldName) {
        this.obj = obj;
        this.fieldName = fieldName;
    }

    @SuppressWarnings("unchecked")
    public T get() throws NoSuchFieldException, IllegalAccessException {
        // The cast is unchecked, so a wrong T only fails where the caller uses the value.
        return (T) field().get(obj);
    }

    public void set(T value) throws NoSuchFieldException, IllegalAccessException {
        field().set(obj, value);
    }

    private Field field() throws NoSuchFieldException {
        // The first declaring class wins, so a subclass field hides a superclass field with the
        // same name.
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // 继续查找父类
            }
        }
        // Reached only after the walk passes Object, whose superclass is null.
        throw new NoSuchFieldException(fieldName);
    }
}
