/*
 * Calls methods, constructors and static fields by name through Java reflection. Every helper
 * catches the reflective exceptions, prints them and returns null (or 0 and "" from the typed
 * field getters), so callers see a missing method or class as a null result rather than an
 * exception. Lookups use getMethod, getConstructor and getField, which find only public members,
 * inherited ones included. Helpers that take explicit parameter types can reach methods with
 * primitive parameters, while the vararg helper derives the types from the arguments themselves.
 */
package com.htc.doze.util;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reflection {

    /**
     * Calls a public no-argument method; object is null for a static method.
     */
    private static Object invokeNoArgs(Class cls, Object object, String methodName){
        Object result = null;
        try {
            result = cls.getMethod(methodName).invoke(object);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static Object invokeVarArgs(Class cls, Object object, String methodName, Object... varargs){
        Object result = null;
        try {
            // Each parameter type is its argument's runtime class, so an Integer argument is
            // looked up as Integer, not int, and matches only a method declaring Integer;
            // invokeWithTypes is the route to primitive parameters. A null varargs array means no
            // parameter types.
            Class[] types = null;
            if (varargs != null) {
                types = new Class[varargs.length];
                for (int i = 0; i < varargs.length; i++) {
                    types[i] = varargs[i].getClass();
                }
            }
            Method method = cls.getMethod(methodName, types);
            result = method.invoke(object, varargs);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Object invoke(Object object, String methodName){
        // Uses the object's runtime class, so the method must be public on that class or on one it
        // inherits from.
        return invokeNoArgs(object.getClass(), object, methodName);
    }

    private static Object invokeWithTypes(Class cls, Object object, String methodName, Class<?>[] types, Object... varargs){
        Object result = null;
        try {
            // The types are given explicitly and invoke unboxes the arguments; for example,
            // int.class with an Integer 3 calls m(int) with 3.
            result = cls.getMethod(methodName,types).invoke(object,varargs);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static Object invokeWithTypesOn(Object object, String methodName, Class<?>[] types, Object... varargs){
        return invokeWithTypes(object.getClass(), object, methodName, types, varargs);
    }

    public static Object invokeWithInt(Object object,String methodName,int param){
        // Looks up methodName(int) on the object's class and passes param boxed, which invoke
        // unboxes.
        return invokeWithTypesOn(object, methodName, new Class[]{int.class},param);
    }

    public static Object invokeWithBoolean(Object object,String methodName,boolean param){
        return invokeWithTypesOn(object, methodName, new Class[]{boolean.class},param);
    }

    public static Object invokeStatic(String cls, String methodName){
        Object result = null;
        try {
            // The target is null because the method is static.
            result = invokeNoArgs(Class.forName(cls), null, methodName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Object invokeStaticVarArgs(String cls, String methodName, Object... varargs){
        Object result = null;
        try {
            result = invokeVarArgs(Class.forName(cls), null, methodName, varargs);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Object newInstance(String cls, Object param){
        Object result = null;
        try {
            // Looks up a public constructor taking exactly one Context and passes param to it.
            Class[] types = new Class[]
                    {   Class.forName("android.content.Context"),
                    };

            result = Class.forName(cls).getConstructor(types)
                    .newInstance(param);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Object getStaticField(String cls, String fieldName){
        Object result = null;
        try {
            // A null target reads a static field.
            result = Class.forName(cls).getField(fieldName).get(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int getStaticInt(String cls, String fieldName){
        Object field = getStaticField(cls,fieldName);
        // A missing field or class gives 0, the same result as a field whose value is 0.
        return field != null ? (Integer) field : 0;
    }

    public static String getStaticString(String cls, String fieldName){
        Object field = getStaticField(cls,fieldName);
        // A missing field or class gives "".
        return field != null ? (String) field : "";
    }

    public static void invokeRegisterContentObserver(Object object, String methodName, Object... varargs){
        // The arguments must be a Uri, boolean, ContentObserver and int, in that order, to match
        // the looked-up signature.
        invokeWithTypesOn(object, methodName, new Class[]{Uri.class,boolean.class,ContentObserver.class,int.class},varargs);
    }

    public static Object invokeStaticWithResolver(String cls, String methodName, Object... varargs){
        Object result = null;
        // Targets a four-argument static method: a ContentResolver, the runtime class of the
        // second argument, then two ints, so varargs must hold exactly four values. From
        // DozeSettings this resolves to getIntForUser(ContentResolver, String, int, int).
        Class[] types = new Class[]
                {ContentResolver.class, varargs[1].getClass(),int.class,int.class
                };
        try {
           result = invokeWithTypes(Class.forName(cls), null, methodName, types, varargs);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void closeAllWindows(Object... varargs){
        // Gets the WindowManagerGlobal singleton, then calls its closeAll(IBinder, String, String)
        // with varargs, which must hold three values in that order.
        Object windowManagerGlobal = Reflection.invokeStatic("android.view.WindowManagerGlobal", "getInstance");
        Class[] types = new Class[]{IBinder.class,String.class,String.class};
        try {
            Reflection.invokeWithTypes(Class.forName("android.view.WindowManagerGlobal"), windowManagerGlobal, "closeAll", types,varargs);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
