package com.talrifen.permission;

import org.json.JSONObject;

/**
 * Implemented by whoever asks the permission manager: the kept request data comes back here
 * once every requested permission is granted.
 */
public interface TalrifenPermissionListener {
    void onPermissionGranted(JSONObject json);
}
