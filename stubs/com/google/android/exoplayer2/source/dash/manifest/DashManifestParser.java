/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), written from its callers: the DASH
 * manifest parser; nothing is parsed.
 */
package com.google.android.exoplayer2.source.dash.manifest;

public final class DashManifestParser {
}
