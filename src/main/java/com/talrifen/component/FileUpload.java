package com.talrifen.component;

import android.content.Intent;

/**
 * The upload component: the one created last receives the file chooser's result (code 1006).
 */
public abstract class FileUpload {
    private static FileUpload INSTANCE = null;

    protected FileUpload() {
        INSTANCE = this;
    }

    public static FileUpload getInstance() {
        return INSTANCE;
    }

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
