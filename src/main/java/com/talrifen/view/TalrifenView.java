/*
 * Wraps one loaded application as an Android view and forwards redraws, key events and system
 * clipboard changes to the engine under that application's key. The clipboard listener is
 * registered in the constructor and stays registered until ClipChangeRemoveListener is called.
 */
package com.talrifen.view;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;

import com.talrifen.Native;
import com.talrifen.TalrifenApplication;

/**
 * The engine's surface for one application: redraws, keys and clipboard changes go to the engine.
 */
public class TalrifenView extends View {
    private final TalrifenApplication application;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangeListener;

    public TalrifenView(Context context, TalrifenApplication application) {
        super(context);
        this.application = application;
        // Every change of the primary clip is reported to the engine under the owning
        // application's key.
        clipChangeListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                Native.clipboardChanged(TalrifenView.this.application.getKey());
            }
        };
        getClipboardManager().addPrimaryClipChangedListener(clipChangeListener);
    }

    private ClipboardManager getClipboardManager() {
        return (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** Redraws the given area, or the whole window for null. */
    public void drawWindow(Rect rect) {
        // The engine draws first, then the invalidated area is repainted.
        Native.drawWindow(application.getKey());
        if (rect == null) {
            invalidate();
        } else {
            invalidate(rect);
        }
    }

    public void sendKeyEvent(KeyEvent event) {
        Native.sendKeyEvent(application.getKey(), event.getKeyCode(), event.getAction());
    }

    public ClipboardManager.OnPrimaryClipChangedListener getClipChangeListener() {
        return clipChangeListener;
    }

    public void ClipChangeRemoveListener() {
        // Removal works only with the same listener instance that was added. After this call the
        // getter returns null.
        getClipboardManager().removePrimaryClipChangedListener(clipChangeListener);
        clipChangeListener = null;
    }
}
