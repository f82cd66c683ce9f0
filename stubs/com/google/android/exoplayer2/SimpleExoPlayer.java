/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), written from its callers: the
 * player. It renders nothing and runs no thread; it keeps play-when-ready, window, position, the
 * prepared source, the state, the error and the listeners.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {

    private final List<EventListener> listeners = new ArrayList<>();
    private boolean playWhenReady;
    private int windowIndex;
    private long position;
    private MediaSource mediaSource;
    private int playbackState = STATE_IDLE;
    private ExoPlaybackException error;
    private boolean released;

    SimpleExoPlayer() {
    }

    /** Adds a listener. */
    public void addListener(EventListener listener) {
        if (!released) {
            listeners.add(listener);
        }
    }

    /** Sets play-when-ready. */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyStateChanged();
        }
    }

    /** Returns play-when-ready. */
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        this.position = positionMs;
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
    }

    /** Returns the current window index. */
    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    /** Returns the current position in milliseconds. */
    public long getCurrentPosition() {
        return position;
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (released) {
            return;
        }
        this.mediaSource = mediaSource;
        error = null;
        if (resetPosition) {
            windowIndex = 0;
            position = 0;
        }
        // The state is ready at once, unlike ExoPlayer, which prepares on its own thread and
        // passes through buffering.
        setState(STATE_READY);
    }

    /** Returns the error that stopped playback, or null. */
    public ExoPlaybackException getPlaybackError() {
        return error;
    }

    /** Releases the player: idle, no source, no listeners. */
    public void release() {
        released = true;
        playbackState = STATE_IDLE;
        mediaSource = null;
        listeners.clear();
    }

    /** Delivers an error as a renderer or source would: the player stops and tells its listeners. */
    public void onError(ExoPlaybackException e) {
        error = e;
        setState(STATE_IDLE);
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerError(e);
        }
    }

    /** The source given to the last prepare, or null. */
    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    private void setState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
