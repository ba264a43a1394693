package com.talrifen.deviceAPI;

import android.content.Intent;

/**
 * Handed in through TalrifenActivity.setImagePickerDelegate, before its request is started.
 */
public interface ImagePickerDelegate {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
