package com.talrifen.notification;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One push connection of the engine: its handle, the ids it connects with, and the messages
 * subscribed for each message type, in the order they are to be sent.
 */
public class XPushTopicInfo {
    private final long xpushHandler;
    private final String userId;
    private final String sessionId;
    private final String projectId;
    public final Map<String, List<String>> messageTypeMap = new LinkedHashMap<>();

    public XPushTopicInfo(long xpushHandler, String userId, String sessionId, String projectId) {
        this.xpushHandler = xpushHandler;
        this.userId = userId;
        this.sessionId = sessionId;
        this.projectId = projectId;
    }

    public long getXpushHandler() {
        return xpushHandler;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getProjectId() {
        return projectId;
    }
}
