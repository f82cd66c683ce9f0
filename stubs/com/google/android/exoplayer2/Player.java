/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), written from its callers: the player
 * interface: states and the listener types.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {

    int STATE_IDLE = 1;
    int STATE_READY = 3;

    /** Reason given to {@link EventListener#onPositionDiscontinuity(int)} when a seek moved the position. */
    int DISCONTINUITY_REASON_SEEK = 1;

    interface EventListener {

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        /** The position jumped (a seek). */
        void onPositionDiscontinuity(int reason);

        void onPlayerError(ExoPlaybackException error);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);
    }

    abstract class DefaultEventListener implements EventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }
    }
}
