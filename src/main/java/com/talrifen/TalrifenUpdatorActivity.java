package com.talrifen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.talrifen.TalrifenUpdateStateEvent.StateType;
import com.talrifen.util.Log;

/**
 * The launcher's base: updates the project's resources from the bootstrap while it shows the
 * progress, then opens the startup activity. When the update fails it shows the error and opens
 * nothing.
 */
public class TalrifenUpdatorActivity extends Activity {
    private static final String LOG_TAG = "TalrifenUpdatorActivity";

    private String bootstrapURL = null;
    private String projectURL = null;
    private Class<?> startupClass = null;
    private TextView progressView = null;

    private final TalrifenUpdateManager.UpdateStateListener updateStateListener =
        new TalrifenUpdateManager.UpdateStateListener() {
            @Override
            public void onUpdateState(TalrifenUpdateStateEvent event) {
                final String text = (event.getType() == StateType.SYNCHRONIZE ? "Synchronizing"
                    : "Downloading " + event.getResource().getFile()) + " " + event.getPercent() + "%";
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setText(text);
                    }
                });
            }
        };

    /** The definition to update from: an http(s) URL, a local file path, or null for the bundled asset. */
    public void setBootstrapURL(String bootstrapURL) {
        this.bootstrapURL = bootstrapURL;
    }

    /** The folder the resources are downloaded from. */
    public void setProjectURL(String projectURL) {
        this.projectURL = projectURL;
    }

    /** The activity opened once the update is done. */
    public void setStartupClass(Class<?> startupClass) {
        this.startupClass = startupClass;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Talrifen.getInstance(getApplicationContext());
        if (TalrifenResourceManager.getInstance() == null) {
            TalrifenResourceManager.createInstance(this);
        }

        progressView = new TextView(this);
        progressView.setGravity(Gravity.CENTER);
        setContentView(progressView);

        final TalrifenUpdateManager manager = TalrifenUpdateManager.getInstance();
        manager.setProjectURL(projectURL);
        manager.addUpdateStateListener(updateStateListener);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.update(bootstrapURL);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The launching extras (e.g. KeyName, a notification's data) go on to the startup activity.
                            startActivity(new Intent(TalrifenUpdatorActivity.this, startupClass).putExtras(getIntent()));
                            finish();
                        }
                    });
                } catch (final TalrifenUpdateException e) {
                    Log.e(LOG_TAG, "update failed: " + e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressView.setText("Update failed\n" + e.getMessage());
                        }
                    });
                } finally {
                    manager.removeUpdateStateListener(updateStateListener);
                }
            }
        }, "TalrifenUpdate").start();
    }
}
