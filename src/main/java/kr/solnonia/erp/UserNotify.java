/*
 * Event handler that registers itself as the host activity's listener when created, if an activity
 * instance exists. It only logs each user notification's id and message.
 */
package kr.solnonia.erp;

import android.util.Log;

import com.talrifen.TalrifenActivity;
import com.talrifen.event.TalrifenEventHandler;

public class UserNotify implements TalrifenEventHandler {
    public UserNotify() {
        Log.d("UserNotify", "<init>");
        if(TalrifenActivity.getInstance() != null)
            TalrifenActivity.getInstance().setTalrifenEventListener(this);
    }

    @Override
    public void onUserNotify(int nNotifyID, String strMessage) {
        Log.d("UserNotify", "onUserNotify nNotifyID : " + nNotifyID + " strMessage : " + strMessage);
    }
}
