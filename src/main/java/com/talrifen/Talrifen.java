package com.talrifen;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The framework of this process: its context, its resources and the applications it runs, by
 * name. The first application created is the main one while it is kept.
 */
public final class Talrifen {
    private static Talrifen INSTANCE = null;

    private final Context context;
    private final Map<String, TalrifenApplication> applications = new LinkedHashMap<>();
    private boolean initialized = false;

    private Talrifen(Context context) {
        this.context = context;
    }

    /** The first call keeps the application context of the given one. */
    public static synchronized Talrifen getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new Talrifen(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public static synchronized Talrifen getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public synchronized void initialize() {
        getResourceManager();
        initialized = true;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public TalrifenResourceManager getResourceManager() {
        return TalrifenResourceManager.createInstance(context);
    }

    /** True when a configuration has been installed, i.e. the archive info exists. */
    public boolean existConfig() {
        return getResourceManager().existArchiveInfo();
    }

    public synchronized TalrifenApplication getApplication(String name) {
        return applications.get(name);
    }

    public synchronized TalrifenApplication newApplication(String name) {
        TalrifenApplication application = new TalrifenApplication(name);
        applications.put(name, application);
        return application;
    }

    public synchronized void releaseApplication(TalrifenApplication application) {
        applications.remove(application.getKey());
    }

    public synchronized TalrifenApplication getMainApplication() {
        return applications.isEmpty() ? null : new ArrayList<>(applications.values()).get(0);
    }
}
