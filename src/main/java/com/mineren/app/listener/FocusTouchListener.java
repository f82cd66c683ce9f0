package com.mineren.app.listener;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch gives the view focus (so the page's fields take typing); the touch itself goes on.
 */
public class FocusTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && !v.hasFocus()) {
            v.requestFocus();
        }
        // Returning false leaves the touch to the view, so scrolling and clicks still work.
        return false;
    }
}
