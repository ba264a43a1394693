/*
 * Filters a list of runtime permissions down to the ones the app does not hold yet, so callers
 * request only those. An empty result means there is nothing to request.
 */
package com.alvavia.plugin.plugincommonlib.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    private static final String LOG_TAG = PermissionUtil.class.getSimpleName();

    public static final int REQUEST_PERMISSIONS = 9999;
    public static final int PERMISSION_ERROR = -9;

    public static synchronized List<String> hasPermissions(Context context, List<String> permissions) {
        List<String> result = new ArrayList<>();

        // API 23 이상에서만
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before API 23 permissions are granted at install time. A null context or list also
            // yields the empty list, so both cases read as fully granted.
            if (context != null && permissions != null) {
                for (String permission : permissions) {
                    if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        result.add(permission);
                    }
                }
            }
        }
        return result;
    }
}
