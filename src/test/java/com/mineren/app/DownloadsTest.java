/*
 * Robolectric tests of the Download service and the Downloads screen, run against the local
 * ApiServer. Downloads start by building the service with a download action and driving its start
 * command; the tests then run the main looper through Host and read rows, notifications, toasts
 * and saved files. Sockets a test opens are kept in open and closed after it.
 */
package com.mineren.app;

import android.app.*;
import android.content.Intent;
import android.os.*;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.mineren.app.activity.Downloads;
import com.mineren.app.activity.Splash;
import com.mineren.app.section.DownloadViewHolder;
import com.mineren.app.service.Download;
import com.mineren.app.utils.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

import server.ApiServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<AutoCloseable> open = new ArrayList<>();
  private ApiServer server;
  private RecyclerView list;

  @Before
  public void setUp() {
    server = Host.phone();
  }

  @After
  public void tearDown() throws Exception {
    for (AutoCloseable c : open) c.close();
  }

  private void startDownload(String url, String title) {
    // A plain name becomes files/1/<name> under the API base; anything with a colon is used as a
    // full address.
    Robolectric.buildService(Download.class, new Intent().setAction("download").putExtra("url",
        url.contains(":") ? url : ApiHelper.getApiUrl(0) + "files/1/" + url).putExtra("title", title)).create().startCommand(0, 1);
  }

  private File savedFile(String name) {
    return new File(Prefs.getDownloadPath(app), name);
  }

  private String string(int id) {
    return app.getString(id);
  }

  private DownloadViewHolder row(int i) {
    return (DownloadViewHolder) list.findViewHolderForAdapterPosition(i);
  }

  private boolean shows(int i, int status) {
    // A row counts only once its holder is laid out and its status text equals the given string.
    return row(i) != null && string(status).equals(row(i).status.getText().toString());
  }

  private Downloads screen() {
    Downloads d = Robolectric.buildActivity(Downloads.class).setup().get();
    list = d.findViewById(R.id.recycler_view);
    return d;
  }

  private void menu(int title) {
    row(0).action.performClick();
    // The row's action button opens a popup whose content view is a ListView of menu titles; each
    // matching title is clicked, then the looper runs briefly.
    var items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    for (int p = 0; p < items.getCount(); p++) {
      if (items.getAdapter().getItem(p).toString().equals(string(title))) items.performItemClick(null, p, 0);
    }
    Host.runFor(100);
  }

  @Test
  public void refusedPromptIsNotShownAgain() {
    shadowOf(app).denyPermissions(Splash.permissions);
    var c = Robolectric.buildActivity(Downloads.class).setup();
    var asked = shadowOf(c.get()).getLastRequestedPermission();
    assertNotNull(asked);
    // the prompt covers the screen; refused, it gives the screen back
    c.pause();
    // 200 is ApiHelper.PERMISSION_REQUEST_CODE, and -1 is PackageManager.PERMISSION_DENIED for
    // each of the three permissions.
    c.get().onRequestPermissionsResult(200, Splash.permissions, new int[]{-1, -1, -1});
    c.resume();
    assertSame(asked, shadowOf(c.get()).getLastRequestedPermission());
  }

  @Test
  public void serviceSavesWholeFileNotifiesAndRefusesRepeats() throws Exception {
    // done is the completion key: title, the complete string and progress 0, joined by bars as
    // built below.
    String t = "Some Title.mp4", done = t + "|" + string(R.string.complete) + "|0";
    startDownload("quiet_harbor.mp4", t);
    var main = shadowOf(Looper.getMainLooper());
    var seen = new HashSet<String>();
    // Runs the main looper task by task, sleeping 5 ms when idle, for at most 4000 turns,
    // recording every notification state seen.
    for (int i = 0; i < 4000 && !seen.contains(done); i++) {
      if (main.isIdle()) Thread.sleep(5);
      else main.runOneTask();
      for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
        seen.add(n.extras.get(Notification.EXTRA_TITLE) + "|" + n.extras.get(Notification.EXTRA_TEXT)
            + "|" + n.extras.getInt(Notification.EXTRA_PROGRESS));
      }
    }
    assertTrue(seen.toString(), seen.containsAll(List.of(done, t + "|" + string(R.string.downloading) + "|0", t + "|100%|100")));
    // The served file is 204800 bytes, byte i being i modulo 256 as the cast to byte wraps, e.g.
    // byte 257 is 1.
    byte[] want = new byte[204800];
    for (int i = 0; i < want.length; i++) want[i] = (byte) i;
    assertArrayEquals(want, Files.readAllBytes(savedFile(t).toPath()));

    startDownload("quiet_harbor.mp4", t);
    assertTrue(Host.runUntil(() -> string(R.string.dl_file_already_exist).equals(ShadowToast.getTextOfLatestToast()), 3000));
    // A title holding ../ is refused with the generic error toast.
    startDownload("quiet_harbor.mp4", "../x.mp4");
    // Refused before queueing (no "downloading" toast).
    assertEquals(string(R.string.an_error), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void rowsNewestFirstAndTapsPauseResumeRetry() throws Exception {
    // A server that never answers: the download stays running.
    var hold = new ServerSocket(0, 5, InetAddress.getByName(new URL(ApiHelper.getApiUrl(0)).getHost()));
    open.add(hold);
    hold.setSoTimeout(10000);
    startDownload("http:/" + hold.getLocalSocketAddress() + "/slow.mp4", "slow.mp4");
    open.add(hold.accept());
    startDownload("late.mp4", "late.mp4");
    screen();
    // late.mp4 has no file entry in the server data yet, so it fails, while slow.mp4 waits on the
    // silent socket.
    assertTrue(Host.runUntil(() -> shows(0, R.string.failed) && shows(1, R.string.downloading), 5000));
    assertEquals("late.mp4", row(0).title.getText().toString());
    assertEquals("slow.mp4", row(1).title.getText().toString());
    assertEquals(ApiHelper.formatSize(app, 0) + "/" + string(R.string.unknown), row(1).size.getText().toString());

    row(1).root.performClick();
    assertTrue(Host.runUntil(() -> shows(1, R.string.paused), 3000));
    row(1).root.performClick();
    // A second tap resumes it into the queue; the service connects again, and that socket is
    // accepted below so it is closed too.
    assertTrue(Host.runUntil(() -> shows(1, R.string.waiting_queue), 3000));
    open.add(hold.accept());

    // Adding late.mp4 to the first item's files lets the retry succeed with a size of 1000.
    server.data().getJSONArray("items").getJSONObject(0).getJSONArray("files")
        .put(new JSONObject().put("name", "late.mp4").put("type", "video/mp4").put("size", 1000));
    row(0).root.performClick();
    assertTrue(Host.runUntil(() -> shows(0, R.string.complete), 5000));
    assertEquals(ApiHelper.formatSize(app, 1000), row(0).size.getText().toString());
    assertEquals(100, row(0).progress.getProgress());
  }

  @Test
  public void rowMenuOpensRemovesAndDeletes() {
    Downloads screen = screen();
    View empty = screen.findViewById(R.id.lyt_no_item);
    assertTrue(Host.runUntil(() -> list.getVisibility() == View.GONE && empty.isShown(), 3000));
    startDownload("quiet_harbor.mp4", "a.mp4");
    startDownload("quiet_harbor_theme.mp3", "b.mp3");
    assertTrue(Host.runUntil(() -> shows(0, R.string.complete) && shows(1, R.string.complete), 5000));

    menu(R.string.open);
    var view = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("video/mp4", view.getType());
    assertEquals("a.mp4", view.getData().getLastPathSegment());

    menu(R.string.remove);
    assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == 1 && shows(0, R.string.complete), 2000));
    // The removed row held a.mp4, whose file stays on disk; b.mp3 moves up to row 0.
    assertTrue(savedFile("a.mp4").exists());

    menu(R.string.delete);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == 0 && empty.isShown(), 2000));
    // Delete asks for confirmation and then removes b.mp3's file as well.
    assertFalse(savedFile("b.mp3").exists());
  }
}
