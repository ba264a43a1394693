/*
 * Robolectric tests for the main screen activity TalrifenActivityExt. They check application
 * loading and themes, key and script input, notification intents, activity result routing, push
 * connections across pause and resume, Bluetooth LE callbacks and download broadcasts. Native
 * records each engine call as a string, and the tests compare prefix-filtered slices of that
 * record. Each test resets every framework singleton first, then launches the activity from a type
 * definition built from a config element.
 */
package com.talrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.talrifen.component.FileDownload;
import com.talrifen.component.FileUpload;
import com.talrifen.deviceAPI.BluetoothLEAdapterService;
import com.talrifen.event.TalrifenEventManager;
import com.talrifen.notification.TalrifenNotificationManager;
import com.talrifen.notification.XPushHandler;
import com.talrifen.notification.XPushTopicInfo;
import com.talrifen.view.webview.TalrifenWebView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kr.solnonia.erp.TalrifenActivityExt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String APP = "Solnonia ERP";
    private Application app;
    private BluetoothLEAdapterService service;

    /**
     * The order matters: singletons and recorded calls are cleared before the resource manager is
     * created. The BLE service is registered so the activity's bindService reaches this instance.
     */
    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(BluetoothLEAdapterService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLEAdapterService.class), service.onBind(null));
    }

    /**
     * The config string supplies the attributes of the single config element. Its type definition
     * is installed on a fresh resource manager before the activity is built, so the activity reads
     * these options during setup.
     */
    private ActivityController<TalrifenActivityExt> launch(String config, Intent intent) throws Exception {
        TalrifenTypeDefinition definition = new TalrifenTypeDefinition();
        definition.load(new ByteArrayInputStream(("<typedefinition><config " + config + "/></typedefinition>").getBytes()));
        TalrifenResourceManager.createInstance(app).setTypeDefinition(definition);
        return Robolectric.buildActivity(TalrifenActivityExt.class, intent).setup();
    }

    /**
     * Keeps only the recorded calls that start with the prefix, in the order they were made.
     */
    private List<String> calls(String prefix) {
        List<String> found = new ArrayList<>();
        for (String call : Native.getCalls()) {
            if (call.startsWith(prefix)) {
                found.add(call);
            }
        }
        return found;
    }

    /**
     * Push work runs on the separate platform thread from ThreadUtils, not on the main looper, so
     * idling the looper cannot flush it. The test sleeps instead.
     */
    private static void waitForPlatformThread() throws InterruptedException {
        Thread.sleep(1300);
    }

    @Test
    public void mainScreenLoadsApplicationAndHandsInputToEngine() throws Exception {
        TalrifenActivityExt activity = launch("theme=\"1\" errormsg=\"true\"", null).get();
        String project = TalrifenResourceManager.getInstance().getLocalProjectPath();
        // Exactly one load is expected, for the application name and the local project path.
        assertEquals(List.of("loadApplication " + APP + " " + project), calls("loadApplication"));
        assertEquals(android.R.style.Theme_Material, activity.getThemeResId());
        // the window is laid out in the chosen theme: Material's dark background, not the manifest's light one
        assertEquals(0xff303030, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(1, calls("ShowErrorMsg").size());
        // The error message is shown only after the window has been drawn once.
        assertTrue(Native.getCalls().indexOf("drawWindow " + APP) < Native.getCalls().indexOf("ShowErrorMsg"));

        // Back sends key code 4 with action 0 (KEYCODE_BACK, ACTION_DOWN) to the engine.
        // onBackPressed must leave the activity running.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(List.of("sendKeyEvent " + APP + " 4 0"), calls("sendKeyEvent"));

        activity.callScript("foo(1)");
        // The empty script produces no event, so only the foo(1) call is expected.
        activity.callScript("");
        assertEquals(List.of("sendTalrifenEvent " + APP + " _callscript (function() { talrifen.getApplication().foo(1); })(); "),
                calls("sendTalrifenEvent"));

        Intent named = new Intent().putExtra("KeyName", APP);
        TalrifenActivityExt second = Robolectric.buildActivity(TalrifenActivityExt.class, named).setup().get();
        // A second activity named by KeyName gets its own key of the form "name@…". It is still
        // themed from the shared definition.
        assertTrue(second.getTalrifenApplication().getKey().startsWith(APP + "@"));
        assertEquals(android.R.style.Theme_Material, second.getThemeResId());
    }

    @Test
    public void lightThemeAndNotificationIntentReachTheApplication() throws Exception {
        Intent intent = new Intent().putExtra(TalrifenNotificationManager.EXTRA_NOTIFICATION, "{\"id\":7}");
        ActivityController<TalrifenActivityExt> controller = launch("theme=\"2\" notification=\"true\"", intent);
        assertEquals(android.R.style.Theme_Material_Light, controller.get().getThemeResId());
        // The notification extra is passed to the application as an _onnotification event during
        // setup.
        assertEquals(List.of("sendTalrifenEvent " + APP + " _onnotification  {\"id\":7}"), calls("sendTalrifenEvent"));

        controller.pause();
        controller.get().onNewIntent(intent);
        controller.destroy();
        // The intent redelivered after pause adds a second event. Destroying then unloads the
        // application and removes it from Talrifen.
        assertEquals(2, calls("sendTalrifenEvent").size());
        assertEquals(List.of("unloadApplication " + APP), calls("unloadApplication"));
        assertEquals(null, Talrifen.getInstance().getApplication(APP));
    }

    @Test
    public void notificationPermissionIsCheckedAndUserNotifyReceivesEngineNotices() throws Exception {
        // Both launches run in one test without a reset. The first runs without POST_NOTIFICATIONS
        // and must log a denial; the second, after the grant, must log a grant.
        launch("", null);
        assertTrue(ShadowLog.getLogsForTag("TalrifenActivityExt").stream().anyMatch(l -> l.msg.contains("onPermissionDenied")));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch("", null);
        assertTrue(ShadowLog.getLogsForTag("TalrifenActivityExt").stream().anyMatch(l -> l.msg.contains("onPermissionGranted")));

        // Engine notices reach the UserNotify log tag in this exact format.
        TalrifenEventManager.onUserNotify(3, "hello");
        assertTrue(ShadowLog.getLogsForTag("UserNotify").stream().anyMatch(l -> l.msg.equals("onUserNotify nNotifyID : 3 strMessage : hello")));
    }

    @Test
    public void activityResultsReachTheHandedInDelegates() throws Exception {
        TalrifenActivityExt activity = launch("", null).get();
        List<String> got = new ArrayList<>();
        activity.setCameraDelegate((code, result, data) -> got.add("camera " + code));
        activity.setFileDialogDelegate((code, result, data) -> got.add("dialog " + code));
        activity.setImagePickerDelegate((code, result, data) -> got.add("picker " + code));
        new FileUpload() {
            @Override
            public void onActivityResult(int code, int result, Intent data) {
                got.add("upload " + code);
            }
        };
        activity.setTalrifenWebViewInterface(new TalrifenWebView() {
            @Override
            public void onActivityResult(int result, Intent data) {
                got.add("web " + result);
            }

            @Override
            public void onRequestPermissionsResult() {
                got.add("web permissions");
            }
        });
        // Each result code is expected to reach one delegate: 1005 camera, 1006 the FileUpload
        // instance, 1007 file dialog, 1008 image picker, 2004 web view.
        for (int code : new int[] {1005, 1006, 1007, 1008, 2004}) {
            activity.onActivityResult(code, Activity.RESULT_OK, null);
        }
        // A result other than RESULT_OK for 1005, the unrouted code 1009 and the permissions code
        // 2005 add nothing more than the single web permissions entry at the end of the expected
        // list.
        activity.onActivityResult(1005, Activity.RESULT_FIRST_USER, null);
        activity.onActivityResult(1009, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(2005, new String[0], new int[0]);
        assertEquals(List.of("camera 1005", "upload 1006", "dialog 1007", "picker 1008", "web -1", "web permissions"), got);
    }

    @Test
    public void pushReconnectsOnResumeAndDisconnectsOnPause() throws Exception {
        XPushTopicInfo topic = new XPushTopicInfo(9, "user", "session", "project");
        // For this message type, a and the empty string each produce a command and only a appears
        // in the missing-message request; c produces no call.
        topic.messageTypeMap.put("news", Arrays.asList("a", "", "c"));
        XPushHandler.getInstance().getHandlerList().add(topic);
        // This topic's user is empty, and no call for topic 10 is expected.
        XPushHandler.getInstance().getHandlerList().add(new XPushTopicInfo(10, "", "s", "p"));

        ActivityController<TalrifenActivityExt> controller = launch("requestmissingmessage=\"true\"", null);
        waitForPlatformThread();
        assertEquals(List.of("XPushNativeConnect 9 user session project", "XPushNativeCommand 9 news a",
                "XPushNativeCommand 9 news ", "XPushNativeRequestMessage 9 news [a]"), calls("XPush"));

        // Pausing disconnects with true.
        controller.pause();
        waitForPlatformThread();
        assertFalse(Native.XPushNativeIsConnected(9));
        assertTrue(calls("XPush").contains("XPushNativeDisconnect 9 true"));

        // The topic is reconnected by hand so the connectivity broadcast finds it connected and
        // disconnects with false.
        Native.XPushNativeConnect(9, "user", "session", "project");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        waitForPlatformThread();
        assertTrue(calls("XPush").contains("XPushNativeDisconnect 9 false"));
    }

    @Test
    public void bluetoothCallbacksBecomeDeviceEvents() throws Exception {
        // Idling lets the activity's bind to the BLE service complete before connect is called.
        launch("", null);
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        assertTrue(service.connect("ble1", device.getAddress()));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        gattService.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(gattService);

        // Each callback, including the service discovery that follows the connection, becomes one
        // sendDeviceEvent under key ble1, in callback order.
        shadowGatt.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        characteristic.setValue("hi");
        shadowGatt.getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        shadowGatt.getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, characteristic);
        shadowGatt.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();

        String prefix = "sendDeviceEvent " + APP + " ble1 ";
        // The reasons run 1 for connected, 3 for the discovered service with its UUID in upper
        // case, 4 for a read with its value, 5 for a write, 8 for a change as a subscribe result,
        // and 2 for disconnected.
        assertEquals(List.of(
                prefix + "_onsuccess {\"eventid\":\"onsuccess\",\"reason\":1}",
                prefix + "_onsuccess {\"eventid\":\"onsuccess\",\"reason\":3,\"service_uuid\":\"0000180D-0000-1000-8000-00805F9B34FB\"}",
                prefix + "_onsuccess {\"eventid\":\"onsuccess\",\"reason\":4,\"message\":\"hi\"}",
                prefix + "_onsuccess {\"eventid\":\"onsuccess\",\"reason\":5}",
                prefix + "_onsubscriberesult {\"eventid\":\"onsubscriberesult\",\"message\":\"hi\",\"reason\":8}",
                prefix + "_onsuccess {\"eventid\":\"onsuccess\",\"reason\":2}"), calls("sendDeviceEvent"));
    }

    @Test
    public void downloadReceiverReportsOnlyTheLastDownload() throws Exception {
        FileDownload download = FileDownload.createInstance(app);
        DownloadManager manager = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
        // The download is enqueued and its id and URL are stored before launch, so the activity's
        // receiver compares against them.
        long id = manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/f.txt")));
        download.setLastedId(id);
        download.setUrl("http://127.0.0.1/f.txt");
        launch("", null);

        // A broadcast for id plus 1 is ignored. Only the stored id produces an event, reported
        // with success false and the URL escaped as JSONObject writes it.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("sendTalrifenEvent " + APP + " _ondownloadcomplete  {\"url\":\"http:\\/\\/127.0.0.1\\/f.txt\",\"success\":false}"),
                calls("sendTalrifenEvent"));
    }
}
