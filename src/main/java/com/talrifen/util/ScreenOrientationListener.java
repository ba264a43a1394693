/*
 * Watches the default display through DisplayManager and calls Native.screenRotated only when its
 * rotation actually changes. startListener records the current rotation as the baseline before
 * registering, and stopListening unregisters. The displayManager field doubles as the marker of
 * whether listening is on.
 */
package com.talrifen.util;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.talrifen.Native;

/**
 * Reports the screen's rotation changes to the engine while started.
 */
public final class ScreenOrientationListener implements DisplayManager.DisplayListener {
    private static final ScreenOrientationListener INSTANCE = new ScreenOrientationListener();

    private DisplayManager displayManager;
    private int rotation = -1;

    private ScreenOrientationListener() {}

    public static ScreenOrientationListener getInstance() {
        return INSTANCE;
    }

    public void startListener(Context context) {
        // Unregistering first keeps a repeated start from registering this listener twice.
        stopListening(context);
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        rotation = displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRotation();
        displayManager.registerDisplayListener(this, null);
    }

    public void stopListening(Context context) {
        if (displayManager != null) {
            displayManager.unregisterDisplayListener(this);
            displayManager = null;
        }
    }

    @Override
    public void onDisplayChanged(int displayId) {
        // Calls that arrive after stopListening, or for any other display, are ignored.
        if (displayManager == null || displayId != Display.DEFAULT_DISPLAY) {
            return;
        }
        int current = displayManager.getDisplay(displayId).getRotation();
        // Display changes that leave the rotation as it was are not reported.
        if (current != rotation) {
            rotation = current;
            Native.screenRotated(current);
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }
}
