/*
 * A progress bar set indeterminate in each of its three constructors, so it spins whether built in
 * code or inflated from layout XML, with or without a default style attribute.
 */
package com.mineren.app.utils.loading;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The splash screen's loading view: a spinning indeterminate progress bar.
 */
public class MyLoading extends ProgressBar {

    public MyLoading(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public MyLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public MyLoading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
    }
}
