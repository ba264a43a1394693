/*
 * Hosts a platform application in an Android activity. onCreate gets or creates a
 * TalrifenApplication from the Talrifen singleton, applies the configured theme, inflates the
 * layout, binds the Bluetooth LE service and loads the application into the layout view. onPause
 * and onResume undo and redo each other's work: keyboard, orientation listener, download receiver,
 * push connections, notification events, and finally the native pausePlatform or resumePlatform
 * call. Results from permission requests and started activities are routed by request code to
 * delegates supplied through setters. Bluetooth service messages arrive at
 * BluetoothLEMessageHandler, which turns them into JSON device events for the application.
 */
package com.talrifen;

import android.app.Activity;
import android.app.DownloadManager;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.talrifen.component.FileDownload;
import com.talrifen.component.FileDownloadReceiver;
import com.talrifen.component.FileUpload;
import com.talrifen.deviceAPI.BluetoothLEAdapterService;
import com.talrifen.deviceAPI.BluetoothLEConstants;
import com.talrifen.deviceAPI.CameraDelegate;
import com.talrifen.deviceAPI.FileDialogDelegate;
import com.talrifen.deviceAPI.ImagePickerDelegate;
import com.talrifen.event.TalrifenEventHandler;
import com.talrifen.event.TalrifenEventManager;
import com.talrifen.notification.TalrifenNotificationManager;
import com.talrifen.notification.XPushHandler;
import com.talrifen.notification.XPushTopicInfo;
import com.talrifen.permission.TalrifenPermissionException;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.util.Log;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ScreenOrientationListener;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenLayout;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.webview.TalrifenWebView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * ClassName : com.talrifen.TalrifenActivity
 * Description : Main Activity for talrifen application
 * </pre>
 */
@SuppressWarnings("deprecation")
public class TalrifenActivity extends FragmentActivity {

    /**
     * Every newly constructed activity overwrites the static reference returned by getInstance, so
     * it points at the latest activity object, even before that object's onCreate has run.
     */
    public TalrifenActivity() {
        INSTANCE = this;
    }

    private static final String LOG_TAG = "TalrifenActivity";
    /**
     * Static, so it is shared by all activity objects. Receivers are added here just before
     * registerReceiver and removed just before unregisterReceiver, so checking membership first
     * keeps unregisterReceiver from being called on a receiver that is not registered, which
     * Android rejects with IllegalArgumentException.
     */
    private static List<BroadcastReceiver> receivers = new ArrayList<>();

    private static TalrifenActivity INSTANCE = null;

    /**
     * Set by createTalrifenApplication during onCreate. The lifecycle and event methods below
     * dereference it without a check, so they rely on onCreate having run first.
     */
    private TalrifenApplication talrifenApplication = null;
    /**
     * Null until onServiceConnected delivers the bound service. Reset to null by
     * onServiceDisconnected and at the end of onDestroy.
     */
    private BluetoothLEAdapterService bluetooth_le_adapter_service;
    /**
     * The web view and the three delegates are supplied from outside through the setters below.
     * onActivityResult and onRequestPermissionsResult call them by request code, so each must be
     * set before its request is started.
     */
    TalrifenWebView talrifenWebView;
    FileDownloadReceiver fileDownloadReceiver = null;
    FileDialogDelegate fileDialogDelegate;
    ImagePickerDelegate imagePickerDelegate;
    CameraDelegate cameraDelegate;
    /**
     * True after onPause or onDestroy and false after onResume. The network receiver reads it to
     * choose between recovering and dropping push connections.
     */
    private boolean paused;
    /**
     * Created and registered once in the first onResume. It stays registered while paused and is
     * unregistered only in onDestroy.
     */
    XPushNetworkConnectionIntentReceiver xPushNetworkConnectionIntentReceiver = null;

    public BluetoothLEAdapterService getBluetoothLEadapterService() {
        return bluetooth_le_adapter_service;
    }

    public void setBluetoothLEadapterService(BluetoothLEAdapterService bluetooth_le_adapter_service) {
        this.bluetooth_le_adapter_service = bluetooth_le_adapter_service;
    }

    /**
     * The service field is null until the binding completes, so callers must wait for
     * onServiceConnected.
     */
    public boolean isEnabledTXNotification() {
        return bluetooth_le_adapter_service.isEnabledTXNotification();
    }

