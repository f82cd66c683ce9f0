/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), written from its callers: the
 * source's track groups.
 */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
