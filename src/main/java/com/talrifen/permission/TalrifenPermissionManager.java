package com.talrifen.permission;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talrifen.TalrifenActivity;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Asks the user for the permissions the app's manifest requests and are not granted yet. The
 * asker names its class and hands in its request data; once every permission is granted the
 * asker's onPermissionGranted runs with that data.
 */
public class TalrifenPermissionManager {
    private static final String LOG_TAG = "TalrifenPermissionManager";
    public static final int REQUEST_CODE = 2006;
    private static TalrifenPermissionManager INSTANCE = null;

    private Class<?> clazz = null;
    private JSONObject json = null;

    public static synchronized TalrifenPermissionManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TalrifenPermissionManager();
        }
        return INSTANCE;
    }

    /** The class of the asker: a live plug-in of it, else its static getInstance(). */
    public void setClazz(Class<?> clazz) {
        this.clazz = clazz;
    }

    /** Keeps the request data that goes back to the asker on grant. */
    public void execute(JSONObject json) {
        this.json = json;
    }

    public boolean hasPermissions() {
        return getDeniedPermissions().isEmpty();
    }

    /** Requests the missing permissions on the UI thread of the main activity. */
    public void permissionrunUiThread() {
        final TalrifenActivity activity = TalrifenActivity.getInstance();
        final List<String> denied = getDeniedPermissions();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), REQUEST_CODE);
            }
        });
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws TalrifenPermissionException {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // An interrupted request comes back with no results.
        if (grantResults.length == 0) {
            throw new TalrifenPermissionException("permission request canceled");
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                throw new TalrifenPermissionException("permission denied: " + permissions[i]);
            }
        }
        TalrifenPermissionListener listener = getListener();
        if (listener != null) {
            listener.onPermissionGranted(json);
        }
    }

    private TalrifenPermissionListener getListener() {
        if (clazz == null) {
            return null;
        }
        Object asker = TalrifenPluginManager.getInstance().getPlugin(clazz);
        if (asker == null) {
            try {
                asker = clazz.getMethod("getInstance").invoke(null);
            } catch (Exception e) {
                Log.e(LOG_TAG, "no instance of " + clazz.getName() + ": " + e);
            }
        }
        return asker instanceof TalrifenPermissionListener ? (TalrifenPermissionListener) asker : null;
    }

    private List<String> getDeniedPermissions() {
        TalrifenActivity activity = TalrifenActivity.getInstance();
        List<String> denied = new ArrayList<>();
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                        denied.add(permission);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, e.toString());
        }
        return denied;
    }
}
