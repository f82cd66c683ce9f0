/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), written from its callers: the load
 * control; nothing is loaded.
 */
package com.google.android.exoplayer2;

public final class DefaultLoadControl {
}
