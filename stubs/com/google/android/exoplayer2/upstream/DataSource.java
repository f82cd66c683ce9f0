/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), written from its callers: a source
 * of media data; nothing is opened.
 */
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
