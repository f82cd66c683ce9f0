/*
 * Robolectric tests of the Settings screen and of the FilePicker its download-folder row opens.
 * Each test first calls Host.phone(). picker() creates Movies, Music and a.mp4 under external
 * storage and clicks the download path preference. It then starts FilePicker from the captured
 * intent and fills settings, start and v, which pref(), rows() and path() read afterwards. The
 * tests cover choosing and creating a folder and returning it to Settings, showing the preferences
 * once permissions are granted, moving back up through folders, and the download-max list.
 */
package com.mineren.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mineren.app.activity.*;
import com.mineren.app.utils.Prefs;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  private Settings settings;
  private File start;
  private ViewGroup v;

  @Before
  public void setUp() {
    Host.phone();
  }

  private Preference pref(int key) {
    // Looks the preference up in the SettingsFragment held in pref_container, using the key's
    // string resource.
    return ((Settings.SettingsFragment) settings.getSupportFragmentManager()
        .findFragmentById(R.id.pref_container)).findPreference(settings.getString(key));
  }

  /** Settings' download folder row, and the picker it opens. */
  private Activity picker() throws Exception {
    settings = Robolectric.buildActivity(Settings.class).setup().get();
    start = Environment.getExternalStorageDirectory();
    // mkdirs and createNewFile return false when the entry already exists, so the setup requires
    // fresh entries.
    assertTrue(new File(start, "Movies").mkdirs() && new File(start, "Music").mkdirs());
    assertTrue(new File(start, "a.mp4").createNewFile());
    pref(R.string.key_download_path).performClick();
    var pick = shadowOf(settings).getNextStartedActivity();
    assertEquals(FilePicker.class.getName(), pick.getComponent().getClassName());
    var a = Robolectric.buildActivity(FilePicker.class, pick).setup().get();
    v = (ViewGroup) a.getSupportFragmentManager().findFragmentByTag("picker").getView();
    // With two folders and one file under start, the listing must reach four rows within the wait.
    // Row 2 is "Movies/".
    assertTrue(Host.runUntil(() -> rows().getAdapter().getItemCount() == 4, 3000));
    return a;
  }

  private RecyclerView rows() {
    // The picker view's children are reached by index: 0 is the current path text, 1 the rows, 2
    // the confirm button, 3 the new-folder name and 4 the create button.
    return (RecyclerView) v.getChildAt(1);
  }

  private String path() {
    return ((TextView) v.getChildAt(0)).getText().toString();
  }

  @Test
  public void pickedFolderBecomesDownloadPath() throws Exception {
    Activity a = picker();
    var movies = (TextView) rows().findViewHolderForAdapterPosition(2).itemView;
    assertEquals("Movies/", movies.getText().toString());
    movies.performClick();
    // The empty Movies folder lists a single row.
    assertTrue(Host.runUntil(() -> rows().getAdapter().getItemCount() == 1, 3000));
    // a new folder in Movies, after an empty name is refused
    v.getChildAt(4).performClick();
    assertEquals("Type a name for the new folder.", ShadowToast.getTextOfLatestToast());
    ((TextView) v.getChildAt(3)).setText("Clips");
    // Creating "Clips" also moves the picker into it, which is why path() then shows Movies/Clips.
    v.getChildAt(4).performClick();
    File folder = new File(start, "Movies/Clips");
    assertTrue(folder.isDirectory());
    assertEquals(folder.getPath(), path());
    // Confirming finishes the picker with RESULT_OK and the folder as a file Uri.
    v.getChildAt(2).performClick();
    assertTrue(a.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    var data = shadowOf(a).getResultIntent();
    assertEquals(Uri.fromFile(folder), data.getData());

    // Hands the picker's result back to Settings for the request it started. Settings must then
    // store the folder path in Prefs and show it as the preference summary.
    shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    assertEquals(folder.getPath(), Prefs.getDownloadPath(settings));
    assertEquals(folder.getPath(), pref(R.string.key_download_path).getSummary());
  }

  @Test
  public void grantedPromptShowsTheSettings() {
    var app = RuntimeEnvironment.getApplication();
    // Permissions are denied while Settings is built, then granted before the result callback
    // arrives.
    shadowOf(app).denyPermissions(Splash.permissions);
    settings = Robolectric.buildActivity(Settings.class).setup().get();
    shadowOf(app).grantPermissions(Splash.permissions);
    // Request code 200, with three results of 0, which is PERMISSION_GRANTED.
    settings.onRequestPermissionsResult(200, Splash.permissions, new int[]{0, 0, 0});
    Host.runFor(100);
    assertNotNull(pref(R.string.key_download_path));
  }

  @Test
  public void backGoesUpAndLeavesAtStorageRoot() throws Exception {
    Activity a = picker();
    // Entering Movies first, so that the first back moves up to start and only the second back, at
    // the storage root, finishes the picker.
    rows().findViewHolderForAdapterPosition(2).itemView.performClick();
    a.onBackPressed();
    assertEquals(start.getPath(), path());
    assertFalse(a.isFinishing());
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test
  public void downloadMaxSummaryShowsChosenLabel() {
    settings = Robolectric.buildActivity(Settings.class).setup().get();
    var max = pref(R.string.key_download_max);
    max.performClick();
    Host.runFor(100);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 0);
    Host.runFor(100);
    assertEquals("5", max.getSummary().toString());
    assertEquals(5, Prefs.getDownloadMax(settings));
    // callChangeListener only runs the change listener and saves nothing. For "7" it must leave
    // the summary null.
    max.callChangeListener("7");
    assertNull(max.getSummary());
  }
}
