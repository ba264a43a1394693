/*
 * Static wrappers that forward to android.util.Log only while the shared isDebugLog flag is true,
 * plus helpers that dump a Bundle, a JSON tree or a Cursor as debug-level lines. The flag is read
 * on every call, so changing it at runtime affects the next message; while it is false no method
 * touches its arguments.
 */
package com.alvavia.plugin.plugincommonlib.util;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LogUtil은 로그 출력을 조정하기 위해서 만들어진 Class입니다.<br />
 * single 턴과 같은 method 이용을 안해도 됩니다.<br />
 **/
public class LogUtil {
    /**
     * Public and non-final, so any caller can switch logging off; it starts true, so output is on
     * until something clears it.
     */
    public static boolean isDebugLog = true;
    
    /**
     * The same gate and forwarding apply to e, i, v and w; only the Log level differs.
     */
    public static void d(String tag, String msg) {
        if (true == isDebugLog) {
            Log.d(tag, msg);
        }
    }
    
    public static void e(String tag, String msg) {
        if (true == isDebugLog) {
            Log.e(tag, msg);
        }
    }
    
    public static void i(String tag, String msg) {
        if (true == isDebugLog) {
            Log.i(tag, msg);
        }
    }
    
    public static void v(String tag, String msg) {
        if (true == isDebugLog) {
            Log.v(tag, msg);
        }
    }
    
    public static void w(String tag, String msg) {
        if (true == isDebugLog) {
            Log.w(tag, msg);
        }
    }

    public static void printBundle(String tag, Bundle bundle) {
        if (true == isDebugLog) {
            // Bundle must be non-null while logging is on, since keySet is called without a check;
            // each key gives one "[ key ] = value" line.
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                Log.d(tag, "[ " + key + " ] = " + bundle.get(key));
            }
        }
    }

    /**
     * Prints only String and Integer values. Nested objects and arrays recurse through
     * printJSONObject and printJSONArray, so a deep tree prints flat with no nesting marker. Other
     * kinds, such as Boolean, Long, Double or JSONObject.NULL, are skipped silently. A
     * JSONException goes to standard error and ends the walk.
     */
    public static void printJSONObject(String tag, JSONObject jsonObject) {
        if (true == isDebugLog) {
            try {
                Iterator<String> it = jsonObject.keys();

                while (it.hasNext()) {
                    String key = it.next();
                    Object object = jsonObject.get(key);

                    if (object instanceof String) {
                        Log.d(tag, "[ " + key + " ] = " + object);
                    } else if (object instanceof Integer) {
                        Log.d(tag, "[ " + key + " ] = " + object);
                    } else if (object instanceof JSONObject) {
                        printJSONObject(tag, (JSONObject) object);
                    } else if (object instanceof JSONArray){
                        printJSONArray(tag, (JSONArray) object);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same filtering and recursion as printJSONObject, applied by index from 0 to length - 1.
     */
    public static void printJSONArray(String tag, JSONArray jsonArray) {
        if (true == isDebugLog) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    Object object = jsonArray.get(i);

                    if (object instanceof String) {
                        Log.d(tag, "[ " + android.R.attr.key + " ] = " + object);
                    } else if (object instanceof Integer) {
                        Log.d(tag, "[ " + android.R.attr.key + " ] = " + object);
                    } else if (object instanceof JSONObject) {
                        printJSONObject(tag, (JSONObject) object);
                    } else if (object instanceof JSONArray){
                        printJSONArray(tag, (JSONArray) object);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static void printCursor(String tag, Cursor cursor) {
        if (true == isDebugLog) {
            if (null != cursor) {
                Log.d(tag, "==========================================================");
                Log.d(tag, "cursor.getCount() = " + cursor.getCount());

                String columnTitles = "";

                for (int i=0; i<cursor.getColumnCount(); i++) {
                    columnTitles += cursor.getColumnName(i) + " | ";
                }

                Log.d(tag, columnTitles);
                Log.d(tag, "----------------------------------------------------------");

                // moveToNext starts from the cursor's current position, so earlier rows are
                // skipped and the cursor ends after the last row. Move it back, for example with
                // moveToPosition(-1), before reading it again.
                while (cursor.moveToNext()) {
                    String rowValues = "";
                    for (int i=0; i<cursor.getColumnCount(); i++) {
                        rowValues += cursor.getString(i) + " | ";
                    }

                    Log.d(tag, rowValues);
                }

                Log.d(tag, "----------------------------------------------------------");
            }
        }
    }
}
