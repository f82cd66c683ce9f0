/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), written from its callers: the
 * selected tracks.
 */
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
