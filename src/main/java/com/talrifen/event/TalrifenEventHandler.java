/*
 * Receives each user notification that TalrifenEventManager forwards, with its id and message.
 */
package com.talrifen.event;

public interface TalrifenEventHandler {
    void onUserNotify(int nNotifyID, String strMessage);
}
