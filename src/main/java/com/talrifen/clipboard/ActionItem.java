package com.talrifen.clipboard;

import android.graphics.drawable.Drawable;

/**
 * One item of a QuickAction: its action id and title (the item layout shows no icon). A sticky item leaves the popup open
 * when clicked.
 */
public class ActionItem {
    private final int actionId;
    private final String title;
    private boolean sticky;

    public ActionItem(int actionId, Drawable icon) {
        this(actionId, null, icon);
    }

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public boolean isSticky() {
        return sticky;
    }
}
