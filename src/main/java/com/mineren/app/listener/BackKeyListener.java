package com.mineren.app.listener;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * Back goes back in the page while the page can; otherwise the key is left to the activity.
 */
public class BackKeyListener implements View.OnKeyListener {

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only ACTION_UP is consumed; the DOWN of the same press returns false and goes on. Views
        // other than a WebView never consume the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && v instanceof WebView && ((WebView) v).canGoBack()) {
            ((WebView) v).goBack();
            return true;
        }
        return false;
    }
}
