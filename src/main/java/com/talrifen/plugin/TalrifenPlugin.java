package com.talrifen.plugin;

import com.talrifen.TalrifenApplication;
import com.talrifen.permission.TalrifenPermissionListener;

import org.json.JSONObject;

/**
 * Base of the plug-ins that the engine creates through the plug-in manager. Each one is known by
 * the object id the engine gave it and answers through the device events of its application.
 */
public abstract class TalrifenPlugin implements TalrifenPermissionListener {
    private final String objectId;
    private TalrifenApplication application = null;

    public TalrifenPlugin(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectId() {
        return objectId;
    }

    public TalrifenPluginManager getManager() {
        return TalrifenPluginManager.getInstance();
    }

    public TalrifenApplication getApplication() {
        return application;
    }

    public void setApplication(TalrifenApplication application) {
        this.application = application;
    }

    /** Sends the event with the json as its text to the engine object of this plug-in. */
    public void callback(String eventName, JSONObject json) {
        getApplication().sendDeviceEvent(getObjectId(), eventName, json.toString());
    }

    public abstract void init(JSONObject json);

    public abstract void execute(String method, JSONObject json);

    public abstract void release(JSONObject json);

    /** Plug-ins that ask the permission manager run their kept call here. */
    @Override
    public void onPermissionGranted(JSONObject json) {
    }
}
