/*
 * Reads and writes a named field of any object through reflection; both public methods share
 * getField, which opens private fields with setAccessible, turns a missing field into
 * IllegalArgumentException and lets callers skip checked exceptions.
 */
package kd.macc.cad.common.helper;

import java.lang.reflect.Field;

/**
 * 按字段名读写普通对象属性的反射工具
 */
public class ReflectUtil {

    /**
     * 读取对象（含父类）中指定名称的字段值
     */
    public static Object getFieldValue(Object obj, String fieldName) {
        try {
            return getField(obj, fieldName).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 给对象（含父类）中指定名称的字段赋值
     */
    public static void setFieldValue(Object obj, String fieldName, Object value) {
        try {
            getField(obj, fieldName).set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The runtime class is searched before each superclass, so a field redeclared lower in the
     * hierarchy shadows a parent field of the same name; a null obj fails with
     * NullPointerException at getClass.
     */
    private static Field getField(Object obj, String fieldName) {
        for (Class<?> clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // 继续在父类中查找
            }
        }
        throw new IllegalArgumentException(obj.getClass().getName() + " has no field " + fieldName);
    }
}
