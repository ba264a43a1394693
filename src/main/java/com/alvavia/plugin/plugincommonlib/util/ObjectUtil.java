/*
 * Reflection and conversion helpers. They create an instance from a Class and split a Method array
 * into setter-style and getter-style groups. They also fill a map with a placeholder for each
 * declared field name it lacks, and copy key/value pairs between JSONObject and Bundle. Every
 * method is static synchronized, so all calls share the class lock and run one at a time.
 */
package com.alvavia.plugin.plugincommonlib.util;

import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectUtil {
    private final static String LOG_TAG = "ObjectUtil";
    
    /**
     * Needs an accessible no-argument constructor. Any exception, including one thrown by that
     * constructor, is caught, a message goes to standard output, and null is returned.
     */
    public synchronized static Object getObject(Class<?> className) {
        try {
            return className.newInstance();
        } catch (Exception e) {
            System.out.println("Class 를 꺼내지 못했습니다...");
            return null;
        }
    }
    
    /**
     * Keeps every method with at least one parameter, whatever its name, keyed by name. For
     * overloads, the later one in the array wins: setValue(int) then setValue(String) leaves only
     * the String version.
     */
    public synchronized static HashMap<String, Method> getSetMethod(Method[] methods) {
        HashMap<String, Method> methodsList = new HashMap<String, Method>();
        int size = methods.length;
        
        for (int methodsCnt = 0; methodsCnt < size; methodsCnt++) {
            if (0 < methods[methodsCnt].getParameterTypes().length) {
                methodsList.put(methods[methodsCnt].getName(), methods[methodsCnt]);
            }
        }

        return methodsList;
    }
    
    public synchronized static Vector<Method> getGetMethod(Method[] methods) {
        Vector<Method> methodsList = new Vector<Method>();
        int size = methods.length;

        for (int methodsCnt = 0; methodsCnt < size; methodsCnt++) {
            // Prefix test only; parameter count and return type are not checked, and input order
            // is kept.
            if (methods[methodsCnt].getName().startsWith("get")) {
                methodsList.add(methods[methodsCnt]);
            }
        }
        
        return methodsList;
    }

    /**
     * 클래스에 선언된 field 중 data 에 없는 키를 value 로 채워 준다.
     */
    public synchronized static HashMap<String, Object> missFieldFillIn(Object value, HashMap<String, Object> data, Class<?> clazz) {
        // getDeclaredFields returns this class's own fields, private and static included, but none
        // from superclasses.
        Field[] columnInfoName = clazz.getDeclaredFields();
        int columnInfoNameSize = columnInfoName.length;
        
        for (int columnCnt = 0; columnCnt < columnInfoNameSize; columnCnt++) {
            // containsKey is used, so a key already mapped to null keeps its null; data is changed
            // in place and returned.
            if (!data.containsKey(columnInfoName[columnCnt].getName())) {
                // Every missing key receives the same value object, not a copy.
                data.put(columnInfoName[columnCnt].getName(), value);
            }
        }
        
        return data;
    }
    
    public synchronized static HashMap<String, Object> missFieldFillIn(HashMap<String, Object> data, Class<?> clazz) {
        return missFieldFillIn(new String(), data, clazz);
    }
    
    /**
     * data 의 첫 값과 같은 길이의 String[] 로 빠진 field 를 채워 주는 메소드
     */
    public synchronized static HashMap<String, Object> missMFieldFillIn(HashMap<String, Object> data, Class<?> clazz) {
        // Requires a non-empty map whose first value, in HashMap iteration order, is a String[].
        // Otherwise next() or the cast throws. If that array has length 3, every missing field
        // maps to one shared String[3] of nulls, so a write through one key shows under all of
        // them.
        return missFieldFillIn(new String[((String[]) (data.values().iterator().next())).length], data, clazz);
    }

    /**
     * Copies only pairs whose value matches a listed type. Nested JSONObject, JSONArray or
     * JSONObject.NULL values are left out. The primitive casts unbox the matched wrapper.
     */
    public synchronized static Bundle jsonObjectToBundle(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            Object object = jsonObject.get(key);

            if (object instanceof String) {
                bundle.putString(key, (String) object);
            } else if (object instanceof Byte) {
                bundle.putByte(key, (byte) object);
            } else if (object instanceof Boolean) {
                bundle.putBoolean(key, (boolean) object);
            } else if (object instanceof Short) {
                bundle.putShort(key, (short) object);
            } else if (object instanceof Integer) {
                bundle.putInt(key, (int) object);
            } else if (object instanceof Float) {
                bundle.putFloat(key, (float) object);
            } else if (object instanceof Long) {
                bundle.putLong(key, (long) object);
            } else if (object instanceof Double) {
                bundle.putDouble(key, (double) object);
            } else if (object instanceof String[]) {
                bundle.putStringArray(key, (String[]) object);
            } else if (object instanceof byte[]) {
                bundle.putByteArray(key, (byte[]) object);
            } else if (object instanceof boolean[]) {
                bundle.putBooleanArray(key, (boolean[]) object);
            } else if (object instanceof short[]) {
                bundle.putShortArray(key, (short[]) object);
            } else if (object instanceof int[]) {
                bundle.putIntArray(key, (int[]) object);
            } else if (object instanceof float[]) {
                bundle.putFloatArray(key, (float[]) object);
            } else if (object instanceof long[]) {
                bundle.putLongArray(key, (long[]) object);
            } else if (object instanceof double[]) {
                bundle.putDoubleArray(key, (double[]) object);
            }
        }

        return bundle;
    }

    public synchronized static JSONObject bundleToJSONObject(Bundle bundle) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        Set<String> keys = bundle.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            // org.json's put removes the key when the value is null and throws JSONException for a
            // NaN or infinite Double.
            jsonObject.put(key, bundle.get(key));
        }

        return jsonObject;
    }
}
