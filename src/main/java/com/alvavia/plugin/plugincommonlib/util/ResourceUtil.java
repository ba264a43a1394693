/*
 * Reads a raw resource fully into memory and returns it as a string decoded with the platform
 * default charset.
 */
package com.alvavia.plugin.plugincommonlib.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceUtil {
    protected static final String LOG_TAG = ResourceUtil.class.getSimpleName();

    public static synchronized String readResource(Context context, int resId) {
        InputStream input = context.getResources().openRawResource(resId);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // Copies one byte per read until read returns -1. On an IOException the stack trace is
            // printed and whatever was read so far is returned.
            for (int value = input.read(); value != -1; value = input.read()) {
                output.write(value);
            }
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return output.toString();
    }
}
