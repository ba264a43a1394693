/*
 * Plain JUnit tests of TalrifenUtils' static helpers: path joining, nested directory creation,
 * recursive removal, length-bounded stream reads, and Base64 encoding.
 */
package com.talrifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TalrifenUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void completePathJoinsWithOneSlash() {
        // A single slash separates the parts, whether or not either side already has one.
        assertEquals("a/b", TalrifenUtils.completePath("a", "b"));
        assertEquals("a/b", TalrifenUtils.completePath("a/", "b"));
        assertEquals("a/b", TalrifenUtils.completePath("a", "/b"));
        // An empty base gives the child alone, a null child gives the base, and two nulls give
        // null.
        assertEquals("b", TalrifenUtils.completePath("", "b"));
        assertNull(TalrifenUtils.completePath(null, null));
        assertEquals("a", TalrifenUtils.completePath("a", null));
    }

    @Test
    public void createsNestedDirectoriesAndRemovesTrees() throws Exception {
        File deep = new File(tmp.getRoot(), "x/y/z");
        // Creates the missing parents x and y in one call.
        TalrifenUtils.createDirectory(deep.getPath());
        assertTrue(deep.isDirectory());
        Files.write(new File(deep, "f").toPath(), new byte[] {1});

        // Removes a non-empty tree, file f included.
        TalrifenUtils.removeFile(new File(tmp.getRoot(), "x"));
        assertFalse(new File(tmp.getRoot(), "x").exists());
    }

    @Test
    public void streamReadsStopAtLengthOrEnd() throws Exception {
        byte[] data = new byte[20000];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies only up to the limit: 15000 bytes out of 20000 available.
        assertEquals(15000, TalrifenUtils.read(new ByteArrayInputStream(data), out, 15000));
        assertEquals(15000, out.size());

        byte[] buffer = new byte[10];
        // Returns -1 when the stream ends before the buffer is full: 4 bytes available for a
        // 10-byte buffer.
        assertEquals(-1, TalrifenUtils.read(new ByteArrayInputStream(new byte[4]), buffer));
    }

    @Test
    public void base64RoundTripsThroughCommonsCodec() throws Exception {
        byte[] encoded = TalrifenUtils.encodeBase64("hello".getBytes());
        // Standard Base64 with padding: 5 bytes become 8 characters ending in one '='.
        assertEquals("aGVsbG8=", new String(encoded));
        assertArrayEquals("hello".getBytes(), TalrifenUtils.decodeBase64(encoded));
    }
}
