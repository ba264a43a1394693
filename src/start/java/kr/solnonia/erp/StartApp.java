package kr.solnonia.erp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talrifen.Native;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.deviceAPI.BluetoothLEAdapterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part of a run and no more. It serves the sample deployment of
 * stubs/deploy on 127.0.0.1, launches MainActivity with the bootstrapURL/projectUrl extras
 * pointing at it, lets the update run, launches the activity the updator started, as Android
 * would, and prints what the engine stand-in was handed.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File deploy = new File("stubs/deploy");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(deploy, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                    .putExtra("bootstrapURL", base + "start_android.json")
                    .putExtra("projectUrl", base);
            Activity updator = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

            Intent next = null;
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(updator).getNextStartedActivity();
            }
            File project = new File(TalrifenResourceManager.getInstance().getLocalProjectPath());
            System.out.println("update: local project folder " + project);
            for (String name : project.list()) {
                System.out.println("update:   " + name);
            }
            if (next == null) {
                System.out.println("update: no activity was started");
                return;
            }
            System.out.println("started: " + next.getComponent().getClassName());
            // Android binds the app's own Bluetooth LE service for the main screen.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLEAdapterService.class),
                    Robolectric.setupService(BluetoothLEAdapterService.class).onBind(null));
            Robolectric.buildActivity(TalrifenActivityExt.class, next).setup();
            for (String call : Native.getCalls()) {
                System.out.println("engine: " + call);
            }
        } finally {
            server.stop(0);
        }
    }
}
