/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), written from its callers: a media
 * source. Each kind is its own class.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

/**
 * ExoPlayer's MediaSource has no getUri. Here the address can be read back.
 */
public interface MediaSource {

    /** The address the source plays. */
    Uri getUri();
}
