package com.mineren.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import com.mineren.app.MyApp;
import com.mineren.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Locale;

/**
 * Permissions, network, the API's addresses and request data, file types and the texts for sizes,
 * speeds and times, and the app's integrity checks.
 */
public class ApiHelper {

    /**
     * The request code that every screen's onRequestPermissionsResult handles.
     */
    public static final int PERMISSION_REQUEST_CODE = 200;

    /**
     * True for an empty array; false as soon as any one permission is not granted.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null; that case, like having no active network, gives false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The API's base address (a setting of the app) with the endpoint's number appended; 0 is the
     * base itself.
     */
    public static String getApiUrl(int endpoint) {
        String base = MyApp.getInstance().getString(R.string.api_base);
        // No separator is added: endpoint 12 yields the base text followed by "12", so the base
        // must end where a number can follow.
        return endpoint == 0 ? base : base + endpoint;
    }

    /**
     * The "data" form field of every request: this device and app, and the stored user once
     * registered.
     */
    public static String getDeviceData(Context context) {
        JSONObject data = new JSONObject();
        try {
            // If ANDROID_ID is null, JSONObject.put removes the key instead of storing null, so
            // "id" is then absent.
            data.put("id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            data.put("model", Build.MODEL);
            data.put("os", Build.VERSION.RELEASE);
            data.put("vc", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            if (Prefs.hasUserData(context)) {
                // The stored "ud" text must parse as a JSON object; if it does not, the
                // JSONException skips only "ud" and the fields already put are still sent.
                data.put("ud", new JSONObject(Prefs.getString(context, "ud", "")));
            }
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            // Failures are reported, not thrown; the caller always gets a JSON text, with fewer
            // fields if a step failed.
            MyApp.getInstance().trackException(e);
        }
        return data.toString();
    }

    public static String getMimeType(String path) {
        String name = FileNameUtils.getFileName(path);
        int dot = name.lastIndexOf('.');
        // A name without a dot has no extension and so no type.
        if (dot < 0) return null;
        // Lower-cased with Locale.ROOT so "MP4" matches "mp4" whatever the device language.
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * True when the file's type is of the given kind, e.g. "video" for video/mp4.
     */
    public static boolean isMimeType(String path, String kind) {
        String type = getMimeType(path);
        // The slash keeps "video" from matching a type that only starts with those letters.
        return type != null && type.startsWith(kind + "/");
    }

    /**
     * Video and audio can be played online instead of downloaded.
     */
    public static boolean isStreamable(String filename) {
        return isMimeType(filename, "video") || isMimeType(filename, "audio");
    }

    public static String formatSize(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }

    public static String formatSpeed(Context context, long bytesPerSecond) {
        return formatSize(context, bytesPerSecond) + "/s";
    }

    public static String formatEta(Context context, long millis) {
        // Whole seconds, rounded down: 3,725,000 ms gives "1h 02m left", and 59,999 ms gives "59s
        // left". Locale.ROOT keeps the digits ASCII.
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.ROOT, "%dh %02dm left", seconds / 3600, seconds % 3600 / 60);
        }
        if (seconds >= 60) {
            return String.format(Locale.ROOT, "%dm %02ds left", seconds / 60, seconds % 60);
        }
        return String.format(Locale.ROOT, "%ds left", seconds);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: 3 dp at density 1.5 is 4.5, which gives 5 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getDefaultDownloadPath() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A subfolder of the public Downloads directory; this method does not create it.
        return new File(downloads, "Mineren").getAbsolutePath();
    }

    /**
     * The app runs under its own package name, the one its manifest gives.
     */
    public static boolean passesFirstCheck(Activity activity) {
        // R's package is fixed at build time, so this fails whenever the installed application id
        // differs from it, including an id with a build-variant suffix.
        return activity.getPackageName().equals(R.class.getPackage().getName());
    }

    /**
     * The installed app is not a debuggable build.
     */
    public static boolean passesSecondCheck(Activity activity) {
        // The flag comes from the installed manifest, so a debug build of this app fails here too.
        return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * A failed check ends the process, as the app's other exits do.
     */
    public static void handleFailedCheck() {
        // Killing its own pid normally ends the process here; System.exit follows in case that
        // call returns.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }
}
