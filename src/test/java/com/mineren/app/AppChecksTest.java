/*
 * Robolectric tests of ad placement, the camera intent, the HTTPS default factory and the
 * integrity checks. The ad test reads private fields by reflection to see which ad objects exist
 * and whether they were asked to load, and edits the served data between screens so the same kinds
 * of activity run with ads off and then on. The other tests call the helpers directly.
 */
package com.mineren.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.mineren.app.activity.Browsable;
import com.mineren.app.activity.Downloads;
import com.mineren.app.activity.Main;
import com.mineren.app.activity.Movies;
import com.mineren.app.activity.Search;
import com.mineren.app.utils.AdManager;
import com.mineren.app.utils.ApiHelper;
import com.mineren.app.utils.CameraIntentHelper;
import com.mineren.app.utils.TrustAllManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import server.ApiServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AppChecksTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void adPlacesHoldTheAdsOnlyWhenEnabled() throws Exception {
        // Host.phone gives the ApiServer whose data the screens load; its JSON is changed in place
        // further down.
        ApiServer server = Host.phone();
        Downloads downloads = Robolectric.buildActivity(Downloads.class).setup().get();
        assertEquals(View.GONE, place(downloads).getVisibility());
        assertEquals(0, place(downloads).getChildCount());
        Movies movies = Robolectric.buildActivity(Movies.class, new Intent(app, Movies.class)
                .putExtra("title", "Drama").putExtra("rq", "?cat=1")).setup().get();
        // Polled for up to 15 seconds until the place is hidden; AdManager's static interstitial
        // field must still be null.
        assertTrue(Host.runUntil(() -> place(movies).getVisibility() == View.GONE, 15000));
        assertNull(field(AdManager.class, "interstitialAd"));

        JSONObject ads = server.data().getJSONObject("app").getJSONObject("ads");
        // The enable flags are the text 1, set on the ban and int objects of the app data before
        // Main is built, so Main reads them.
        ads.getJSONObject("ban").put("enable", "1");
        ads.getJSONObject("int").put("enable", "1");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(Host.runUntil(() -> place(main).getChildCount() == 1, 15000));
        assertLoading(place(main).getChildAt(0), "BannerAdListener");
        RecyclerView feed = main.findViewById(R.id.recyclerView);
        // Four items come with the first page; scrolling to the last of them loads the second
        // page, raising the count to six.
        assertTrue(Host.runUntil(() -> feed.getAdapter().getItemCount() == 4, 15000));
        feed.scrollToPosition(3); // the ad section comes with the feed's second page
        assertTrue(Host.runUntil(() -> feed.getAdapter().getItemCount() == 6, 15000));
        feed.scrollToPosition(4);
        assertTrue(Host.runUntil(() -> feed.findViewHolderForAdapterPosition(4) != null, 5000));
        // The holder at position 4 must hold a banner with the app's listener as its first child.
        assertLoading(((ViewGroup) feed.findViewHolderForAdapterPosition(4).itemView).getChildAt(0), "BannerAdListener");
        assertNull(ShadowDialog.getLatestDialog()); // the app's own version: no update dialog

        Search search = Robolectric.buildActivity(Search.class).setup().get();
        // Search holds its banner as an AdView child, and by then the interstitial has been
        // created and asked to load.
        assertTrue(place(search).getChildAt(0) instanceof AdView);
        assertLoading(field(AdManager.class, "interstitialAd"), "InterstitialAdListener");
    }

    private static ViewGroup place(Activity a) {
        return a.findViewById(R.id.meView);
    }

    /** The ad has the app's listener and was asked to load. */
    private static void assertLoading(Object ad, String listener) throws Exception {
        // Matching by simple class name ties the check to the app's listener class names.
        assertEquals(listener, field(ad, "adListener").getClass().getSimpleName());
        assertNotNull(field(ad, "request"));
    }

    private static Object field(Object owner, String name) throws Exception {
        // A Class owner means a static field, read with a null instance.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    @Test
    public void cameraIntentJoinsThePicker() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        new CameraIntentHelper().addCaptureIntent(pick);
        Parcelable[] extra = pick.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, extra.length);
        Intent capture = (Intent) extra[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("file", out.getScheme());
        File dir = new File(out.getPath()).getParentFile();
        // The capture output is a file address inside a MEDIABOX folder under Pictures, and that
        // folder must already exist.
        assertEquals("MEDIABOX", dir.getName());
        assertEquals("Pictures", dir.getParentFile().getName());
        assertTrue(dir.isDirectory());
    }

    @Test
    public void trustManagerSetsDefaultSocketFactory() {
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        TrustAllManager.installTrustAll();
        // Only checks that installTrustAll replaced the process-wide default factory of
        // HttpsURLConnection.
        assertNotSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    public void integrityChecksRejectDebuggableBuild() {
        Activity a = Robolectric.buildActivity(Browsable.class).create().get();
        assertTrue(ApiHelper.passesFirstCheck(a));
        assertTrue(ApiHelper.passesSecondCheck(a));
        // Setting the debuggable flag on the shared application info changes the second check
        // only; the package name check still passes.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(ApiHelper.passesFirstCheck(a));
        assertFalse(ApiHelper.passesSecondCheck(a));
    }
}
