/*
 * Full-screen video activity that plays the address passed in the launching intent's "url" extra
 * with ExoPlayer. onCreate builds a bandwidth-metered data source factory, clears the resume state
 * and calls initializePlayer, which creates the player, picks a DASH, SmoothStreaming, HLS or
 * progressive source from the URI and prepares it. The fields playWhenReady, resumeWindow and
 * resumePosition carry the playback position from updateResumePosition, called on release and on
 * errors, to the next initializePlayer. Pausing and resuming the activity only toggle
 * playWhenReady on the existing player, which is released in onDestroy.
 */
package com.mineren.app.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.Util;
import com.mineren.app.MyApp;
import com.mineren.app.R;

public class Player extends AppCompatActivity {

    private PlayerView playerView;

    private SimpleExoPlayer player;

    /**
     * Built once in onCreate with the shared bandwidth meter; used for DASH and SmoothStreaming
     * chunks, HLS playlists and segments, and progressive files.
     */
    private DataSource.Factory dataSourceFactory;

    /**
     * Whether the next initializePlayer starts playback as soon as it can; set true by
     * clearResumePosition and copied from the player by updateResumePosition.
     */
    private boolean playWhenReady;

    /**
     * Window index to seek to in the next initializePlayer, or C.INDEX_UNSET when playback starts
     * from the default position.
     */
    private int resumeWindow;

    /**
     * Position in milliseconds within resumeWindow; used only while resumeWindow is set.
     */
    private long resumePosition;
    /**
     * Static, so one meter is shared by every instance of this activity in the process.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    /**
     * Infers the stream type from the URI alone, with no extension override.
     */
    private MediaSource buildMediaSource(Uri uri) {
        return buildMediaSource(uri, null);
    }

    /**
     * Util.inferContentType reads the end of the URI path, or overrideExtension when given: for
     * example .mpd selects DASH, .m3u8 HLS and .ism SmoothStreaming, and anything unrecognised
     * falls to TYPE_OTHER. Any other type value throws IllegalStateException.
     */
    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        int type = Util.inferContentType(uri, overrideExtension);
        switch (type) {
            case C.TYPE_DASH:
                // Manifests are loaded through a factory built without the bandwidth meter, while
                // chunks use dataSourceFactory, which was built with it.
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory),
                        buildDataSourceFactory(false))
                        .setManifestParser(
                                new FilteringManifestParser<>(new DashManifestParser(), null))
                        .createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(dataSourceFactory),
                        buildDataSourceFactory(false))
                        .setManifestParser(
                                new FilteringManifestParser<>(new SsManifestParser(), null))
                        .createMediaSource(uri);
            // HLS uses the metered factory for both the playlists and the media segments.
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory)
                        .setPlaylistParser(new FilteringManifestParser<>(new HlsPlaylistParser(), null)).createMediaSource(uri);
            case C.TYPE_OTHER:
                // Plain media files are read directly and parsed by ExoPlayer's container
                // extractors.
                return new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }


    /**
     * Asks the application for a data source factory, passing the shared meter when
     * useBandwidthMeter is true and null otherwise.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return ((MyApp)getApplication())
                .getDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // The player view sees each key event first so its controls can handle media keys; only
        // events it does not consume reach the activity's default handling.
        return playerView.dispatchKeyEvent(ev) || super.dispatchKeyEvent(ev);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after finishing so the closing activity slides out to the right.
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initializePlayer, which builds media sources from this factory.
        dataSourceFactory = buildDataSourceFactory(true);
        setContentView(R.layout.activity_player);
        playerView = findViewById(R.id.video_view);
        // PlayerView shows its error text through PlaybackErrorMessages.
        playerView.setErrorMessageProvider(new PlaybackErrorMessages());

        playerView.requestFocus();

        // immersive full screen: low profile, hidden navigation and status bar, sticky
        playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The first player starts at the default position with playWhenReady true.
        clearResumePosition();
        initializePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only pauses; the player keeps its resources until onDestroy.
        player.setPlayWhenReady(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        player.setPlayWhenReady(true);
    }


    private void initializePlayer() {

        // A new player on every call; onPlayerError calls releasePlayer before calling this again.
        player = ExoPlayerFactory.newSimpleInstance(
                new DefaultRenderersFactory(this),
                new DefaultTrackSelector(),
                new DefaultLoadControl());
        player.addListener(new PlayerEventListener());
        playerView.setPlayer(player);
        player.setPlayWhenReady(playWhenReady);


        // resumeWindow is set only by updateResumePosition, so on the first run from onCreate this
        // is false.
        boolean haveResumePosition = resumeWindow != C.INDEX_UNSET;
        if (haveResumePosition) {
            player.seekTo(resumeWindow, resumePosition);
        }

        Bundle bundle = getIntent().getExtras();
        if(bundle != null && bundle.containsKey("url")){
            Uri uri = Uri.parse(bundle.getString("url"));
            MediaSource mediaSource = buildMediaSource(uri);
            // With a resume position, resetPosition is false so the earlier seekTo is kept;
            // without one the player starts from the default position.
            player.prepare(mediaSource, !haveResumePosition, false);
        } else {
            // Without a "url" extra there is nothing to play, so a message is shown and the
            // activity closes.
            Toast.makeText(this, R.string.cannot_play,Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Does nothing once the player has been released.
     */
    private void updateResumePosition() {
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            resumeWindow = player.getCurrentWindowIndex();
            // Clamped at 0 so a negative position is never stored.
            resumePosition = Math.max(0, player.getCurrentPosition());
        }
    }

    /**
     * Only source errors qualify; the cause chain of the source exception is walked until a
     * BehindLiveWindowException turns up or the chain ends.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * After this, initializePlayer starts at the default position and plays as soon as it is
     * ready.
     */
    private void clearResumePosition() {
        playWhenReady = true;
        resumeWindow = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }
    /**
     * Saves the position before releasing and nulls the field, so a second call does nothing.
     */
    private void releasePlayer() {
        if (player != null) {
            updateResumePosition();
            player.release();
            player = null;
        }
    }


    /**
     * Receives the player's events for the activity; the state and track callbacks are left empty.
     */
    private class PlayerEventListener extends com.google.android.exoplayer2.Player.DefaultEventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        }


        @Override
        public void onPositionDiscontinuity(int reason) {
            // A position jump is recorded only while the player reports a playback error.
            if (player.getPlaybackError() != null) {
                updateResumePosition();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // A stream that has fallen behind the live window is restarted from the live edge
            // with a new player, once the old one is released. Other errors only record where
            // playback stopped.
            if (isBehindLiveWindow(e)) {
                releasePlayer();
                clearResumePosition();
                initializePlayer();
            } else {
                updateResumePosition();
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }
    }

    /**
     * Anything other than a renderer failure caused by decoder initialization keeps the generic
     * message.
     */
    private class PlaybackErrorMessages implements ErrorMessageProvider<ExoPlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            String errorString = getString(R.string.error_generic);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // When decoderName is null, the message depends on why no decoder was found: a
                    // failed decoder query takes priority over the secureDecoderRequired flag.
                    if (decoderInitializationException.decoderName == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                        }
                    } else {
                        // A decoder was chosen but failed to start, so its name goes into the
                        // message.
                        errorString = getString(R.string.error_instantiating_decoder, decoderInitializationException.decoderName);
                    }
                }
            }
            // The first element of the pair is 0 for every message.
            return Pair.create(0, errorString);
        }
    }
}
