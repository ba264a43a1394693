package com.talrifen.plugin;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenApplication;
import com.talrifen.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The entry the engine calls for its plug-in objects. A plug-in is made by class name on the first
 * call for its object id, gets the application of the given key (or the main one) and its init,
 * and stays live until it is released.
 */
public class TalrifenPluginManager {
    private static final String LOG_TAG = "TalrifenPluginManager";
    private static TalrifenPluginManager INSTANCE = null;

    private final Map<String, TalrifenPlugin> plugins = new LinkedHashMap<>();

    public static synchronized TalrifenPluginManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TalrifenPluginManager();
        }
        return INSTANCE;
    }

    public TalrifenActivity getActivity() {
        return TalrifenActivity.getInstance();
    }

    /**
     * Returns the live plug-in of the object id, or makes it and runs its init with the json text
     * (none gives an empty object). Null when the class can't be made.
     */
    public TalrifenPlugin init(String appKey, String className, String objectId, String jsonText) {
        TalrifenPlugin plugin;
        JSONObject initData;
        synchronized (this) {
            plugin = plugins.get(objectId);
            if (plugin != null) {
                return plugin;
            }
            try {
                initData = jsonText == null || jsonText.isEmpty() ? new JSONObject() : new JSONObject(jsonText);
                plugin = (TalrifenPlugin) Class.forName(className).getConstructor(String.class).newInstance(objectId);
            } catch (Exception e) {
                Log.e(LOG_TAG, "can't create " + className + ": " + e);
                return null;
            }
            TalrifenApplication application = Talrifen.getInstance().getApplication(appKey);
            plugin.setApplication(application != null ? application : Talrifen.getInstance().getMainApplication());
            plugins.put(objectId, plugin);
        }
        plugin.init(initData);
        return plugin;
    }

    /**
     * Runs the plug-in's execute with the method named in the json text
     * {"method": ..., "params": {...}} and the whole object. False when nothing ran.
     */
    public boolean execute(String appKey, String className, String objectId, String jsonText) {
        TalrifenPlugin plugin = init(appKey, className, objectId, null);
        if (plugin == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(jsonText);
            plugin.execute(json.getString("method"), json);
            return true;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "execute " + objectId + ": " + e);
            return false;
        }
    }

    /** Runs the plug-in's release and forgets it; a later call makes a new one. */
    public void release(String objectId, String jsonText) {
        TalrifenPlugin plugin;
        synchronized (this) {
            plugin = plugins.remove(objectId);
        }
        if (plugin == null) {
            return;
        }
        try {
            plugin.release(jsonText == null || jsonText.isEmpty() ? new JSONObject() : new JSONObject(jsonText));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "release " + objectId + ": " + e);
        }
    }

    /** The first live plug-in of the class, or null. */
    public synchronized TalrifenPlugin getPlugin(Class<?> clazz) {
        for (TalrifenPlugin plugin : plugins.values()) {
            if (plugin.getClass() == clazz) {
                return plugin;
            }
        }
        return null;
    }
}
