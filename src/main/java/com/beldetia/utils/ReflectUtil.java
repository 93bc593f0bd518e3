/*
 * Finds and uses constructors, methods and fields by name through Java reflection, including
 * private members and members declared on superclasses. getMethod and getField search a class and
 * then its superclass chain. invoke and the value-reading getField overloads build on them and
 * turn off access checks before use. newInstance and the static-field getField return null on
 * failure, while invoke and the instance getField wrap the exception in a RuntimeException.
 */
package com.beldetia.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {
    public static Object newInstance(String className, Class[] parameterTypes, Object[] parameters) {
        try {
            Class<?> cls = Class.forName(className);
            if (cls != null) {
                // Matches the exact parameter types in any visibility, and setAccessible lets a
                // private constructor be called; any failure, a missing class included, prints the
                // trace and yields null.
                Constructor c = cls.getDeclaredConstructor(parameterTypes);
                if (c != null) {
                    c.setAccessible(true);
                    return c.newInstance(parameters);
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return null;
    }


    public static Method getMethod(Class<?> clz, String method, Class[] parameterTypes) throws Exception {
        if (clz == null)
            return null;

        Method m;

        // Search order: this class's declared methods in any visibility, then public methods
        // including inherited ones, then the same search on the superclass. A private parent
        // method is missed by both lookups on the child and found by getDeclaredMethod on the
        // parent; reaching a class with no superclass gives null.
        try {
            m = clz.getDeclaredMethod(method, parameterTypes);
        } catch (NoSuchMethodException e) {
            try {
                m = clz.getMethod(method, parameterTypes);
            } catch (NoSuchMethodException e2) {
                if (clz.getSuperclass() == null) {
                    return null;
                }
                m = getMethod(clz.getSuperclass(), method, parameterTypes);
            }
        }

        return m;
    }

    public static Object invoke(Object obj, String method, Class[] parameterTypes, Object[] parameters) {
        try {
            // With no match, getMethod returns null and setAccessible throws NullPointerException,
            // which is wrapped like any other failure; an exception from the target method arrives
            // as InvocationTargetException inside the RuntimeException.
            Method m = getMethod(obj.getClass(), method, parameterTypes);
            m.setAccessible(true);
            return m.invoke(obj, parameters);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public static Object invoke(Object obj, String method, Class[] parameterTypes) {
        return invoke(obj, method, parameterTypes, new Object[0]);

    }

    public static Object invoke(Object obj, String method) {
        return invoke(obj, method, new Class[0], new Object[0]);
    }


    public static Field getField(Class<?> clz, String fieldName) throws Exception {
        if (clz == null) {
            return null;
        }

        Field f;

        try {
            // Same declared, then public, then superclass order as getMethod.
            f = clz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            try {
                f = clz.getField(fieldName);
            } catch (NoSuchFieldException e2) {
                if (clz.getSuperclass() == null) {
                    return null;
                }
                f = getField(clz.getSuperclass(), fieldName);
            }
        }

        return f;
    }

    public static Object getField(Object obj, String fieldName) {
        try {
            Field f = getField(obj.getClass(), fieldName);
            f.setAccessible(true);
            return f.get(obj);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object getField(String fullClassName, String fieldName) {
        try {
            Class<?> clz = Class.forName(fullClassName);
            Field f = getField(clz, fieldName);
            f.setAccessible(true);
            // A null receiver reads a static field; for an instance field get throws, and the
            // method returns null.
            return f.get(null);
        } catch (Exception ee) {
            // any failure yields null
        }
        return null;
    }

}
