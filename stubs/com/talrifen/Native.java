// Stand-in for the framework's native engine (renderer and script engine reached through JNI),
// which is not part of this project: it records what the Java side hands it, in order, and
// keeps the XPush connections so that connect, command and disconnect answer from that state.
package com.talrifen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Native {
    private static final List<String> calls = new ArrayList<>();
    private static final Set<Long> connected = new HashSet<>();

    private Native() {}

    private static synchronized void record(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(sb.length() == 0 ? "" : " ").append(part);
        }
        calls.add(sb.toString());
    }

    /** What the engine was handed so far, one line a call. */
    public static synchronized List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    public static synchronized void clearCalls() {
        calls.clear();
    }

    public static void loadApplication(String key, String projectPath) {
        record("loadApplication", key, projectPath);
    }

    public static void unloadApplication(String key) {
        record("unloadApplication", key);
    }

    public static void sendDeviceEvent(String key, String objectId, String eventName, String json) {
        record("sendDeviceEvent", key, objectId, eventName, json);
    }

    public static void sendTalrifenEvent(String key, String name, String script, String arg) {
        record("sendTalrifenEvent", key, name, script, arg);
    }

    public static void sendKeyEvent(String key, int keyCode, int action) {
        record("sendKeyEvent", key, keyCode, action);
    }

    public static void drawWindow(String key) {
        record("drawWindow", key);
    }

    public static void screenRotated(int rotation) {
        record("screenRotated", rotation);
    }

    public static void clipboardChanged(String key) {
        record("clipboardChanged", key);
    }

    public static void TalrifenConfigMode() {
        record("TalrifenConfigMode");
    }

    public static void ShowErrorMsg() {
        record("ShowErrorMsg");
    }

    public static void DesktopMode() {
        record("DesktopMode");
    }

    public static synchronized boolean XPushNativeIsConnected(long handle) {
        return connected.contains(handle);
    }

    public static synchronized boolean XPushNativeConnect(long handle, String user, String session, String project) {
        record("XPushNativeConnect", handle, user, session, project);
        return connected.add(handle);
    }

    public static synchronized void XPushNativeDisconnect(long handle, boolean isNormal) {
        record("XPushNativeDisconnect", handle, isNormal);
        connected.remove(handle);
    }

    /** A command is accepted on a connected handle for a non-empty message. */
    public static synchronized boolean XPushNativeCommand(long handle, String type, String message) {
        record("XPushNativeCommand", handle, type, message);
        return connected.contains(handle) && message != null && message.length() > 0;
    }

    public static void XPushNativeRequestMessage(long handle, String type, Object[] messages) {
        record("XPushNativeRequestMessage", handle, type, Arrays.toString(messages));
    }
}
