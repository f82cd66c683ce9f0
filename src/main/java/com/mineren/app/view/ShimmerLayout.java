package com.mineren.app.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The shimmer shown while a section loads; isAnimationStarted() says whether it runs, which the
 * library's layout keeps to itself.
 */
public class ShimmerLayout extends io.supercharge.shimmerlayout.ShimmerLayout {

    /**
     * Starts false and changes only through the two overrides below.
     */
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
        // Set after super returns, so the flag reads true only once the library has started.
        started = true;
    }

    @Override
    public void stopShimmerAnimation() {
        super.stopShimmerAnimation();
        started = false;
    }

    public boolean isAnimationStarted() {
        return started;
    }
}
