package com.talrifen.event;

/**
 * Hands the engine's user notifications on to the handler the application set.
 */
public final class TalrifenEventManager {
    private static TalrifenEventHandler eventHandler = null;

    private TalrifenEventManager() {}

    public static void setEventhandler(TalrifenEventHandler handler) {
        eventHandler = handler;
    }

    /** Called by the engine; dropped while no handler is set. */
    public static void onUserNotify(int nNotifyID, String strMessage) {
        TalrifenEventHandler handler = eventHandler;
        if (handler != null) {
            handler.onUserNotify(nNotifyID, strMessage);
        }
    }
}
