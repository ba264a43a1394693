package com.talrifen;

/**
 * One application run by the engine, known by its key. It is initialized once a layout has
 * loaded it into the engine.
 */
public class TalrifenApplication {
    private final String key;
    private TalrifenActivity mainActivity = null;
    private boolean initialized = false;

    public TalrifenApplication(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setMainActivity(TalrifenActivity activity) {
        this.mainActivity = activity;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public TalrifenResourceManager getResourceManager() {
        return Talrifen.getInstance().getResourceManager();
    }

    /** Loads this application from the local project folder into the engine. */
    public void load() {
        Native.loadApplication(key, getResourceManager().getLocalProjectPath());
        initialized = true;
    }

    public void destroy() {
        Native.unloadApplication(key);
        initialized = false;
    }

    public void sendDeviceEvent(String objectId, String eventName, String jsonText) {
        Native.sendDeviceEvent(key, objectId, eventName, jsonText);
    }

    public void sendTalrifenEvent(String eventName, String script, String arg) {
        Native.sendTalrifenEvent(key, eventName, script, arg);
    }
}
