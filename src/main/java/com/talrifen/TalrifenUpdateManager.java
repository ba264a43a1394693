package com.talrifen;

import com.talrifen.util.Constant;
import com.talrifen.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the update of the project's resources with the default handler and tells its listeners
 * how far it is.
 */
public class TalrifenUpdateManager {
    private static final String LOG_TAG = "TalrifenUpdateManager";
    private static TalrifenUpdateManager INSTANCE = null;

    /** Receives the progress of the update, on the updating thread. */
    public interface UpdateStateListener extends EventListener {
        void onUpdateState(TalrifenUpdateStateEvent event);
    }

    private final TalrifenUpdateHandler handler = new TalrifenDefaultUpdateHandler();
    private final List<UpdateStateListener> listeners = new CopyOnWriteArrayList<UpdateStateListener>();
    private String projectURL = null;
    private String updateType = null;

    private TalrifenUpdateManager() {
    }

    public static synchronized TalrifenUpdateManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TalrifenUpdateManager();
        }
        return INSTANCE;
    }

    public void addUpdateStateListener(UpdateStateListener listener) {
        listeners.add(listener);
    }

    public void removeUpdateStateListener(UpdateStateListener listener) {
        listeners.remove(listener);
    }

    public void fireUpdateState(TalrifenUpdateStateEvent event) {
        for (UpdateStateListener listener : listeners) {
            listener.onUpdateState(event);
        }
    }

    public String getOsType() {
        return "android";
    }

    /** "tablet" from a smallest width of 600dp, else "phone". */
    public String getDeviceType() {
        int smallestWidth = Talrifen.getInstance().getContext().getResources().getConfiguration().smallestScreenWidthDp;
        return smallestWidth >= 600 ? "tablet" : "phone";
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    /** The folder the resources are downloaded from. */
    public String getProjectURL() {
        return projectURL;
    }

    public void setProjectURL(String projectURL) {
        this.projectURL = projectURL;
    }

    /**
     * Updates the local project from the bootstrap: an http(s) URL is read from the server, any
     * other value as a local definition file, and none means the bundled bootstrap asset. The
     * resources found new or outdated are downloaded into the local project folder, then the new
     * definition is saved as the archive info that the next update compares against.
     */
    public synchronized void update(String bootstrapURL) throws TalrifenUpdateException {
        TalrifenResourceManager resourceManager = Talrifen.getInstance().getResourceManager();
        List<TalrifenUpdateResource> resources = new ArrayList<TalrifenUpdateResource>();
        if (bootstrapURL == null) {
            handler.syncFromAsset("archive/" + Constant.BOOTSTRAP_ANDROID_FILENAME, resources);
        } else if (bootstrapURL.startsWith("http://") || bootstrapURL.startsWith("https://")) {
            handler.sync(bootstrapURL, resources);
        } else {
            handler.syncFromLocal(bootstrapURL, resources);
        }
        Log.i(LOG_TAG, "resources to update: " + resources.size());

        for (TalrifenUpdateResource resource : resources) {
            handler.download(resource, resourceManager.getLocalProjectPath());
            handler.success(resource);
        }

        try {
            resourceManager.getConfig().save(new File(resourceManager.getArchiveInfoPath()));
        } catch (IOException e) {
            throw new TalrifenUpdateException(e);
        }
    }
}