    public TalrifenApplication getTalrifenApplication() {
        return talrifenApplication;
    }

    protected TalrifenApplication createTalrifenApplication() {
        // A labelRes of 0 means the manifest gives no label resource, and the application is then
        // named "default".
        final int label = getApplicationContext().getApplicationInfo().labelRes;
        final String appname = label != 0 ? getApplicationContext().getString(label) : "default";
        return createTalrifenApplication(appname);
    }

    protected TalrifenApplication createTalrifenApplication(String appname){
        // The singleton is obtained with the application context and initialized at most once
        // before any application lookup.
        Talrifen.getInstance(getApplicationContext());
        if(!Talrifen.getInstance().isInitialized()) {
            Talrifen.getInstance().initialize();
        }
        // Three outcomes: no application with this name, so a new one is made under the plain
        // name; an existing one that is not yet initialized, which is reused; or an initialized
        // one, which is left alone and a new one is made under a unique name. For appname "demo",
        // that name is "demo@" followed by the current time in milliseconds.
        talrifenApplication = Talrifen.getInstance().getApplication(appname);
        if((talrifenApplication != null) && talrifenApplication.isInitialized()) {
            String uniqueAppname = appname + "@" + new Date().getTime();
            talrifenApplication = Talrifen.getInstance().newApplication(uniqueAppname);
        }
        if(talrifenApplication == null) {
            talrifenApplication = Talrifen.getInstance().newApplication(appname);
        }
        // The chosen application is tied to this activity before it is returned.
        talrifenApplication.setMainActivity(this);
        return talrifenApplication;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Repeated here because createTalrifenApplication is skipped when the field is already
        // set, and the singleton must be initialized in either case.
        Talrifen.getInstance(getApplicationContext());
        if(!Talrifen.getInstance().isInitialized()) {
            Talrifen.getInstance().initialize();
        }
        if (talrifenApplication == null) {
            // A launching intent may name the application through the "KeyName" extra. Without it,
            // the name comes from the manifest label.
            final String appname = getIntent().getStringExtra("KeyName");
            if (appname == null) {
                createTalrifenApplication();
            } else {
                createTalrifenApplication(appname);

            }
        }

        TalrifenResourceManager resMgr = talrifenApplication.getResourceManager();

        // Theme value 1 selects a dark system theme and 2 a light one, each picking the newest
        // family the API level offers. Any other value keeps the theme declared for the activity.
        if (resMgr.getConfig().getApplicationConfig().getTheme() == 1) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                setTheme(android.R.style.Theme_Material);
            } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                setTheme(android.R.style.Theme_Holo);
            } else {
                setTheme(android.R.style.Theme_Black);
            }
        }
        else if(resMgr.getConfig().getApplicationConfig().getTheme() == 2){
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                setTheme(android.R.style.Theme_Material_Light);
            } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                setTheme(android.R.style.Theme_Holo_Light);
            } else {
                setTheme(android.R.style.Theme_Light);
            }
        }

        // requestWindowFeature must run before setContentView, or Android throws
        // AndroidRuntimeException. setContentView must run after setTheme, so the views take the
        // chosen theme, and before the findViewById below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtils.getInstance().getResourceID(0, "layout"));

        // With notifications enabled, events are switched on and the launching intent is passed to
        // the manager, so a notification that started the activity is handled at once.
        if(resMgr.getConfig().enableNotification()) {
            TalrifenNotificationManager manager = TalrifenNotificationManager.getInstance(this);
            manager.setEnableEvents(true);

            manager.handleMessage(getIntent());
        }

        // BIND_AUTO_CREATE starts the service if it is not already running. The binding completes
        // asynchronously through service_connection, so the service field is still null when
        // onCreate returns.
        Intent gattServiceIntent = new Intent(this, BluetoothLEAdapterService.class);
        bindService(gattServiceIntent, service_connection, BIND_AUTO_CREATE);

        TalrifenLayout talrifenLayout = findViewById(ResourceUtils.getInstance().getResourceID(4,"id"));
        // The application is loaded into the layout view as the last step, after the theme, the
        // content view and the service binding request.
        talrifenLayout.loadApplication(talrifenApplication);
    }

    @Override
    protected void onDestroy() {
        Log.e(LOG_TAG, "TalrifenActivity onDestroy()");
        paused = true;

        // The network receiver lives until destruction, so it is unregistered here rather than in
        // onPause.
        if(xPushNetworkConnectionIntentReceiver != null) {
            if (receivers.contains(xPushNetworkConnectionIntentReceiver)) {
                receivers.remove(xPushNetworkConnectionIntentReceiver);
                unregisterReceiver(xPushNetworkConnectionIntentReceiver);
            }
        }
        // The application is destroyed and then released from the singleton.
        talrifenApplication.destroy();

        if(talrifenApplication != null) {
            Talrifen.getInstance().releaseApplication(talrifenApplication);
        }

        // After the application is gone, any clip change listener still attached to the main view
        // is removed.
        TalrifenLayout talrifenLayout = findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));

        if(talrifenLayout != null) {
            TalrifenView mainview = talrifenLayout.getMainView();
            if (mainview != null && mainview.getClipChangeListener() != null) {
                mainview.ClipChangeRemoveListener();
            }
        }

        super.onDestroy();
        // The service is unbound after super.onDestroy. The field is cleared by hand because
        // onServiceDisconnected runs only when the service is lost, not on a normal unbind.
        unbindService(service_connection);
        bluetooth_le_adapter_service = null;
    }

    @Override
    protected void onPause() {
        Log.e(LOG_TAG, "TalrifenActivity onPause()");
        super.onPause();

        paused = true;

        final TalrifenLayout talrifenLayout = findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the soft keyboard through the layout's window token so that it does not stay open
        // over other windows.
        imm.hideSoftInputFromWindow(talrifenLayout.getWindowToken(), 0);

        ScreenOrientationListener.getInstance().stopListening(this);

        // The download receiver is handled only while a FileDownload instance exists. The field is
        // reset to null so that onResume registers a fresh receiver.
        if(FileDownload.getInstance() != null) {
            if (fileDownloadReceiver != null) {
                if(receivers.contains(fileDownloadReceiver)) {
                    receivers.remove(fileDownloadReceiver);
                    unregisterReceiver(fileDownloadReceiver);
                    fileDownloadReceiver = null;
                }
            }
        }

        // Connected push handlers are dropped 100 ms later on the platform thread as a normal
        // disconnect. onResume calls recoverPush to restore them.
        disconnectPush(100, true);

        if (talrifenApplication.getResourceManager().getConfig().enableNotification()) {
            TalrifenNotificationManager.getInstance(this).setEnableEvents(false);
        }

        // The native platform is paused only after the receivers, listeners and push connections
        // above have been released.
        pausePlatform(talrifenApplication.getKey(), talrifenLayout.getMainView());
    }

    @Override
    protected void onResume() {
        Log.e(LOG_TAG, "TalrifenActivity onResume()");
        super.onResume();

        paused = false;

        if (talrifenApplication.getResourceManager().getConfig().enableNotification()) {
            TalrifenNotificationManager.getInstance(this).setEnableEvents(true);
        }

        // The receiver is created only on the first resume. Later resumes find it still
        // registered, because onPause leaves it in place.
        if(this.xPushNetworkConnectionIntentReceiver == null) {
			this.xPushNetworkConnectionIntentReceiver = new XPushNetworkConnectionIntentReceiver();
            receivers.add(this.xPushNetworkConnectionIntentReceiver);
            registerReceiver(this.xPushNetworkConnectionIntentReceiver,
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }


        final TalrifenLayout talrifenLayout = findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));

        // The layout is laid out again and the main view redrawn on return, since the window may
        // have changed while paused.
        talrifenLayout.requestLayout();

        TalrifenView mainview = talrifenLayout.getMainView();
        if(mainview != null) {
            mainview.drawWindow(null);
        }

        ScreenOrientationListener.getInstance().startListener(this);

        if(FileDownload.getInstance() != null) {
            // Needed on every resume while a FileDownload instance exists, because onPause
            // unregisters the receiver and clears the field.
            if (fileDownloadReceiver == null) {
                fileDownloadReceiver = new FileDownloadReceiver(this);
                receivers.add(fileDownloadReceiver);
                registerReceiver(fileDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        }

        // Push connections are restored only when a network is available. Otherwise the network
        // receiver recovers them when connectivity returns.
        if(isConnected()){
            recoverPush(100);
        }

        if(Talrifen.getInstance().existConfig()) {
            Native.TalrifenConfigMode();
        }

        if (talrifenApplication.getResourceManager().getConfig().getUpdatorConfig().isErrormsg()) {
            Native.ShowErrorMsg();
        }

        if(isDesktopMode()){
            Native.DesktopMode();
        }

        // Resuming the native platform comes last, after receivers, listeners and push connections
        // are back in place.
        resumePlatform(talrifenApplication.getKey(), mainview);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // While the activity is already running, a new notification intent arrives here instead of
        // through onCreate, so it gets the same handling as the launching intent.
        if (talrifenApplication.getResourceManager().getConfig().enableNotification()) {
            TalrifenNotificationManager manager = TalrifenNotificationManager.getInstance(this);
            manager.setEnableEvents(true);
            manager.handleMessage(intent);
        }
    }

    /**
     * Permission check callback method
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d(LOG_TAG, "onRequestPermissionsResult ");
        // Request code 2005 belongs to the web view, which gets no arguments. Any other code goes
        // to the permission manager, and a TalrifenPermissionException from it is printed, not
        // rethrown.
        if (requestCode == 2005) {
            talrifenWebView.onRequestPermissionsResult();
        } else {
            try {
                TalrifenPermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
            } catch (TalrifenPermissionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the most recently constructed activity, or null if none has been constructed.
     */
    public static TalrifenActivity getInstance() {
        return INSTANCE;
    }

    protected boolean isPaused() {
        return paused;
    }

    /**
     * Returns false when there is no active network, for example in airplane mode. Otherwise the
     * network must be both available and connected or connecting.
     */
    protected boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting();
    }

    public void setTalrifenWebViewInterface(TalrifenWebView talrifenWebView) {
        this.talrifenWebView = talrifenWebView;
    }

    public void setFileDialogDelegate(FileDialogDelegate fileDialogDelegate) {
        this.fileDialogDelegate = fileDialogDelegate;
    }
    public void setImagePickerDelegate(ImagePickerDelegate imagePickerDelegate) {
        this.imagePickerDelegate = imagePickerDelegate;
    }
    public void setCameraDelegate(CameraDelegate cameraDelegate) {
        this.cameraDelegate = cameraDelegate;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes map to receivers: 1007 file dialog, 1006 the FileUpload singleton, 1008
        // image picker, 1005 camera, 2004 web view. Only RESULT_OK and RESULT_CANCELED are
        // forwarded, so any other result code and any unknown request code are dropped.
        switch (requestCode) {
            case 1007:
                if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                    fileDialogDelegate.onActivityResult(requestCode, resultCode, data);
                }

                break;
            case 1006:
                if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                    FileUpload.getInstance().onActivityResult(requestCode, resultCode, data);
                }

                break;
            case 1008:
                if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                    imagePickerDelegate.onActivityResult(requestCode, resultCode, data);
                }

                break;
            case 1005:
                if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                    cameraDelegate.onActivityResult(requestCode, resultCode, data);
                }

                break;
            case 2004:
                if(resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                    talrifenWebView.onActivityResult(resultCode, data);
                }

                break;
            default:
                break;
        }
    }

    /**
     * The script is placed after "talrifen.getApplication()." inside a function wrapper, so it must
     * be a member access or call. For example, "foo(1)" runs as "(function() {
     * talrifen.getApplication().foo(1); })();". A null or empty script does nothing.
     */
    public void callScript(String script) {
        if (script == null || script.length() == 0) {
            return;
        }

        talrifenApplication.sendTalrifenEvent("_callscript", "(function() { talrifen.getApplication()." + script + "; })();", "");
    }

    /**
     * Disconnects every handler that is currently connected, on the platform thread after
     * delayMillis. This is a no-op when there is no XPushHandler or the list is empty. isNormal is
     * true from onPause and false when the network drops.
     */
    protected static void disconnectPush(final long delayMillis, final boolean isNormal) {

        XPushHandler xPushHandler = XPushHandler.getInstance();

        if(xPushHandler == null) {
            return;
        }

        // The list is captured now but read when the task runs. It is reused as the lock, so
        // iteration cannot interleave with other code that synchronizes on the same list.
        final ArrayList<XPushTopicInfo> handlers = xPushHandler.getHandlerList();

        if(handlers != null && handlers.size() > 0) {

            ThreadUtils.postToPlatformThread(new Runnable() {

                @Override
                public void run() {
                    synchronized (handlers) {
                        // The size is read inside the lock at run time, so handlers added between
                        // posting and running are included.
                        int size = handlers.size();

                        for(int i=0; i<size; i++) {

                            XPushTopicInfo xPushTopicInfo = handlers.get(i);

							// Handlers that are already disconnected are skipped.
							if(Native.XPushNativeIsConnected(xPushTopicInfo.getXpushHandler())) {
								Native.XPushNativeDisconnect(xPushTopicInfo.getXpushHandler(), isNormal);
							}
                        }
                    }
                }
            }, delayMillis);
        }
    }

    /**
     * After delayMillis on the platform thread, each topic with a non-empty user id is
     * disconnected if connected, then reconnected with its user, session and project ids. Topics
     * with a null or empty user id are skipped. On a successful connect, the stored commands are
     * replayed per message type, and missing messages may then be requested.
     */
    protected static void recoverPush(final long delayMillis) {
        XPushHandler xPushHandler = XPushHandler.getInstance();

        if(xPushHandler == null) {
            return;
        }

        final ArrayList<XPushTopicInfo> handlers = xPushHandler.getHandlerList();

        if(handlers != null && handlers.size() > 0) {

            ThreadUtils.postToPlatformThread(new Runnable() {

                @Override
                public void run() {
                    synchronized (handlers) {
                        int size = handlers.size();

                        for(int i=0; i<size; i++) {

                            XPushTopicInfo xPushTopicInfo = handlers.get(i);

                            final long xpushHandler = xPushTopicInfo.getXpushHandler();
                            final String userName = xPushTopicInfo.getUserId();
                            final String sessionCode = xPushTopicInfo.getSessionId();
                            final String projectCode = xPushTopicInfo.getProjectId();

                            if(userName != null && userName.length() > 0) {

                                if(Native.XPushNativeIsConnected(xpushHandler)) {
                                    // A live connection is dropped first as an abnormal
                                    // disconnect, so the connect below always starts from a
                                    // disconnected handler.
                                    Native.XPushNativeDisconnect(xpushHandler, false);
                                }

                                if(Native.XPushNativeConnect(xpushHandler, userName, sessionCode, projectCode)) {

                                    final Talrifen talrifen = Talrifen.getInstance();
                                    final TalrifenApplication mainApp = talrifen.getMainApplication();
                                    // A static method has no activity of its own, so the
                                    // configuration comes from the singleton's main application.
                                    final TalrifenResourceManager resourceManager = mainApp.getResourceManager();

                                    Set<String> typeNames = xPushTopicInfo.messageTypeMap.keySet();

                                    for(String typeName : typeNames) {
                                        List<String> typelist = new ArrayList<>();

                                        // Commands are replayed in stored order and stop at the
                                        // first failure. For messages [m1, m2, m3] where m2 fails,
                                        // typelist ends as [m1] and m3 is never sent.
                                        for(String message : xPushTopicInfo.messageTypeMap.get(typeName)) {
                                            if(Native.XPushNativeCommand(xPushTopicInfo.getXpushHandler(), typeName, message)) {
                                                typelist.add(message);
                                            } else {
                                                break;
                                            }

                                        }

                                        // Only the messages whose command succeeded are requested
                                        // again, and only when the push server configuration asks
                                        // for missing messages.
                                        if(typelist.size() > 0 && resourceManager != null && resourceManager.getConfig().getPushServerConfig().isRequestMissingMessage()) {
                                            Native.XPushNativeRequestMessage(xPushTopicInfo.getXpushHandler(), typeName, typelist.toArray());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }, delayMillis);
        }
    }

    public void setTalrifenEventListener(TalrifenEventHandler eventhandler) {
        TalrifenEventManager.setEventhandler(eventhandler);
    }

    /**
     * Reacts to connectivity broadcasts. When paused or when no network is active, connections are
     * dropped after 100 ms. Otherwise the broadcast's own NetworkInfo decides.
     */
    private class XPushNetworkConnectionIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.i("TalrifenActivity","NetworkConnectionIntentReceiver onReceive()");
            if(!isPaused() && isConnected()) {
                Bundle bundle = intent.getExtras();
                // The extra describes the network that changed, which may differ from the active
                // network checked by isConnected. A change to some other network that is
                // disconnecting therefore still leads to a disconnect.
                NetworkInfo networkInfo = (NetworkInfo)bundle.get(ConnectivityManager.EXTRA_NETWORK_INFO);

                NetworkInfo.State state = networkInfo.getState();

                if(state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                    // A reconnect waits 500 ms, longer than the 100 ms used for disconnects.
                    recoverPush(500);
                } else {
                    disconnectPush(100, false);
                }

            } else {
                disconnectPush(100, false);
            }
        }
    }

    /**
     * Runs on the looper of the thread that built it, which is the thread constructing the
     * activity. The weak reference lets a destroyed activity be collected while messages are still
     * queued, and such messages are then ignored. Each handled case reads "OBJECTID" from the
     * message bundle and sends a JSON event to the application for that object.
     */
    static class BluetoothLEMessageHandler extends Handler {

        private final WeakReference<TalrifenActivity> mWeakTalrifenActivity;

        public BluetoothLEMessageHandler(TalrifenActivity talrifenActivity){
            mWeakTalrifenActivity = new WeakReference<>(talrifenActivity);
        }

        @Override
        public void handleMessage(Message msg) {

            TalrifenActivity talrifenActivity = mWeakTalrifenActivity.get();

            if(talrifenActivity == null) {
                return;
            }

            switch (msg.what) {
                // Codes 1 and 2 send an "onsuccess" event whose only difference is the connected
                // or disconnected reason.
                case 1:

                    Bundle bundle = msg.getData();
                    String objectid_connected = bundle.getString("OBJECTID");

                    try {
                        JSONObject jsonobj = new JSONObject();
                        jsonobj.put("eventid", "onsuccess");
                        jsonobj.put("reason", BluetoothLEConstants.REASON_CONNECTED);

                        talrifenActivity.talrifenApplication.sendDeviceEvent(objectid_connected
                                , "_onsuccess", jsonobj.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case 2:

                    Bundle bundle_disconnected = msg.getData();
                    String objectid_disconnected = bundle_disconnected.getString("OBJECTID");

                    try {
                        JSONObject jsonobj = new JSONObject();
                        jsonobj.put("eventid", "onsuccess");
                        jsonobj.put("reason", BluetoothLEConstants.REASON_DISCONNECTED);

                        talrifenActivity.talrifenApplication.sendDeviceEvent(objectid_disconnected
                                , "_onsuccess", jsonobj.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case 3:

                    // Below KitKat nothing is sent. Otherwise one event is sent per supported
                    // service, with the UUID upper-cased, so hex digits a-f appear as A-F.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                        // The service field must still be set here, since this line reads it
                        // without a check.
                        List<BluetoothGattService> service_list = talrifenActivity.bluetooth_le_adapter_service.getSupportedGattServices();

                        Bundle bundle_service = msg.getData();
                        String objectid_service = bundle_service.getString("OBJECTID");

                        for (BluetoothGattService service : service_list) {

                            try {
                                JSONObject jsonobj = new JSONObject();
                                jsonobj.put("eventid", "onsuccess");
                                jsonobj.put("reason", BluetoothLEConstants.REASON_DISCOVER_SERVICE_FOUND);
                                jsonobj.put("service_uuid", service.getUuid().toString().toUpperCase());

                                talrifenActivity.talrifenApplication.sendDeviceEvent(objectid_service
                                        , "_onsuccess", jsonobj.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case 4:

                    Bundle bundle_read = msg.getData();
                    byte[] read_value = bundle_read.getByteArray("VALUE");
                    String objectid_read = bundle_read.getString("OBJECTID");

                    try {
                        // UTF-8 is a charset every Java platform must support, so the
                        // UnsupportedEncodingException branch exists only because the String
                        // constructor declares it.
                        String read = new String(read_value, "UTF-8");
                        android.util.Log.d("talrifen BluetoothLE", "PARCEL_VALUE : " + read);
                        JSONObject jsonobj = new JSONObject();
                        jsonobj.put("eventid", "onsuccess");
                        jsonobj.put("reason", BluetoothLEConstants.REASON_READ_CHARACTERISTIC_VALUE);
                        jsonobj.put("message", read);

                        talrifenActivity.talrifenApplication.sendDeviceEvent(objectid_read
                                , "_onsuccess", jsonobj.toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:

                    Bundle bundle_write = msg.getData();
                    byte[] write_value = bundle_write.getByteArray("VALUE");
                    String objectid_write = bundle_write.getString("OBJECTID");

                    try {
                        // The written value is decoded only for the log. The event carries just
                        // the reason, with no message field.
                        String write = new String(write_value, "UTF-8");
                        android.util.Log.d("talrifen BluetoothLE", "PARCEL_VALUE : " + write);

                        JSONObject jsonobj = new JSONObject();
                        jsonobj.put("eventid", "onsuccess");
                        jsonobj.put("reason", BluetoothLEConstants.REASON_WRITE_CHARACTERISTIC_VALUE);

                        talrifenActivity.talrifenApplication.sendDeviceEvent(objectid_write
                                , "_onsuccess", jsonobj.toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 7:
                    Bundle bundle_text = msg.getData();
                    String txt = bundle_text.getString("TEXT");

                    break;
                case 8:
                    Bundle bundle_subscribe = msg.getData();
                    byte[] subscribe_value = bundle_subscribe.getByteArray("VALUE");
                    String objectid_subscribe = bundle_subscribe.getString("OBJECTID");

                    try {
                        String subscribe = null;
                        JSONObject jsonobj = new JSONObject();
                        // Subscription data uses its own "onsubscriberesult" event id and
                        // "_onsubscriberesult" event name, unlike the "onsuccess" events above.
                        subscribe = new String(subscribe_value, "UTF-8");
                        jsonobj.put("eventid", "onsubscriberesult");
                        jsonobj.put("message", subscribe);
                        jsonobj.put("reason", BluetoothLEConstants.REASON_SUBSCRIBE_VALUE_ARRAIVAL);

                        talrifenActivity.talrifenApplication.sendDeviceEvent(objectid_subscribe
                                , "_onsubscriberesult", jsonobj.toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * An empty override, so the back key never finishes the activity. onKeyDown still passes the
     * key to the main view.
     */
    @Override
    public void onBackPressed() { }

    // Reads the vendor desktop mode flags of the configuration through reflection
    private boolean isDesktopMode()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            Configuration config= this.getResources().getConfiguration();


            try
            {
                Class configClass= config.getClass();
                // The static constant is read from the class (getInt ignores its argument for
                // static fields) and compared with the instance field of the current
                // configuration. On devices without these fields, NoSuchFieldException is caught
                // and the method returns false, as it always does below API N.
                if(configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configClass) == configClass.getField("semDesktopModeEnabled").getInt(config))
                {
                    Log.d(LOG_TAG, "TalrifenActivity SEM_DESKTOP_MODE_ENABLED");
                    return true;
                }
            }
            catch (IllegalAccessException e)
            {

            }
            catch (NoSuchFieldException e)
            {

            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and menu presses go to the main view when one exists. Every key then still reaches
        // the default handling, whose result is returned.
        TalrifenLayout talrifenLayout = findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
        TalrifenView mainview = null;
        if(talrifenLayout != null){
            mainview = talrifenLayout.getMainView();
        }
        if(mainview != null){
            if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU){
                mainview.sendKeyEvent(event);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The cast to LocalBinder requires the service to run in this process. The message handler is
     * passed to the service so that its events reach BluetoothLEMessageHandler.
     */
    private final ServiceConnection service_connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            setBluetoothLEadapterService(((BluetoothLEAdapterService.LocalBinder) service).getService());

            // This reads the handler field declared below. That is fine because the callback runs
            // only after construction has finished, by which time all field initializers have run.
            bluetooth_le_adapter_service.setActivityHandler(bluetoothLE_Message_handler);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetooth_le_adapter_service = null;
        }
    };

    Timer initBLEMessageTimer = new Timer();

    private final BluetoothLEMessageHandler bluetoothLE_Message_handler = new BluetoothLEMessageHandler(this);

    /**
     * Implemented in native code. onPause calls pausePlatform as its last step and onResume calls
     * resumePlatform as its last step, each with the application key and the main view.
     */
    private native void pausePlatform(String applicationKey, TalrifenView mainview);
    private native void resumePlatform(String applicationKey, TalrifenView mainview);
}
