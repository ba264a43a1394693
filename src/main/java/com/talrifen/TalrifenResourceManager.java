package com.talrifen;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;

/**
 * The application's resources: the local project folder the update fills, the archive info that
 * records what is installed there, and the configuration, taken from the type definition.
 */
public class TalrifenResourceManager {
    private static final String LOG_TAG = "TalrifenResourceManager";
    private static TalrifenResourceManager INSTANCE = null;

    private final Context context;
    private boolean direct = false;
    private TalrifenTypeDefinition typeDefinition = null;

    private TalrifenResourceManager(Context context) {
        this.context = context;
    }

    /** The first call keeps the application context of the given one. */
    public static synchronized TalrifenResourceManager createInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new TalrifenResourceManager(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public static synchronized TalrifenResourceManager getInstance() {
        return INSTANCE;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    public String getLocalProjectPath() {
        return new File(context.getFilesDir(), "project").getPath();
    }

    public String getArchiveInfoPath() {
        return new File(getLocalProjectPath(), "archive_info.xml").getPath();
    }

    public boolean existArchiveInfo() {
        return new File(getArchiveInfoPath()).exists();
    }

    public AssetManager getAssetManager() {
        return context.getAssets();
    }

    public synchronized void setTypeDefinition(TalrifenTypeDefinition typeDefinition) {
        this.typeDefinition = typeDefinition;
    }

    /**
     * The definition set by the last update, else the installed archive info, else an empty
     * definition with the default configuration.
     */
    public synchronized TalrifenTypeDefinition getConfig() {
        if (typeDefinition == null) {
            typeDefinition = new TalrifenTypeDefinition();
            if (existArchiveInfo()) {
                try {
                    typeDefinition.load(new File(getArchiveInfoPath()));
                } catch (Exception e) {
                    com.talrifen.util.Log.e(LOG_TAG, "archive info unreadable: " + e);
                }
            }
        }
        return typeDefinition;
    }
}
