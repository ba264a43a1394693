package com.talrifen.view.webview;

import android.content.Intent;

/**
 * The web view component, handed in through TalrifenActivity.setTalrifenWebViewInterface.
 */
public interface TalrifenWebView {
    void onActivityResult(int resultCode, Intent data);

    void onRequestPermissionsResult();
}
