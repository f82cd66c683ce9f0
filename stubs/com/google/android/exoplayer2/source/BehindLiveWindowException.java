/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), written from its callers: thrown
 * when a live stream has fallen behind its window.
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {

    public BehindLiveWindowException() {
    }
}
