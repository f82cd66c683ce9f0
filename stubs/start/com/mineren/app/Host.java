/*
 * The phone's part, for the start command and the tests: a device id, the app's permissions granted,
 * public folders under external storage, a fresh API stand-in on the address the app is set to,
 * and time that passes on the main looper while the app's worker threads (Volley, downloads,
 * Picasso) run for real.
 */
package com.mineren.app;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.mineren.app.activity.Splash;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    private Host() {
    }

    public static ApiServer phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Splash.permissions);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d2b7e4a61");
        // Public folders under the storage root, as on a phone.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        int port = Uri.parse(app.getString(R.string.api_base)).getPort();
        ApiServer.start(port).stop();
        return ApiServer.start(port);
    }

    public static void runFor(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs the app until done says so, for at most millis of main-looper time.
     */
    public static boolean runUntil(BooleanSupplier done, long millis) {
        for (long t = 0; t < millis && !done.getAsBoolean(); t += 50) {
            runFor(50);
        }
        return done.getAsBoolean();
    }
}
