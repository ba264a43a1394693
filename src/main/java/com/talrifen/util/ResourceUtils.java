package com.talrifen.util;

import android.content.Context;

import com.talrifen.Talrifen;

/**
 * Finds the application's resources by the framework's names: the resource of a type and an
 * index is named "talrifen_" + type + "_" + index, e.g. talrifen_layout_0 or talrifen_id_4.
 */
public final class ResourceUtils {
    private static final ResourceUtils INSTANCE = new ResourceUtils();

    private ResourceUtils() {}

    public static ResourceUtils getInstance() {
        return INSTANCE;
    }

    /** Returns 0 when the application has no such resource. */
    public int getResourceID(int index, String type) {
        Context context = Talrifen.getInstance().getContext();
        return context.getResources().getIdentifier("talrifen_" + type + "_" + index, type, context.getPackageName());
    }
}
