package com.pelbevia.client.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.Field;

/**
 * Reflection helpers for filling config objects from text.
 */
public class ReflectionUtils {
    private static final Logger log = LoggerFactory.getLogger(ReflectionUtils.class);

    /**
     * Sets the field of that name (declared in the target's class or a superclass) to the value
     * converted to the field's type (String, int, long, short, byte, boolean, double, float,
     * their wrappers, char). An empty value sets a wrapper or String field to null and leaves a
     * primitive field unchanged. An unknown field or a value that cannot be converted is logged
     * and skipped.
     */
    public static void setFieldValueToFieldType(Object target, String fieldName, String value) {
        // The lookup includes private fields of superclasses, not only public ones.
        Field field = findField(target.getClass(), fieldName);
        if (field == null) {
            log.warn("no field [{}] in {}", fieldName, target.getClass().getName());
            return;
        }
        try {
            Object converted = convert(field.getType(), value);
            // An empty value converts to null, and a primitive field cannot hold null (Field.set
            // would throw), so the field keeps its value.
            if (converted == null && field.getType().isPrimitive()) {
                return;
            }
            // Needed for private fields, which are the usual case for config objects.
            field.setAccessible(true);
            field.set(target, converted);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            // NumberFormatException is an IllegalArgumentException, so "abc" for an int field
            // lands here and the field is left unchanged.
            log.warn("cannot set field [{}] to [{}]", fieldName, value, e);
        }
    }

    private static Field findField(Class<?> clazz, String fieldName) {
        // The first declaration found wins, so a subclass field hides a superclass field of the
        // same name; the walk stops before Object.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Object convert(Class<?> type, String value) {
        if (type == String.class) {
            // A String field takes the value as given, before the empty check, so "" and null are
            // stored as they are.
            return value;
        }
        if (value == null || value.isEmpty()) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        }
        if (type == short.class || type == Short.class) {
            return Short.valueOf(value);
        }
        if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            // Boolean.valueOf is true only for "true" in any case; any other text gives false,
            // never an error.
            return Boolean.valueOf(value);
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(value);
        }
        if (type == float.class || type == Float.class) {
            return Float.valueOf(value);
        }
        if (type == char.class || type == Character.class) {
            // Only the first character is used: "abc" sets 'a'.
            return value.charAt(0);
        }
        throw new IllegalArgumentException("unsupported field type " + type.getName());
    }
}
