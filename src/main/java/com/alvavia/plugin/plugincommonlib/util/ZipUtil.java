/*
 * Keeps one opened ZIP archive in a shared singleton and pulls whole entries out of it as byte
 * arrays. setFile must be called first, since it opens the archive and fills the entry-name list.
 * Separately, decompress gunzips one file to another path. All instance methods synchronize on the
 * single instance, so callers on different threads take turns on the same archive.
 */
package com.alvavia.plugin.plugincommonlib.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {
    private ZipFile zipFile;
    private InputStream is;
    private String fileList[];
    private static ZipUtil mZipUtil = null;

    public static synchronized ZipUtil getInstance() {
        if (null == mZipUtil) {
            mZipUtil = new ZipUtil();
        }

        return mZipUtil;
    }

    /**
     * Closes any previously opened archive before opening the new one. On failure zipFile is reset
     * to null and false is returned.
     */
    public synchronized boolean setFile(String fileName) {
        try {
            if (null != this.zipFile) this.zipFile.close();
            this.zipFile = new ZipFile(fileName);
            setList();
        } catch (Exception e) {
            this.zipFile = null;
            return false;
        }
        return true;
    }

    protected synchronized void setList() {
        Vector vec = new Vector();

        // Entry names come from ZipEntry.toString and are collected in archive order into
        // fileList.
        Enumeration en = this.zipFile.entries();
        while (en.hasMoreElements()) vec.insertElementAt("" + en.nextElement(), vec.size());
        this.fileList = new String[vec.size()];
        for (int i = 0; i < this.fileList.length; i++) this.fileList[i] = ((String) vec.elementAt(i));

        vec.removeAllElements();
    }

    public synchronized byte[] getBytes(String entryName) {
        ZipEntry entry = this.zipFile.getEntry(entryName);
        int cnt = 0;
        // getSize returns -1 when the archive does not record the uncompressed size, and null is
        // returned in that case.
        long size = entry.getSize();
        if (size < 0) {
            return null;
        }
        // The extra 1024 bytes let every read ask for a full 1024-byte block without running past
        // the array. For a 2500-byte entry the buffer holds 3524, the loop stops once cnt reaches
        // 2500, and ret is then trimmed to exactly cnt bytes.
        byte[] bs = new byte[(int) size + 1024];
        try {
            this.is = this.zipFile.getInputStream(entry);
            do {
                cnt += this.is.read(bs, cnt, 1024);
            } while (size != cnt);

            this.is.close();
        } catch (Exception e) {
            try {
                if (null != this.is) this.is.close();
            } catch (Exception ee) {
            }
            return null;
        }
        byte[] ret = new byte[cnt];
        System.arraycopy(bs, 0, ret, 0, cnt);
        return ret;
    }

    /**
     * Gunzips sourceFile into targetPath in 1024-byte chunks. Any exception closes whichever
     * streams were opened and returns false.
     */
    public synchronized boolean decompress(String sourceFile, String targetPath) {
        GZIPInputStream gi = null;
        FileInputStream fi = null;
        FileOutputStream fo = null;
        try {
            fi = new FileInputStream(sourceFile);
            fo = new FileOutputStream(targetPath);
            gi = new GZIPInputStream(fi);

            byte[] buf = new byte[1024];
            int read = gi.read(buf, 0, 1024);
            while ((read > 0)) {
                fo.write(buf, 0, read);
                read = gi.read(buf, 0, 1024);
            }

            gi.close();
            fo.close();
            fi.close();

        } catch (Exception e) {
            try {
                if (null != gi) gi.close();
                if (null != fo) fo.close();
                if (null != fi) fi.close();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            return false;
        }
        return true;
    }
}
