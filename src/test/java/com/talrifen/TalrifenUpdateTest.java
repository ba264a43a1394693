/*
 * Robolectric tests of the resource update flow against a local HTTP server. setUp resets the
 * shared singletons, copies the stub deployment into a temporary folder and serves it: every
 * request path is logged in `hits`, and the next `failures` requests get a 500. `start` launches
 * MainActivity with bootstrap and project URLs, waits for the "TalrifenUpdate" thread and drains
 * the main looper, so each assertion sees a finished update. The tests then check the files under
 * the local project path, which resources a version bump fetches again, bundled and local
 * definitions, the failure screen, version comparison, and download retries and path checks.
 */
package com.talrifen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talrifen.util.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kr.solnonia.erp.MainActivity;
import kr.solnonia.erp.TalrifenActivityExt;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TalrifenUpdateTest {
    /**
     * Each test gets a fresh folder that is deleted afterwards, so deployments and project folders
     * written by one test never reach the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Request paths without their leading slash, in arrival order; tests clear it just before the
     * step whose requests they count.
     */
    private final List<String> hits = new ArrayList<>();
    /**
     * Decremented on every request, so after it passes zero it goes negative and requests are
     * served again; with 1, the first request fails and the second succeeds.
     */
    private int failures;
    private HttpServer server;
    /**
     * Writable copy of the deployment; tests edit its start_android.json between updates.
     */
    private File root;
    /**
     * Server root URL ending in a slash, used as both the project URL and the prefix of bootstrap
     * URLs.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        // secondStartDownloadsOnlyRaisedVersion calls this again between two starts so that the
        // second start acts like a fresh launch.
        Singletons.reset();
        root = tmp.newFolder("deploy");
        // The stubs are copied rather than served in place, so the definition rewrites in the
        // tests never change the stub files.
        for (File f : new File("stubs/deploy").listFiles()) Files.copy(f.toPath(), new File(root, f.getName()).toPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {   // serves the deployment copy; the first `failures` requests get 500
            // The path is resolved under root without any check, so a request for /../x reaches a
            // file beside the deployment folder.
            File f = new File(root, ex.getRequestURI().getPath());
            hits.add(ex.getRequestURI().getPath().substring(1));
            // Both a forced failure and a missing file give a null body and therefore a 500.
            byte[] body = failures-- > 0 || !f.isFile() ? null : Files.readAllBytes(f.toPath());
            // A length of -1 sends headers only, with no body.
            ex.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Returns only after the background update and the main-thread work it posts have both
     * finished.
     */
    private MainActivity start(String bootstrap) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .putExtra("bootstrapURL", bootstrap).putExtra("projectUrl", base);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Finds the worker by name and waits at most 20 s; if the thread has already ended it is
        // not in the list and nothing waits.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("TalrifenUpdate")) t.join(20000);
        // Runs what the update posted to the main thread, such as starting the next activity or
        // setting the error text.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private File project(String name) {
        // Resolves a name under the local project path where the resource manager keeps downloaded
        // resources.
        return new File(TalrifenResourceManager.getInstance().getLocalProjectPath(), name);
    }

    @Test
    public void firstStartDownloadsResourcesAndOpensMainScreen() throws Exception {
        MainActivity activity = start(base + "start_android.json");
        assertTrue(project("app.js").isFile() && project("theme.css").isFile());
        assertTrue(TalrifenResourceManager.getInstance().existArchiveInfo());
        // A successful update moves on from MainActivity to TalrifenActivityExt.
        assertEquals(TalrifenActivityExt.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The theme comes from the config in the served definition.
        assertEquals(2, TalrifenResourceManager.getInstance().getConfig().getApplicationConfig().getTheme());
    }

    @Test
    public void secondStartDownloadsOnlyRaisedVersion() throws Exception {
        start(base + "start_android.json");
        File def = new File(root, "start_android.json");
        // Raises theme.css from 1.2 to 1.10; compared part by part, 10 > 2, although "1.10" sorts
        // below "1.2" as text. The replace needs the stub's exact spacing, or nothing changes and
        // the hits check fails.
        Files.writeString(def.toPath(), Files.readString(def.toPath()).replace("\"theme.css\", \"version\": \"1.2\"", "\"theme.css\", \"version\": \"1.10\""));
        hits.clear();
        Singletons.reset();
        MainActivity activity = start(base + "start_android.json");
        // The definition is fetched again, but only the raised resource is downloaded; app.js
        // keeps its version and is not requested.
        assertEquals(Arrays.asList("start_android.json", "theme.css"), hits);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void assetThenLocalBootstrap() throws Exception {
        Talrifen.getInstance(RuntimeEnvironment.getApplication());
        TalrifenUpdateManager manager = TalrifenUpdateManager.getInstance();
        manager.setProjectURL(base);
        manager.update(null);   // bundled asset: resources come from the project URL
        // The definition comes from the bundled asset, so the server sees only the two resource
        // requests and never start_android.json.
        assertEquals(Arrays.asList("app.js", "theme.css"), hits);
        assertTrue(project("app.js").isFile() && TalrifenResourceManager.getInstance().existArchiveInfo());
        File def = new File(root, "start_android.json");
        // "1.0.1" is newer than "1.0" because the extra third part counts.
        Files.writeString(def.toPath(), Files.readString(def.toPath()).replace("\"app.js\", \"version\": \"1.0\"", "\"app.js\", \"version\": \"1.0.1\""));
        hits.clear();
        manager.update(def.getPath());   // local definition file
        // Only the raised app.js is fetched; theme.css is unchanged.
        assertEquals(Arrays.asList("app.js"), hits);
    }

    @Test
    public void bundledBootstrapWithoutUpdateItemInstallsNothing() throws Exception {
        File apk = tmp.newFile("assets.apk");
        // Builds a zip whose assets/archive entry holds a definition that has a config but no
        // update items.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/archive/" + Constant.BOOTSTRAP_ANDROID_FILENAME));
            zip.write("{\"config\": {\"theme\": 1}}".getBytes());
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // The wrapper returns itself as the application context so that the resource manager reads
        // its assets from the zip.
        TalrifenResourceManager.createInstance(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public Context getApplicationContext() { return this; }
            @Override public AssetManager getAssets() { return assets; }
        });
        Talrifen.getInstance(RuntimeEnvironment.getApplication());
        TalrifenUpdateManager.getInstance().update(null);
        // With no update items, no HTTP request is made, yet the archive info is still recorded
        // and the bundled config applies.
        assertTrue(hits.isEmpty() && TalrifenResourceManager.getInstance().existArchiveInfo());
        assertEquals(1, TalrifenResourceManager.getInstance().getConfig().getApplicationConfig().getTheme());
    }

    @Test
    public void unreachableBootstrapShowsErrorAndStartsNothing() throws Exception {
        int port;
        // Binds a free port and closes it again, so connections to that port are refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        MainActivity activity = start("http://127.0.0.1:" + port + "/start_android.json");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // On failure the content view is a TextView with the error, nothing is started, and no
        // archive info is saved.
        assertTrue(((TextView) shadowOf(activity).getContentView()).getText().toString().startsWith("Update failed"));
        assertFalse(TalrifenResourceManager.getInstance().existArchiveInfo());
    }

    @Test
    public void isOutdatedComparesNumbersPartByPart() {
        TalrifenDefaultUpdateHandler h = new TalrifenDefaultUpdateHandler();
        // isOutdated is true when the first version is older than the second, comparing number by
        // number.
        assertTrue(h.isOutdated("1.2", "1.10"));
        assertFalse(h.isOutdated("1.10", "1.2"));
        assertTrue(h.isOutdated("1.0", "1.0.1"));
        assertFalse(h.isOutdated("1.0.1", "1.0"));
        // Missing trailing parts count as zero, so "1.0" and "1.0.0" are equal.
        assertFalse(h.isOutdated("1.0", "1.0.0"));
        assertFalse(h.isOutdated("1.0", "1.0"));
        // A null current version counts as outdated; a null remote version never does.
        assertTrue(h.isOutdated(null, "1.0"));
        assertFalse(h.isOutdated("1.0", null));
    }

    @Test
    public void downloadRetriesAndRejectsPathsOutsideTheFolder() throws Exception {
        Talrifen.getInstance(RuntimeEnvironment.getApplication());
        TalrifenUpdateManager.getInstance().setProjectURL(base);
        TalrifenDefaultUpdateHandler h = new TalrifenDefaultUpdateHandler();
        File dir = tmp.newFolder("project");
        failures = 1;
        // With failures = 1 and a retry count of 1, the 500 is retried once and the second request
        // succeeds, which gives two hits.
        assertTrue(h.download(res("app.js", 1), dir.getPath()));
        assertEquals(2, hits.size());
        assertTrue(new File(dir, "app.js").isFile());
        failures = 1;
        // With a retry count of 0, the single 500 ends the download with an exception.
        assertThrows(TalrifenUpdateException.class, () -> h.download(res("theme.css", 0), dir.getPath()));
        tmp.newFile("x");   // served as /../x, so only the folder check stops it
        // The name resolves outside the project folder, so the download is refused before it is
        // saved.
        TalrifenUpdateException e = assertThrows(TalrifenUpdateException.class, () -> h.download(res("../x", 0), dir.getPath()));
        assertTrue(e.getMessage().contains("Invalid resource file name"));
    }

    private static TalrifenUpdateResource res(String file, int retry) {
        // Builds a resource at version 1.0 for android whose third UpdateOS argument is the retry
        // count used above.
        return new TalrifenUpdateResource(file, "1.0", false, new TalrifenUpdateResource.UpdateOS("android", "all", retry, 5));
    }
}
