/*
 * Plugin for general app calls from the host. callMethod with serviceid callMethodTest echoes back
 * param.sValue, and getToken fetches the Firebase Cloud Messaging token asynchronously. Results go
 * out as _oncallback events through send, tagged with mServiceId, which send clears afterwards.
 * sendResume and sendPermissionResult emit their own events with fixed svcid values and leave
 * mServiceId untouched.
 */
package kr.solnonia.erp;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.talrifen.TalrifenActivity;
import com.talrifen.plugin.TalrifenPlugin;

import org.json.JSONObject;

public class StandardObject extends TalrifenPlugin {
    private final String LOG_TAG = getClass().getSimpleName();
    private static final String METHOD_CALLMETHOD = "callMethod";
    private static final String ON_CALLBACK = "_oncallback";
    private static final String ON_PERMISSION_RESULT = "_onpermissionresult";
    private static final String ON_RESUME = "_onresume";
    private static final String SVCID = "svcid";
    private static final String RETVAL = "returnvalue";
    private static final String REASON = "reason";
    public static final int CODE_SUCCES = 0;
    public static final int CODE_ERROR = -1;
    public static final int CODE_PERMISSION_ERROR = -9;

    private JSONObject mParamData = null;
    private String mServiceId = "";

    /**
     * Holds the host activity cast to TalrifenActivityExt; the cast throws if a different activity
     * class is current.
     */
    private TalrifenActivityExt mActivity = null;

    public StandardObject(String objectId) {
        super(objectId);

        mActivity = (TalrifenActivityExt) TalrifenActivity.getInstance();
    }

    /**
     * Fires _onresume with svcid onResume, reason 0 and an empty return value. Errors are
     * swallowed, and true is returned either way.
     */
    public boolean sendResume() {
        JSONObject object = new JSONObject();
        try {
            object.put(SVCID, "onResume");
            object.put(REASON, 0);
            object.put(RETVAL, "");
            callback(ON_RESUME, object);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Fires _onpermissionresult with svcid always onPermissionResult, plus the given reason and
     * value. Errors are swallowed.
     */
    public boolean sendPermissionResult(String serviceId, int reason, Object retval) {
        JSONObject object = new JSONObject();
        try {
            object.put(SVCID, "onPermissionResult");
            object.put(REASON, reason);
            object.put(RETVAL, retval);
            callback(ON_PERMISSION_RESULT, object);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Reports the current call under _oncallback and then nulls mServiceId. Failures while
     * building or sending are ignored, and true is still returned.
     */
    public boolean send(int reason, Object retval) {
        JSONObject object = new JSONObject();
        try {
            object.put(SVCID, mServiceId);
            object.put(REASON, reason);
            object.put(RETVAL, retval);
            callback(ON_CALLBACK, object);
        } catch (Exception e) {
        } finally {
            mServiceId = null;
        }
        return true;
    }

    @Override
    public void execute(String method, JSONObject jsonObject) {
        Log.e(">> execute", ">> method : " + method);

        // Reset first, so a call whose serviceid cannot be read does not report under the previous
        // call's id.
        mServiceId = "";

        if (method.equals(METHOD_CALLMETHOD)) {
            try {

                JSONObject params = jsonObject.getJSONObject("params");
                mServiceId = params.getString("serviceid");
                try {
                    if (mServiceId.equals("callMethodTest")) { // Call/return test
                        JSONObject p = params.getJSONObject("param");
                        String strPingPongTest = p.getString("sValue");

                        if(strPingPongTest != null)
                            send(CODE_SUCCES, strPingPongTest);
                        else{
                            send(CODE_ERROR, "");
                        }

                    }
                    else if (mServiceId.equals("getToken")) {
                        // The listener runs after execute has returned. send then reads
                        // mServiceId, which still holds getToken unless another execute call reset
                        // it in the meantime. A failed task is reported as CODE_ERROR with the
                        // exception text.
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (!task.isSuccessful()) {
                                    Log.w("FCM Log", "getInstanceId faild", task.getException());
                                    send(CODE_ERROR, "getToken:" + task.getException()); // fail
                                    return;
                                }
                                String token = task.getResult();

                                Log.d("FCM Log", "FCM 토근 수신");
                                send(CODE_SUCCES, token);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Both catch blocks report CODE_ERROR with the message prefixed by
                    // callMethod:. A service id that matches neither branch sends nothing.
                    send(CODE_ERROR, "callMethod:" + e.getMessage()); // fail
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(CODE_ERROR, "callMethod:" + e.getMessage()); // fail
            }
        }
    }

    @Override
    public void init(JSONObject jsonObject) {
    }

    @Override
    public void release(JSONObject jsonObject) {
    }
}
