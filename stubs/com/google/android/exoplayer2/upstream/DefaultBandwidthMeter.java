/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), written from its callers: the
 * bandwidth meter; nothing is measured.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
