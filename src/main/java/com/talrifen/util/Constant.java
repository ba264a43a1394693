package com.talrifen.util;

public final class Constant {
    private Constant() {}

    /** The bootstrap bundled as the asset archive/BOOTSTRAP_ANDROID_FILENAME. */
    public static final String BOOTSTRAP_ANDROID_FILENAME = "start_android.json";

    /** Where the asset bootstrap is copied in the local project folder. */
    public static final String BOOTSTRAP_TEMPORARY_FILENAME = "start_android.tmp";
}
