package com.talrifen.deviceAPI;

import android.content.Intent;

/**
 * Handed in through TalrifenActivity.setCameraDelegate, before its request is started.
 */
public interface CameraDelegate {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
