/*
 * Robolectric tests for the launch screen, the push service, and the list screen's status and
 * update dialogs, run against a local API server that setUp gets from Host.phone(). Each test
 * builds an activity, then uses Host.runUntil to wait for a started activity or a showing dialog
 * before it asserts. Stopping the server first makes the app's requests fail, and editing
 * server.data() before building a screen changes what the app is sent. Values stored through Prefs
 * under "ud" and "ad" change whether Splash needs the server and how later update checks behave.
 */
package com.mineren.app;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.mineren.app.activity.Browsable;
import com.mineren.app.activity.Main;
import com.mineren.app.activity.Movies;
import com.mineren.app.activity.Splash;
import com.mineren.app.service.FCM;
import com.mineren.app.utils.AppDialogs;
import com.mineren.app.utils.Prefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.ApiServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Set fresh for each test in setUp. Calling stop() on it makes the app's requests fail until
     * another server is started.
     */
    private ApiServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = Host.phone();
    }

    @Test
    public void firstLaunchRegistersAndReachesMain() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Registration goes through the server off the main flow, so the test waits up to 15
        // seconds. peekNextStartedActivity leaves the intent queued, so the next line can still
        // take it.
        assertTrue(Host.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        // Registration must have stored user data from the server's answer.
        assertTrue(Prefs.hasUserData(app));
    }

    @Test
    public void laterLaunchSkipsRegistration() {
        // Stores a user record under "ud" and stops the server. Reaching Main then shows that
        // Splash goes on without needing the server once a user is stored.
        Prefs.putString(app, "ud", "{\"id\":1}");
        server.stop();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertTrue(Host.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 8000));
        assertEquals(Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverErrorOffersRetryThatReachesMain() {
        server.stop();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Waits up to 15 seconds for the failure dialog and checks its three buttons by their
        // labels.
        AlertDialog d = shown(15000);
        assertEquals("Try again", button(d, Dialog.BUTTON_POSITIVE));
        assertEquals("Exit", button(d, Dialog.BUTTON_NEGATIVE));
        assertEquals("Contact us", button(d, Dialog.BUTTON_NEUTRAL));
        // Starts a new server before the retry so the second attempt can succeed. The returned
        // server is not kept because this test needs nothing more from it.
        Host.phone();
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000));
        assertEquals(Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionsCloseSplash() {
        shadowOf(app).denyPermissions(Splash.permissions);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The denied result is fed straight to the callback with request code 200. Splash must
        // then finish and toast the permission_required text.
        splash.onRequestPermissionsResult(200, Splash.permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(splash.isFinishing());
        assertEquals(app.getString(R.string.permission_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushMessagePostsNotifications() {
        Robolectric.buildService(FCM.class).create().get().onMessageReceived(
                new RemoteMessage("sender", Collections.singletonMap("message", "New films"), "Weekend offer"));
        // Collects and sorts the text of every posted notification. The assertion therefore
        // requires exactly one notification, and its text must be the data's "message" value.
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService("notification")).getAllNotifications())
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Collections.sort(texts);
        assertEquals(List.of("New films"), texts);
    }

    @Test
    public void forcedMessageWhenStatusTwo() throws Exception {
        // Sets status 2 in the server's "app" object. The list screen must then show the server's
        // "msg" with only Exit and Contact us, and the positive button not shown.
        server.data().getJSONObject("app").put("sts", 2);
        openList();
        AlertDialog d = shown(15000);
        assertEquals(server.data().getJSONObject("app").getString("msg"),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Exit", button(d, Dialog.BUTTON_NEGATIVE));
        assertEquals("Contact us", button(d, Dialog.BUTTON_NEUTRAL));
        assertFalse(d.getButton(Dialog.BUTTON_POSITIVE).isShown());
    }

    @Test
    public void newerVersionOffersUpdateAndLater() throws Exception {
        // Version code 2 on the server, with custom labels for both buttons, makes the list screen
        // offer an update using those labels.
        server.data().getJSONObject("app").put("vc", 2).put("btn", "Get it").put("btn2", "Not now");
        Movies movies = openList();
        AlertDialog d = shown(15000);
        assertEquals("Get it", button(d, Dialog.BUTTON_POSITIVE));
        assertEquals("Not now", button(d, Dialog.BUTTON_NEGATIVE));
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Tapping the update button must open Browsable at the server's base URL followed by
        // "update".
        assertTrue(Host.runUntil(() -> shadowOf(movies).peekNextStartedActivity() != null, 1000));
        Intent next = shadowOf(movies).getNextStartedActivity();
        assertEquals(Browsable.class.getName(), next.getComponent().getClassName());
        assertEquals(server.baseUrl() + "update", next.getStringExtra("url"));

        // Choosing the negative button ("Not now") and then checking again shows no new dialog, so
        // the later choice is remembered in this app state.
        AppDialogs.checkForUpdate(movies);
        shown(1000).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Host.runFor(100);
        AppDialogs.checkForUpdate(movies);
        Host.runFor(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Rewrites the stored "ad" JSON with sts 1. The next check must show a dialog again, this
        // time with Exit as its negative button.
        Prefs.putString(app, "ad", new JSONObject(Prefs.getString(app, "ad", "")).put("sts", 1).toString());
        AppDialogs.checkForUpdate(movies);
        assertEquals("Exit", button(shown(1000), Dialog.BUTTON_NEGATIVE));
    }

    /**
     * Opens Movies for category 1. The status and version checks above are asserted on this
     * screen.
     */
    private Movies openList() {
        return Robolectric.buildActivity(Movies.class, new Intent(app, Movies.class)
                .putExtra("title", "Drama").putExtra("rq", "?cat=1")).setup().get();
    }

    /**
     * Fails the test unless, within the given time, the latest dialog exists and is showing. It
     * then returns that dialog as an AlertDialog.
     */
    private static AlertDialog shown(long millis) {
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), millis));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String button(AlertDialog d, int which) {
        return d.getButton(which).getText().toString();
    }
}
