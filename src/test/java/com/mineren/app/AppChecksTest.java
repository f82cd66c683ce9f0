package com.mineren.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;

import com.mineren.app.activity.Browsable;
import com.mineren.app.activity.Downloads;
import com.mineren.app.activity.Main;
import com.mineren.app.activity.Movies;
import com.mineren.app.activity.Search;
import com.mineren.app.activity.Splash;
import com.mineren.app.utils.ApiHelper;
import com.mineren.app.utils.CameraIntentHelper;
import com.mineren.app.utils.Prefs;
import com.mineren.app.utils.TrustAllManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import server.ApiServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AppChecksTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void adScreensOpenAndBannerPlaceShowsOnlyWhenEnabled() throws Exception {
        ApiServer server = Host.phone();
        assertEquals(View.GONE, banner(Robolectric.buildActivity(Downloads.class).setup().get()));
        Movies movies = Robolectric.buildActivity(Movies.class, new Intent(app, Movies.class)
                .putExtra("title", "Drama").putExtra("rq", "?cat=1")).setup().get();
        assertTrue(Host.runUntil(() -> banner(movies) == View.GONE, 15000));

        JSONObject ad = server.data().getJSONObject("app");
        ad.getJSONObject("ads").getJSONObject("ban").put("enable", "1");
        Prefs.putString(app, "ad", ad.toString());
        server.stop();
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        Host.runFor(1000);
        assertEquals(View.VISIBLE, banner(search));

        assertFalse(Robolectric.buildActivity(Splash.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(Main.class).setup().get().isFinishing());
        assertNull(ShadowDialog.getLatestDialog()); // the app's own version: no update dialog
    }

    private static int banner(Activity a) {
        return a.findViewById(R.id.meView).getVisibility();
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
        assertEquals("MEDIABOX", dir.getName());
        assertEquals("Pictures", dir.getParentFile().getName());
        assertTrue(dir.isDirectory());
    }

    @Test
    public void trustManagerSetsDefaultSocketFactory() {
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        TrustAllManager.installTrustAll();
        SSLSocketFactory first = HttpsURLConnection.getDefaultSSLSocketFactory();
        TrustAllManager.installTrustAll();
        assertNotSame(before, first);
        assertNotSame(first, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    public void integrityChecksRejectDebuggableBuild() {
        Activity a = Robolectric.buildActivity(Browsable.class).create().get();
        assertTrue(ApiHelper.passesFirstCheck(a));
        assertTrue(ApiHelper.passesSecondCheck(a));
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(ApiHelper.passesFirstCheck(a));
        assertFalse(ApiHelper.passesSecondCheck(a));
    }
}
