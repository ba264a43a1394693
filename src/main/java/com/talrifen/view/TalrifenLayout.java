package com.talrifen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.talrifen.TalrifenApplication;

/**
 * The main screen's layout: it holds the main view of the application it loads into the engine.
 */
public class TalrifenLayout extends FrameLayout {
    private TalrifenView mainView = null;

    public TalrifenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadApplication(TalrifenApplication application) {
        mainView = new TalrifenView(getContext(), application);
        addView(mainView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        application.load();
    }

    public TalrifenView getMainView() {
        return mainView;
    }
}
