/*
 * Robolectric tests of the QuickAction popup. setUp adds a non-sticky item with id 11 and a sticky
 * one with id 12, records click and dismiss callbacks as strings in `events`, shows the popup on
 * the decor view and finds the "tracks" container by resource name. The container holds one child
 * before the items, so an item's child index is its reported position plus one: the first item, at
 * child 1, reports position 0. The tests check item titles, track animation, which clicks close
 * the popup and when the dismiss listener fires.
 */
package com.talrifen.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickActionTest {
    private Activity activity;
    private QuickAction quickAction;
    private ViewGroup track;
    /**
     * Callback log in order, as "click <pos> <id>" and "dismiss".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new View(activity));
        quickAction = new QuickAction(activity);
        quickAction.addActionItem(new ActionItem(11, "Copy", null));
        ActionItem paste = new ActionItem(12, "Paste", null);
        paste.setSticky(true);
        quickAction.addActionItem(paste);
        quickAction.setOnActionItemClickListener((source, pos, actionId) -> events.add("click " + pos + " " + actionId));
        // The cast picks QuickAction's own listener type among the setOnDismissListener overloads.
        quickAction.setOnDismissListener((QuickAction.OnDismissListener) () -> events.add("dismiss"));
        quickAction.show(activity.getWindow().getDecorView(), 10, 20);
        // The id is looked up by name at run time with getIdentifier.
        track = (ViewGroup) quickAction.mRootView.findViewById(activity.getResources().getIdentifier("tracks", "id", activity.getPackageName()));
    }

    private TextView title(int child) {
        return (TextView) track.getChildAt(child).findViewById(activity.getResources().getIdentifier("tv_title", "id", activity.getPackageName()));
    }

    @Test
    public void showsTitlesAndNonStickyClickDismissesWithoutDismissListener() {
        assertTrue(quickAction.mWindow.isShowing());
        // Three children: the two items plus the leading one.
        assertEquals(3, track.getChildCount());
        assertEquals("Copy", title(1).getText().toString());
        assertEquals("Paste", title(2).getText().toString());
        // No animation is set on the track until animation is turned on.
        assertNull(track.getAnimation());

        track.getChildAt(1).performClick();
        // Runs the dismissal the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // A non-sticky click reports position 0 and id 11, closes the popup and does not record
        // "dismiss".
        assertEquals(List.of("click 0 11"), events);
        assertFalse(quickAction.mWindow.isShowing());

        quickAction.mAnimateTrack(true);
        quickAction.show(activity.getWindow().getDecorView(), 10, 20);
        assertTrue(quickAction.mWindow.isShowing());
        // Showing the popup again keeps three children, so items are not added twice, and with
        // animation enabled the track now has one.
        assertEquals(3, track.getChildCount());
        assertNotNull(track.getAnimation());
    }

    @Test
    public void stickyItemKeepsPopupOpenAndOtherDismissalNotifies() {
        track.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A sticky item reports its click but leaves the popup open.
        assertTrue(quickAction.mWindow.isShowing());

        quickAction.dismiss();
        // An explicit dismiss calls the dismiss listener, after the earlier click.
        assertEquals(List.of("click 1 12", "dismiss"), events);
    }

    @Test
    public void itemWithoutTitleHidesItsText() {
        quickAction.addActionItem(new ActionItem(13, null));
        // An item with no title is at child 3 and hides its title view.
        assertEquals(View.GONE, title(3).getVisibility());
    }
}
