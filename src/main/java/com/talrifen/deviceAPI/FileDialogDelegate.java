package com.talrifen.deviceAPI;

import android.content.Intent;

/**
 * Handed in through TalrifenActivity.setFileDialogDelegate, before its request is started.
 */
public interface FileDialogDelegate {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
