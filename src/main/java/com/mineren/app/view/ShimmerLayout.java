package com.mineren.app.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The shimmer shown while a section loads: a() starts it, b() stops it, c() says whether it runs.
 */
public class ShimmerLayout extends io.supercharge.shimmerlayout.ShimmerLayout {

    private boolean started;

    public ShimmerLayout(Context context) {
        super(context);
    }

    public ShimmerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShimmerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Overridden so the flag also follows the library's own starts and stops (e.g. on GONE)
    @Override
    public void startShimmerAnimation() {
        super.startShimmerAnimation();
        started = true;
    }

    @Override
    public void stopShimmerAnimation() {
        super.stopShimmerAnimation();
        started = false;
    }

    public void a() {
        startShimmerAnimation();
    }

    public void b() {
        stopShimmerAnimation();
    }

    public boolean c() {
        return started;
    }
}
