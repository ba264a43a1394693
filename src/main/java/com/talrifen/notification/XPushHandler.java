package com.talrifen.notification;

import java.util.ArrayList;

/**
 * The push topics the push component registered, one XPushTopicInfo per engine connection.
 */
public final class XPushHandler {
    private static XPushHandler INSTANCE = null;

    private final ArrayList<XPushTopicInfo> handlerList = new ArrayList<>();

    private XPushHandler() {}

    public static synchronized XPushHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new XPushHandler();
        }
        return INSTANCE;
    }

    /** Lock this list while changing it: the platform thread walks it under its lock. */
    public ArrayList<XPushTopicInfo> getHandlerList() {
        return handlerList;
    }
}
