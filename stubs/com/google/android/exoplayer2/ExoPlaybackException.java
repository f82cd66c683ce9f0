/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), written from its callers: a playback
 * error, of the source or of a renderer.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;

    /** The type: {@link #TYPE_SOURCE} or {@link #TYPE_RENDERER}. */
    public final int type;

    private ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }

    /**
     * The renderer index is dropped, unlike ExoPlayer, which keeps it in rendererIndex.
     */
    public static ExoPlaybackException createForRenderer(Exception cause, int rendererIndex) {
        return new ExoPlaybackException(TYPE_RENDERER, cause);
    }

    /** The source's exception; only for {@link #TYPE_SOURCE}. */
    public IOException getSourceException() {
        if (type != TYPE_SOURCE) {
            throw new IllegalStateException();
        }
        return (IOException) getCause();
    }

    /** The renderer's exception; only for {@link #TYPE_RENDERER}. */
    public Exception getRendererException() {
        if (type != TYPE_RENDERER) {
            throw new IllegalStateException();
        }
        return (Exception) getCause();
    }
}
