/*
 * Robolectric tests that call plug-ins through TalrifenPluginManager.execute as the engine does
 * and read their replies from the calls logged by Native.getCalls. setUp resets the singletons,
 * hands over the binder of the BLE service that TalrifenActivityExt binds in onCreate, starts the
 * activity, keeps the app key and fakes a task list with the activity on top. `call` sends a
 * payload and drains the main looper, while `events` and `last` pull out the "sendDeviceEvent"
 * calls for one object and parse the JSON of the latest one. `grantAllBut` leaves chosen manifest
 * permissions ungranted, and `answer` feeds a permission result back into the activity. Native
 * graphics mode makes bitmaps hold real pixels, which the QR decode needs.
 */
package com.talrifen.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;

import com.alvavia.plugin.plugincommonlib.util.ImageUtil;
import com.android.providers.contacts.ContactsProvider;
import com.alvavia.plugin.qrbarcodeobject.QRBarcodeCustomActivity;
import com.alvavia.plugin.qrbarocdeobejct.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;
import com.talrifen.Native;
import com.talrifen.Singletons;
import com.talrifen.component.FileDownload;
import com.talrifen.deviceAPI.BluetoothLEAdapterService;
import com.talrifen.permission.TalrifenPermissionManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.solnonia.erp.TalrifenActivityExt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The plug-ins as the engine calls them through the plug-in manager, and the permission flow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginsTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private TalrifenActivityExt activity;
    /**
     * The app key passed to execute, which also appears in every logged device event.
     */
    private String key;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        // the activity binds the BLE service in onCreate: hand Robolectric the service's binder
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLEAdapterService.class),
                Robolectric.setupService(BluetoothLEAdapterService.class).onBind(null));
        // setup() runs the activity through create, start and resume, so the BLE bind happens
        // here.
        activity = Robolectric.buildActivity(TalrifenActivityExt.class).setup().get();
        key = activity.getTalrifenApplication().getKey();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, TalrifenActivityExt.class);
        // Code that reads the running tasks sees TalrifenActivityExt on top.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    private void call(String className, String objectId, String json) {
        // Single quotes become double quotes so the payloads can be written inside Java strings;
        // execute must accept the call or the test fails here.
        assertTrue(TalrifenPluginManager.getInstance().execute(key, className, objectId, json.replace('\'', '"')));
        // Drains the main looper so callbacks posted by the plug-in have run before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The events sent to the object, each as "name json". */
    private List<String> events(String objectId) {
        // Log lines read "sendDeviceEvent <key> <objectId> <event> <json>"; with an empty object
        // id the prefix ends in two spaces.
        String prefix = "sendDeviceEvent " + key + " " + objectId + " ";
        List<String> events = new ArrayList<>();
        for (String call : Native.getCalls()) {
            if (call.startsWith(prefix)) {
                events.add(call.substring(prefix.length()));
            }
        }
        return events;
    }

    private JSONObject last(String objectId, String event) throws Exception {
        List<String> events = events(objectId);
        // Takes the newest event for the object; with no events this throws instead of failing an
        // assertion.
        String last = events.get(events.size() - 1);
        // On mismatch the message shows the whole event.
        assertTrue(last, last.startsWith(event + " "));
        // Drops the event name and one space, leaving the JSON.
        return new JSONObject(last.substring(event.length() + 1));
    }

    private static String callMethod(String serviceId, String param) {
        // For example, callMethod("getToken", null) gives
        // {'method':'callMethod','params':{'serviceid':'getToken'}}; a non-null param is inserted
        // as raw JSON.
        return "{'method':'callMethod','params':{'serviceid':'" + serviceId + "'" + (param == null ? "" : ",'param':" + param) + "}}";
    }

    /** Grants every permission the manifest requests but the given ones. */
    private void grantAllBut(String... missing) throws Exception {
        // GET_PERMISSIONS fills requestedPermissions from the manifest; called with no arguments,
        // the method grants them all.
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
        List<String> granted = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        granted.removeAll(Arrays.asList(missing));
        shadowOf(activity.getApplication()).grantPermissions(granted.toArray(new String[0]));
    }

    /** Answers the pending permission request as the system does. */
    private void answer(PermissionsRequest request, int result) {
        // Gives every requested permission the same result.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // Carries the names and results in the extras the platform uses for a permission answer.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The platform's own dispatch method is called by reflection, so the result reaches
        // onRequestPermissionsResult as it would on a device.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
    }

    @Test
    public void standardObjectEchoesAndSendsToken() throws Exception {
        String std = "kr.solnonia.erp.StandardObject";
        // With a value, callMethodTest returns it unchanged with reason 0.
        call(std, "std", callMethod("callMethodTest", "{'sValue':'ping'}"));
        JSONObject echo = last("std", "_oncallback");
        assertEquals("callMethodTest", echo.getString("svcid"));
        assertEquals(0, echo.getInt("reason"));
        assertEquals("ping", echo.getString("returnvalue"));

        // Without the param, the reply has reason -1 and an error text beginning "callMethod:".
        call(std, "std", callMethod("callMethodTest", null));
        JSONObject error = last("std", "_oncallback");
        assertEquals(-1, error.getInt("reason"));
        assertTrue(error.getString("returnvalue").startsWith("callMethod:"));

        call(std, "std", callMethod("getToken", null));
        JSONObject token = last("std", "_oncallback");
        assertEquals(0, token.getInt("reason"));
        // getToken returns a non-empty value with reason 0.
        assertTrue(token.getString("returnvalue").length() > 0);
    }

    @Test
    public void qrCreateSendsDecodableImage() throws Exception {
        call("com.alvavia.plugin.qrbarcodeobject.QRBarcodeObject", "qr",
                callMethod("create", "{'text':'hello qr','width':240,'height':240}"));
        JSONObject sent = last("qr", "_oncallback");
        assertEquals(0, sent.getInt("reason"));
        // The image arrives as Base64 under QR_IMAGE and is decoded back to a bitmap.
        Bitmap bitmap = ImageUtil.getInstance().base64ToBitmap(sent.getJSONObject("returnvalue").getString("QR_IMAGE"));
        assertEquals(240, bitmap.getWidth());
        int[] pixels = new int[240 * 240];
        bitmap.getPixels(pixels, 0, 240, 0, 0, 240, 240);
        // ZXing decodes the pixels, proving the image is a readable code of the original text.
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(240, 240, pixels)));
        assertEquals("hello qr", new QRCodeReader().decode(binary).getText());
    }

    @Test
    public void qrScanAsksCameraThenStartsScannerAndAnswers() throws Exception {
        String qr = "com.alvavia.plugin.qrbarcodeobject.QRBarcodeObject";
        // Without camera permission, scan first asks for CAMERA alone with request code 4040.
        call(qr, "qr", callMethod("scan", null));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4040, request.requestCode);
        assertEquals(List.of(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        answer(request, PackageManager.PERMISSION_DENIED);
        JSONObject denied = last("qr", "_oncallback");
        // Denial answers with reason -9 and the plug-in's denied-permission string.
        assertEquals(-9, denied.getInt("reason"));
        assertEquals(activity.getString(R.string.qrbarcode_object_permission_denied), denied.getString("returnvalue"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once CAMERA is granted, scan starts QRBarcodeCustomActivity without asking again.
        call(qr, "qr", callMethod("scan", null));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRBarcodeCustomActivity.class.getName(), started.getComponent().getClassName());

        Intent result = new Intent().putExtra("SCAN_RESULT", "abc-123").putExtra("SCAN_RESULT_FORMAT", "CODE_128");
        // The scanner's result extras come back renamed to SCAN_FORMAT and SCAN_CONTENTS.
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, result);
        JSONObject scanned = last("qr", "_oncallback").getJSONObject("returnvalue");
        assertEquals("CODE_128", scanned.getString("SCAN_FORMAT"));
        assertEquals("abc-123", scanned.getString("SCAN_CONTENTS"));
        // A cancelled scan answers with the user-cancelled string.
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.qrbarcode_object_user_canceled), last("qr", "_oncallback").getString("returnvalue"));
    }

    @Test
    public void externalApiChecksAppsBroadcastsAndReceives() throws Exception {
        // Granting everything keeps permission prompts out of this test.
        grantAllBut();
        // Installs the target package so the package manager can find it.
        shadowOf(activity.getPackageManager()).installPackage(packageInfo("com.example.target"));
        String ext = "com.talrifen.deviceAPI.ExternalAPI";
        call(ext, "ext", "{'method':'isAccessible','params':{'appID':'com.example.target'}}");
        // An installed app is accessible; an unknown one gives error code "1601".
        assertEquals("onsuccess", last("ext", "_onsuccess").getString("eventid"));
        call(ext, "ext", "{'method':'isAccessible','params':{'appID':'com.example.none'}}");
        assertEquals("1601", last("ext", "_onerror").getString("errorcode"));

        // execExtAPI reports success with reason "1" and sends a broadcast.
        call(ext, "ext", "{'method':'execExtAPI','params':{'recvID':'r1','appID':'com.example.target','apiname':'sum','params':'1,2'}}");
        assertEquals("1", last("ext", "_onsuccess").getString("reason"));
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        // The broadcast action is the target's package plus ".extAPI", and the sender extra is
        // this app's package plus ".extAPI", where replies are expected.
        assertEquals("com.example.target.extAPI", intent.getAction());
        assertEquals(activity.getPackageName() + ".extAPI", intent.getStringExtra("sender"));
        assertEquals("sum", intent.getStringExtra("apiname"));

        // A broadcast to this app's ".extAPI" action with recvID and recvdata is passed on as
        // _onrecvdata.
        activity.sendBroadcast(new Intent(activity.getPackageName() + ".extAPI").putExtra("recvID", "r1").putExtra("recvdata", "3"));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject received = last("ext", "_onrecvdata");
        assertEquals("r1", received.getString("recvid"));
        assertEquals("3", received.getString("recvdata"));

        // release unregisters what init registered
        TalrifenPluginManager.getInstance().release("ext", null);
        // Counts events before the broadcast sent after release, which must add none.
        int count = events("ext").size();
        activity.sendBroadcast(new Intent(activity.getPackageName() + ".extAPI").putExtra("recvID", "r2").putExtra("recvdata", "4"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, events("ext").size());
    }

    /**
     * Minimal package info with applicationInfo set, enough to install it in the shadow package
     * manager.
     */
    private static PackageInfo packageInfo(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }

    @Test
    public void externalApiWaitsForPermissionAndDenialRunsNothing() throws Exception {
        // With only CAMERA ungranted, isAccessible asks for it before running.
        grantAllBut(Manifest.permission.CAMERA);
        shadowOf(activity.getPackageManager()).installPackage(packageInfo("com.example.target"));
        String ext = "com.talrifen.deviceAPI.ExternalAPI";
        String json = "{'method':'isAccessible','params':{'appID':'com.example.target'}}";
        call(ext, "ext", json);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(TalrifenPermissionManager.REQUEST_CODE, request.requestCode);
        assertEquals(List.of(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        // Nothing is sent while the request is pending; the call is held.
        assertEquals(List.of(), events("ext"));

        answer(request, GRANTED);
        // Granting runs the held call, which then succeeds.
        assertEquals("onsuccess", last("ext", "_onsuccess").getString("eventid"));

        call(ext, "ext", json);
        answer(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        // After a denial the held call never runs, so the single event from the granted call is
        // still the only one.
        assertEquals(1, events("ext").size());
    }

    @Test
    public void fileDownloadWaitsForPermissionAndNamesTheFile() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any request with a query string gets a filename header; every reply is a 200 with no
        // body.
        server.createContext("/get", exchange -> {
            if (exchange.getRequestURI().getQuery() != null) {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.pdf\"");
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/get/";
            // With WRITE_CONTACTS ungranted, the download asks for it before it is enqueued.
            grantAllBut(Manifest.permission.WRITE_CONTACTS);
            FileDownload download = FileDownload.createInstance(activity);
            download.download(base + "file.bin?id=7", null, null);
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(List.of(Manifest.permission.WRITE_CONTACTS), Arrays.asList(request.requestedPermissions));
            // -1 means nothing has been enqueued yet.
            assertEquals(-1, download.getLastedId());

            answer(request, GRANTED);
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // After the grant the held download is enqueued; its URL has a query, so the title
            // comes from the header's filename.
            assertEquals("report.pdf", shadowOf(shadowOf(manager).getRequest(download.getLastedId())).getTitle());

            grantAllBut();
            // No query means no header, so the title comes from the last path segment.
            download.download(base + "plain.txt", null, null);
            assertEquals("plain.txt", shadowOf(shadowOf(manager).getRequest(download.getLastedId())).getTitle());
            // With no path and no header, the title falls back to "downloadfile.bin".
            download.download("http://127.0.0.1:" + server.getAddress().getPort() + "/", null, null);   // no path, no header
            assertEquals("downloadfile.bin", shadowOf(shadowOf(manager).getRequest(download.getLastedId())).getTitle());
            // Three enqueued requests: the held download was enqueued once.
            assertEquals(3, shadowOf(manager).getRequestCount());

            download.notificationClick_registerReceiver();
            // A notification click naming the last download goes to the receiver registered just
            // above.
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                    .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {download.getLastedId()}));
            shadowOf(Looper.getMainLooper()).idle();
            download.notificationClick_unregisterReceiver();   // the click has unregistered it already
        } finally {
            server.stop(0);
        }
    }

    private static List<String> items(JSONObject contact, String key, String... fields) throws Exception {
        List<String> items = new ArrayList<>();
        // Joins the named fields of each array element with "/", for example value, type 6 and an
        // empty label give "number/6/".
        JSONArray array = contact.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
            StringBuilder item = new StringBuilder();
            for (String field : fields) {
                item.append(item.length() == 0 ? "" : "/").append(array.getJSONObject(i).getString(field));
            }
            items.add(item.toString());
        }
        return items;
    }

    /** The two columns of the data rows of the kind, each as "first/second", in row order. */
    private List<String> column(String mimetype, String first, String second) {
        List<String> rows = new ArrayList<>();
        // Reads two columns of the rows of one kind from the provider, ordered by row id.
        Cursor c = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { first, second },
                Data.MIMETYPE + " = ?", new String[] { mimetype }, Data._ID);
        while (c.moveToNext()) {
            rows.add(c.getString(0) + "/" + c.getString(1));
        }
        c.close();
        return rows;
    }

    @Test
    public void contactInsertedReadsBackAndUpdateChangesIt() throws Exception {
        // Registers a real contacts provider under the contacts authority so inserts and queries
        // reach a database.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        String contact = "com.talrifen.deviceAPI.Contact";
        // Inserts a contact with a name, two phone numbers, an email, a group, a note, a birthday
        // and an address.
        call(contact, "contact", "{'method':'insert','params':{'contactname':{'displayname':'Kim Minsu','familyname':'Kim',"
                + "'givenname':'Minsu','middlename':'','prefix':'','suffix':''},'phonenumbers':[{'value':'010-1111','type':'6','label':''},"
                + "{'value':'02-2222','type':'0','label':'desk'}],'emails':[{'value':'kim@example.com','type':'10','label':''}],"
                + "'categories':[{'value':'','type':'','label':'Team'}],'note':'first','birthday':'1990-01-02',"
                + "'addresses':[{'street':'1 Main St','city':'Seoul','region':'Gyeonggi','postcode':'','country':'','type':'4','label':''}]}}");
        // ContactNew reads the new contact back through a Contact of its own, with no object id
        JSONObject c = last("", "_onsuccess").getJSONArray("contacts").getJSONObject(0);
        // The returned uniqueid is used below as the raw contact id of a row added directly to the
        // provider.
        String id = c.getString("uniqueid");
        assertEquals("Kim Minsu/Kim/Minsu", c.getJSONObject("contactname").getString("displayname") + "/"
                + c.getJSONObject("contactname").getString("familyname") + "/" + c.getJSONObject("contactname").getString("givenname"));
        // The number of type 6 has an empty label; the custom type 0 number keeps its label.
        assertEquals(List.of("010-1111/6/", "02-2222/0/desk"), items(c, "phonenumbers", "value", "type", "label"));
        assertEquals(List.of("kim@example.com/10"), items(c, "emails", "value", "type"));
        assertEquals(List.of("Team"), items(c, "categories", "label"));
        assertEquals("first", c.getString("note"));
        // The address is checked in the provider's rows rather than in the reply.
        assertEquals(List.of("Seoul/Gyeonggi"), column(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.CITY, StructuredPostal.REGION));

        // the device's own anniversary of the contact
        ContentValues anniversary = new ContentValues();
        // Adds an anniversary directly, not through the plug-in, so the update can be checked for
        // leaving it in place.
        anniversary.put(Data.RAW_CONTACT_ID, id);
        anniversary.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
        anniversary.put(Event.START_DATE, "2015-05-05");
        anniversary.put(Event.TYPE, Event.TYPE_ANNIVERSARY);
        activity.getContentResolver().insert(Data.CONTENT_URI, anniversary);
        // Updates the name, phone, email, organization, birthday, address, group and note of the
        // same contact.
        call(contact, "contact", "{'method':'update','params':{'uniqueid':'" + id + "','contactname':{'displayname':'Lee Jiwoo',"
                + "'familyname':'Lee','givenname':'Jiwoo','middlename':'','prefix':'','suffix':''},"
                + "'phonenumbers':[{'value':'010-3333','type':'10','label':''}],'emails':[{'value':'lee@example.com','type':'4','label':''}],"
                + "'organizations':[{'title':'Lead','company':'Acme','department':'Sales','type':'10','label':''}],'birthday':'1991-03-04',"
                + "'addresses':[{'street':'2 Sea Rd','city':'Busan','region':'Gyeongnam','postcode':'','country':'','type':'4','label':''}],"
                + "'categories':[{'value':'','type':'','label':'Family'}],'note':'second'}}");
        // find by uniqueid answers on the "contact" object id, unlike insert's reply on the empty
        // one.
        call(contact, "contact", "{'method':'find','params':{'filter':'uniqueid','value':'" + id + "'}}");
        c = last("contact", "_onsuccess").getJSONArray("contacts").getJSONObject(0);
        assertEquals("Lee Jiwoo", c.getJSONObject("contactname").getString("displayname"));
        // The first number is replaced by the new one with type 10, while the labelled custom-type
        // number is kept.
        assertEquals(List.of("010-3333/10/", "02-2222/0/desk"), items(c, "phonenumbers", "value", "type", "label"));
        assertEquals(List.of("lee@example.com/4"), items(c, "emails", "value", "type"));
        assertEquals(List.of("Busan/Gyeongnam"), items(c, "addresses", "city", "region"));
        // The birthday row becomes the new date with type 3, the platform's birthday type; the
        // directly added anniversary with type 1 stays.
        assertEquals(List.of("1991-03-04/3", "2015-05-05/1"), column(Event.CONTENT_ITEM_TYPE, Event.START_DATE, Event.TYPE));
        assertEquals(List.of("Family"), items(c, "categories", "label"));
        assertEquals("second", c.getString("note"));

        // a contact in no group, then an entry lacking a key
        call(contact, "contact", "{'method':'insert','params':{'note':'a'}}");
        String other = last("", "_onsuccess").getJSONArray("contacts").getJSONObject(0).getString("uniqueid");
        // Adding a group to that contact works, and the reply shows the new note.
        call(contact, "contact", "{'method':'update','params':{'uniqueid':'" + other + "','categories':[{'value':'','type':'','label':'X'}],'note':'b'}}");
        assertEquals("b", last("", "_onsuccess").getJSONArray("contacts").getJSONObject(0).getString("note"));
        // A phone entry without a 'label' key makes the update answer with onerror.
        call(contact, "contact", "{'method':'update','params':{'uniqueid':'" + other + "','phonenumbers':[{'value':'1','type':'4'}]}}");
        assertEquals("onerror", last("", "_onerror").getString("eventid"));

        // find with an id that matches no contact answers with onerror.
        call(contact, "contact", "{'method':'find','params':{'filter':'uniqueid','value':'999'}}");
        assertEquals("onerror", last("contact", "_onerror").getString("eventid"));
    }
}
