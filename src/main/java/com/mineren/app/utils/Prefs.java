/*
 * Wraps two preference stores. The private "data" file holds app-internal values such as the "ad"
 * config JSON, "ud" and the "up" timestamp. The default shared preferences hold the user's
 * download settings, keyed by string resources. Writes use apply(), so they show in memory at once
 * and reach disk later. The class also returns fixed encoded fragments to the package.
 */
package com.mineren.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mineren.app.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage the preferences
 *
 */
public class Prefs {

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static boolean hasUserData(Context context) {
        String value = Prefs.getString(context, "ud", "");
        // A missing key reads as "", so only a stored non-empty value counts as user data.
        return !TextUtils.isEmpty(value);
    }

    public static int getDownloadMax(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.key_download_max);
        // The setting is stored as a string and parsed, defaulting to 3; a non-numeric value
        // throws NumberFormatException.
        return Integer.parseInt(prefs.getString(key, "3"));
    }

    public static String getDownloadPath(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key =context.getString(R.string.key_download_path);
        // The ApiHelper path is used only when the key is absent.
        return prefs.getString(key, ApiHelper.getDefaultDownloadPath());
    }

    public static boolean isWifiOnlyDownload(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.key_download_wifi);
        return prefs.getBoolean(key, false);
    }

    public static boolean isAutoContinue(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.key_download_auto_con);
        // Unlike the other download toggles, this one defaults to true.
        return prefs.getBoolean(key, true);
    }

    public static boolean isFastestDownload(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.key_download_fastest);
        return prefs.getBoolean(key, false);
    }

    static boolean shouldCheckUpdate(Context context) {
        Long tsLong = System.currentTimeMillis() / 1000;
        // Example: "up" saved at 1000000 and now 1007000 gives 1000000 < 999800, false, so no
        // prompt; from 1007201 on it is true; an unset "up" reads 0 and passes.
        return getLong(context, "up", 0) < tsLong - 7200;
    }

    public static long getLong(Context context, String key, long defvalue) {
        return getPrefs(context).getLong(key, defvalue);
    }

    public static String getString(Context context, String key, String defvalue) {
        return getPrefs(context).getString(key, defvalue);
    }

    /**
     * With no stored config, new JSONObject("") throws, and so does a missing key; both cases
     * return "".
     */
    public static String getAdValue(Context context, String stat) {
        String value = "";
        String ad = Prefs.getString(context, "ad", "");
        try {
            JSONObject jObject = new JSONObject(ad);
            value = jObject.getString(stat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String getEncodedBaseUrl() {
        return "0cDovL3BhbmthamJkLmNvbS9tbHMtdjEvYXBpLw==";
    }

    /**
     * Prepends a fixed three-character prefix to the given fragment.
     */
    static String buildEncodedUrl(String ver) {
        return "aHR" + ver;
    }

    static String getEncodedTokenG() {
        return "GhW01MU0JELkNPXQ==";
    }

    static String getEncodedTokenF() {
        return "Bgc2VhcmNoLnBocA==";
    }

    static String getEncodedTokenE() {
        return "Mkd2F0Y2hsaXN0LnBocA==";
    }

    static String getEncodedTokenD() {
        return "FgZ2V0X2RldGFpbHMucGhw";
    }

    static String getEncodedTokenC() {
        return "HjZ2V0LnBocA==";
    }

    static String getEncodedTokenB() {
        return "IVYBOWQn+1rgFXNAWMDB06XjA=";
    }

    static String getEncodedTokenA() {
        return "cDcmVnLnBocA==";
    }
}
