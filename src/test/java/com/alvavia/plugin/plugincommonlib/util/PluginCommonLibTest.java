/*
 * Robolectric unit tests for the plugin common library's helper singletons and static utilities:
 * BMP encoding, HTTP download and object reading, zip and gzip unpacking, date and character
 * helpers, JSON-to-Bundle conversion, logging, permissions and raw resources. The network tests
 * start a local HttpServer on a free port and stop it in a finally block. A TemporaryFolder rule
 * gives each test its own files.
 */
package com.alvavia.plugin.plugincommonlib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginCommonLibTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void monochromeBitmapHasBmpHeaderAndPaddedRows() throws Exception {
        // The image is 40 by 2 pixels. The first 8 pixels of each row are black and the rest are
        // white, so both stored rows are the same whichever way up they are written.
        Bitmap bitmap = Bitmap.createBitmap(40, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 8; x++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        byte[] bmp = ImageUtil.getInstance().convertMonochromeBitmap(bitmap, 40, 2);

        ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        // A 1-bit BMP has a 14-byte file header, a 40-byte info header and a 2-colour palette of 8
        // bytes, so the header takes 62 bytes. Two rows of 8 bytes each bring the total to 78.
        assertEquals(62 + 2 * 8, bmp.length);
        // The fields are little-endian. The file size is at offset 2, the pixel data offset at 10
        // and the width at 18.
        assertEquals(bmp.length, header.getInt(2));
        assertEquals(62, header.getInt(10));
        assertEquals(40, header.getInt(18));
        // 40 pixels take 5 bytes, padded to 8; dark pixels are 0 bits, padding 1 bits.
        assertEquals(0x00, bmp[62] & 0xFF);
        assertEquals(0xFF, bmp[63] & 0xFF);
        // Byte 69 is 62 plus 7, the last padding byte of the first row.
        assertEquals(0xFF, bmp[69] & 0xFF);

        // Decoding with ImageIO checks that a standard reader maps the palette the expected way:
        // black at the left, white at the right edge.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bmp));
        assertEquals(0x000000, image.getRGB(0, 1) & 0xFFFFFF);
        assertEquals(0xFFFFFF, image.getRGB(39, 0) & 0xFFFFFF);
    }

    @Test
    public void base64ThumbnailIsNullUntilOneIsMade() {
        assertNull(ImageUtil.getInstance().getBase64Thumbnail(new File(tmp.getRoot(), "p.jpg").getPath()));
    }

    @Test
    public void downloadFileAnswers200Then0Then304() throws Exception {
        // Each request's If-Modified-Since header is recorded as a string, so a request without
        // one is stored as "null".
        List<String> ifModifiedSince = new ArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This handler holds its response until the latch is released or 3 seconds pass, which
        // makes a download stall.
        server.createContext("/stall", exchange -> {
            try {
                release.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/cut", exchange -> {
            // The handler announces 10 bytes but sends only 3, so the body is cut short.
            exchange.sendResponseHeaders(200, 10);
            exchange.getResponseBody().write("abc".getBytes());
            exchange.close();
        });
        server.createContext("/f.txt", exchange -> {
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            ifModifiedSince.add(String.valueOf(since));
            exchange.getResponseHeaders().add("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
            if (since != null) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.sendResponseHeaders(200, 3);
                exchange.getResponseBody().write("abc".getBytes());
            }
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/f.txt";
            File dest = new File(tmp.getRoot(), "d/f.txt");
            FileUtil util = FileUtil.getInstance();

            // The first download gets 200, writes "abc" and takes the file's modification time
            // from Last-Modified: the header's instant is 1704067200000 ms since the epoch.
            assertEquals(200, util.downloadFile(url, dest.getPath(), false, 5));
            assertEquals("abc", new String(Files.readAllBytes(dest.toPath())));
            assertEquals(1704067200000L, dest.lastModified());
            // With the flag false and the file already present, the expected result is 0.
            assertEquals(0, util.downloadFile(url, dest.getPath(), false, 5));
            // With the flag true, the request carries the saved time and the server answers 304.
            assertEquals(304, util.downloadFile(url, dest.getPath(), true, 5));
            // Index 1 is the second request that reached the server. It carries the Last-Modified
            // value saved from the first response.
            assertEquals("Mon, 01 Jan 2024 00:00:00 GMT", ifModifiedSince.get(1));
            // Nothing listens on port 1, so the connection fails and -1 is expected.
            assertEquals(-1, util.downloadFile("http://127.0.0.1:1/none", dest.getPath(), true, 5));

            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals(-1, util.downloadFile(base + "/cut", dest.getPath(), true, 5));
            // The truncated download also leaves no file behind, including the one written earlier
            // in this test.
            assertFalse(dest.exists());
            // With the last argument lowered to 1, the stalled response yields -1.
            assertEquals(-1, util.downloadFile(base + "/stall", dest.getPath(), true, 1));
        } finally {
            // The latch is released before stopping so the stalled handler does not hold the
            // server for its full 3 seconds.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void objectsAreWrittenAndReadBackOnlyAsPlainTypesFromAUrl() throws Exception {
        FileUtil util = FileUtil.getInstance();
        HashMap<String, Object> map = new HashMap<>();
        map.put("n", 1);
        map.put("s", new String[] {"a"});
        File saved = new File(tmp.getRoot(), "map.obj");
        util.writeObject(saved.getPath(), map);
        // A plain Object is not Serializable, so writing it must throw.
        assertThrows(Exception.class, () -> util.writeObject(new File(tmp.getRoot(), "o.obj").getPath(), new Object()));

        File other = tmp.newFile("file.obj");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(other))) {
            // This writes a serialized java.io.File. It is Serializable but is not one of the map,
            // number or string types readURLObject is expected to return.
            out.writeObject(new File("x"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(new File(tmp.getRoot(), exchange.getRequestURI().getPath()).toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            HashMap<?, ?> read = (HashMap<?, ?>) util.readURLObject(base + "map.obj");
            assertEquals(1, read.get("n"));
            assertArrayEquals(new String[] {"a"}, (String[]) read.get("s"));
            // The read returns null for this object rather than the File.
            assertNull(util.readURLObject(base + "file.obj"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void zipEntriesAndGzipFilesUnpack() throws Exception {
        File zip = tmp.newFile("a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("dir/x.txt"));
            // One 3000-byte entry under a directory path checks that the whole entry comes back
            // unchanged.
            out.write(new byte[3000]);
        }
        ZipUtil zipUtil = ZipUtil.getInstance();
        assertTrue(zipUtil.setFile(zip.getPath()));
        assertArrayEquals(new byte[3000], zipUtil.getBytes("dir/x.txt"));
        // An empty file is not a zip archive, so setFile reports false.
        assertFalse(zipUtil.setFile(tmp.newFile("not.zip").getPath()));

        File gz = tmp.newFile("x.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write("unzipped".getBytes());
        }
        File target = new File(tmp.getRoot(), "x.txt");
        assertTrue(zipUtil.decompress(gz.getPath(), target.getPath()));
        assertEquals("unzipped", new String(Files.readAllBytes(target.toPath())));
        // A zip archive is not gzip data, so decompress fails.
        assertFalse(zipUtil.decompress(zip.getPath(), target.getPath()));
    }

    @Test
    public void datesConvertBothWaysAndFailToZero() {
        // The time string is year, month, day, hour, minute and second as 14 digits. It must
        // survive the round trip.
        long time = DateUtil.stringTimeToLongTime("20240102030405");
        assertEquals("20240102030405", DateUtil.longTimeToStringTime(time));
        assertEquals("2024-01-02", DateUtil.convertLongTime(time, "yyyy-MM-dd"));
        // An unparsable string becomes 0 rather than an exception, and -1 is formatted as the
        // literal "-1".
        assertEquals(0, DateUtil.stringTimeToLongTime("bad"));
        assertEquals("-1", DateUtil.convertLongTime(-1));
    }

    @Test
    public void charactersAreClassified() {
        assertTrue(CharUtil.isHangul('한'));
        assertFalse(CharUtil.isHangul('a'));
        // U+1100 is a lone Hangul leading consonant jamo, not a composed syllable. U+FF15 is a
        // fullwidth digit, which still counts as numeric.
        assertFalse(CharUtil.isCharacterComplete('\u1100'));
        assertTrue(CharUtil.isAlphabet('Z'));
        assertTrue(CharUtil.isNumeric('\uFF15'));
        assertFalse(CharUtil.isNumeric('a'));
    }

    @Test
    public void jsonAndBundleConvert() throws Exception {
        Bundle bundle = ObjectUtil.jsonObjectToBundle(new JSONObject("{\"s\":\"v\",\"i\":3,\"b\":true,\"o\":{}}"));
        assertEquals("v", bundle.getString("s"));
        assertEquals(3, bundle.getInt("i"));
        // The nested object "o" is dropped when building the Bundle. String, int and boolean
        // values are kept.
        assertFalse(bundle.containsKey("o"));
        assertEquals(true, ObjectUtil.bundleToJSONObject(bundle).getBoolean("b"));
        // An interface type yields null from getObject.
        assertNull(ObjectUtil.getObject(Runnable.class));
        // getGetMethod is expected to put Optional's get method first in its result.
        assertEquals("get", ObjectUtil.getGetMethod(Optional.class.getDeclaredMethods()).get(0).getName());
    }

    @Test
    public void logsFollowTheSwitchAndPermissionsAndRawResourcesAreRead() throws Exception {
        LogUtil.printJSONObject("T", new JSONObject("{\"a\":\"x\",\"n\":{\"b\":2},\"f\":true}"));
        // With the static switch off, the error line must not reach the log. The switch is set
        // back on because static fields outlive this test within the sandbox.
        LogUtil.isDebugLog = false;
        LogUtil.e("T", "hidden");
        LogUtil.isDebugLog = true;
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
            logs.add(item.msg);
        }
        // Each value is logged as "[ key ] = value". The nested object's key b appears without its
        // parent, and the boolean f produces no line.
        assertEquals(List.of("[ a ] = x", "[ b ] = 2"), logs);

        Application app = RuntimeEnvironment.getApplication();
        // hasPermissions returns the permissions not yet granted: first CAMERA, then an empty list
        // once it is granted.
        assertEquals(List.of(Manifest.permission.CAMERA), PermissionUtil.hasPermissions(app, List.of(Manifest.permission.CAMERA)));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(List.of(), PermissionUtil.hasPermissions(app, List.of(Manifest.permission.CAMERA)));

        // A raw resource from the zxing library must read back as a non-empty string.
        assertTrue(ResourceUtil.readResource(app, com.google.zxing.client.android.R.raw.zxing_beep).length() > 0);
    }
}
