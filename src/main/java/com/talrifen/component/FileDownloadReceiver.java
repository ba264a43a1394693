/*
 * Handles a download-complete broadcast: only the id FileDownload last recorded gets through, its
 * final status is read from DownloadManager, and the main application receives a
 * _ondownloadcomplete event with the URL and a success flag.
 */
package com.talrifen.component;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenApplication;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports to the main application when the last download that FileDownload enqueued completes,
 * with its URL and whether it succeeded. Other downloads are ignored.
 */
public class FileDownloadReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "FileDownloadReceiver";

    /**
     * Used for the DownloadManager lookup instead of the context passed to onReceive.
     */
    private final Context context;

    public FileDownloadReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        FileDownload fileDownload = FileDownload.getInstance();
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // A missing id extra reads as -1; an earlier download finishing after a newer one was
        // enqueued no longer matches and is skipped.
        if (fileDownload == null || id == -1 || id != fileDownload.getLastedId()) {
            return;
        }

        // Stays failed when the query returns no cursor or no row for the id.
        int status = DownloadManager.STATUS_FAILED;
        DownloadManager downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
            cursor.close();
        }
        Log.d(LOG_TAG, "download " + id + " completed, status " + status);

        TalrifenApplication application = Talrifen.getInstance().getMainApplication();
        // Without a created application the result is dropped and no event is sent.
        if (application == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("url", fileDownload.getUrl());
            json.put("success", status == DownloadManager.STATUS_SUCCESSFUL);
            application.sendTalrifenEvent("_ondownloadcomplete", "", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
