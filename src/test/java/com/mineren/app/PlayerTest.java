/*
 * Robolectric tests that launch the app's Player activity and inspect the SimpleExoPlayer it
 * attaches to its video_view PlayerView. open() sets up a controller, adding the address as the
 * "url" extra when one is given, and keeps it in c. view() and player() read through the latest
 * controller, so once the activity swaps players they return the new one. The tests cover the
 * source class chosen for each address, a missing address, pause and resume, restarting after
 * falling behind a live window, and the decoder error texts.
 */
package com.mineren.app;

import android.content.Intent;

import com.google.android.exoplayer2.*;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException;
import com.google.android.exoplayer2.source.*;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.mineren.app.activity.Player;
import com.mineren.app.utils.ApiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static com.google.android.exoplayer2.ExoPlaybackException.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
  /**
   * Every address here is this prefix plus a file name, so assertPlays can compare the source URI
   * with the exact string passed in.
   */
  private final String base = ApiHelper.getApiUrl(0) + "files/1/";
  private ActivityController<Player> c;

  private SimpleExoPlayer open(String url) {
    Intent i = new Intent(RuntimeEnvironment.getApplication(), Player.class);
    // A null url leaves the extra out rather than storing null. setup() takes the activity through
    // create, start and resume before the player is read.
    c = Robolectric.buildActivity(Player.class, url == null ? i : i.putExtra("url", url)).setup();
    return player();
  }

  private PlayerView view() {
    return c.get().findViewById(R.id.video_view);
  }

  private SimpleExoPlayer player() {
    return view().getPlayer();
  }

  /**
   * Passes only when the source has the given class and exactly that URI, play-when-ready is on
   * and the state is STATE_READY. Together these mean the activity prepared the source and asked
   * it to play.
   */
  private static void assertPlays(SimpleExoPlayer x, Class<?> kind, String url) {
    assertEquals(kind, x.getMediaSource().getClass());
    assertEquals(url, x.getMediaSource().getUri().toString());
    assertTrue(x.getPlayWhenReady() && x.getPlaybackState() == SimpleExoPlayer.STATE_READY);
  }

  @Test
  public void playsEachKindOfAddressWithItsSource() {
    // Each address ending and the source it should get: .mpd gives DASH, .m3u8 gives HLS,
    // .ism/Manifest gives SmoothStreaming, and the .mp4 gives the progressive
    // ExtractorMediaSource.
    Object[][] kinds = {{"a.mpd", DashMediaSource.class}, {"a.m3u8", HlsMediaSource.class},
        {"a.ism/Manifest", SsMediaSource.class}, {"quiet_harbor.mp4", ExtractorMediaSource.class}};
    for (Object[] k : kinds) assertPlays(open(base + k[0]), (Class<?>) k[1], base + k[0]);
  }

  @Test
  public void withoutUrlSaysCannotPlayAndCloses() {
    open(null);
    assertEquals(c.get().getString(R.string.cannot_play), ShadowToast.getTextOfLatestToast());
    assertTrue(c.get().isFinishing());
  }

  @Test
  public void pausingTheScreenPausesPlay() {
    open(base + "quiet_harbor.mp4");
    c.pause();
    assertFalse(player().getPlayWhenReady());
    c.resume();
    assertTrue(player().getPlayWhenReady());
  }

  @Test
  public void behindLiveWindowStartsOverOtherErrorsDoNot() {
    String url = base + "live.m3u8";
    SimpleExoPlayer first = open(url);
    // A source error wrapping BehindLiveWindowException must make the activity drop this player,
    // leaving its source null, and play the same HLS address on a new player.
    first.onError(createForSource(new BehindLiveWindowException()));
    SimpleExoPlayer second = player();
    assertNotSame(first, second);
    assertNull(first.getMediaSource());
    assertPlays(second, HlsMediaSource.class, url);

    // A plain source IOException and a renderer error must both leave the current player in place.
    second.onError(createForSource(new IOException()));
    second.onError(createForRenderer(new Exception(), 0));
    assertSame(second, player());
    // The live-window exception also triggers a restart when it is only the cause of the
    // IOException.
    second.onError(createForSource(new IOException(new BehindLiveWindowException())));
    assertNotSame(second, player());
    assertPlays(player(), HlsMediaSource.class, url);
  }

  @Test
  public void errorMessagesNameTheDecoderProblem() {
    open(base + "quiet_harbor.mp4");
    Player p = c.get();
    var m = (ErrorMessageProvider<ExoPlaybackException>) view().getErrorMessageProvider();
    String avc = "video/avc", generic = p.getString(R.string.error_generic);
    // A DecoderQueryException cause gives error_querying_decoders. With no cause and no decoder
    // name, the secure flag picks error_no_secure_decoder or error_no_decoder, filled with the
    // mime type. A decoder name "x" gives error_instantiating_decoder with "x". Anything else
    // gives the generic text.
    Object[][] cases = {{createForSource(new IOException()), generic}, {new Exception(), generic},
        {new DecoderInitializationException("", new DecoderQueryException(null), avc, true, null),
            p.getString(R.string.error_querying_decoders)},
        {new DecoderInitializationException("", null, avc, true, null), p.getString(R.string.error_no_secure_decoder, avc)},
        {new DecoderInitializationException("", null, avc, false, null), p.getString(R.string.error_no_decoder, avc)},
        {new DecoderInitializationException("", null, avc, true, "x"), p.getString(R.string.error_instantiating_decoder, "x")}};
    for (Object[] k : cases) {
      // Bare exceptions are wrapped as errors of renderer 0.
      ExoPlaybackException e = k[0] instanceof ExoPlaybackException ? (ExoPlaybackException) k[0]
          : createForRenderer((Exception) k[0], 0);
      // The provider returns a pair, and its second element is the message text.
      assertEquals(k[1], m.getErrorMessage(e).second);
    }
  }
}
