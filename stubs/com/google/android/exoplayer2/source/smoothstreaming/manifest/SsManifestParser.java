/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), written from its callers: the
 * SmoothStreaming manifest parser; nothing is parsed.
 */
package com.google.android.exoplayer2.source.smoothstreaming.manifest;

public final class SsManifestParser {
}
