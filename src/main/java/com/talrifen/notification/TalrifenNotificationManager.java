package com.talrifen.notification;

import android.content.Context;
import android.content.Intent;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenApplication;

/**
 * Hands the data of a notification intent to the main application while events are enabled.
 */
public final class TalrifenNotificationManager {
    /** The extra of a notification intent that holds its data. */
    public static final String EXTRA_NOTIFICATION = "talrifen.notification";

    private static TalrifenNotificationManager INSTANCE = null;

    private final Context context;
    private boolean enableEvents = false;

    private TalrifenNotificationManager(Context context) {
        this.context = context;
    }

    public static synchronized TalrifenNotificationManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new TalrifenNotificationManager(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public void setEnableEvents(boolean enable) {
        enableEvents = enable;
    }

    /** Intents without notification data, and any while events are off, are ignored. */
    public void handleMessage(Intent intent) {
        if (!enableEvents || intent == null) {
            return;
        }
        String data = intent.getStringExtra(EXTRA_NOTIFICATION);
        TalrifenApplication application = Talrifen.getInstance(context).getMainApplication();
        if (data != null && application != null) {
            application.sendTalrifenEvent("_onnotification", "", data);
        }
    }
}
