/*
 * Opens the drawer's outside destinations from an activity: a share chooser with the app's store
 * address, the support address, the website, and three addresses that open in a named app. The
 * app-bound ones go through openInApp, which pins the intent to one package and turns a missing
 * app into an install offer; the website only prints the error when no app can open it.
 */
package com.mineren.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.mineren.app.R;

/**
 * The drawer's links: share the app, support, website, group, page and Telegram.
 */
public class SocialLinks {

    private static final String FACEBOOK = "com.facebook.katana";
    private static final String TELEGRAM = "org.telegram.messenger";

    public static void shareApp(Activity activity) {
        // The store address is built from the running package name, so it follows whatever package
        // the app is installed under.
        String text = activity.getString(R.string.share_text)
                + " https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
        // A null chooser title leaves the title to the system.
        activity.startActivity(Intent.createChooser(send, null));
    }

    public static void openSupport(Activity activity) {
        ContactHelper.openContact(activity);
    }

    public static void openWebsite(Activity activity) {
        try {
            activity.startActivity(view(activity, R.string.website_url));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void openGroup(Activity activity) {
        openInApp(activity, R.string.group_url, FACEBOOK, R.string.install_facebook_msg);
    }

    public static void openPage(Activity activity) {
        openInApp(activity, R.string.page_url, FACEBOOK, R.string.install_facebook_msg);
    }

    public static void openTelegram(Activity activity) {
        openInApp(activity, R.string.telegram_url, TELEGRAM, R.string.install_telegram_msg);
    }

    private static Intent view(Activity activity, int url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(url)));
    }

    // Opens the address in the given app; offers to install that app when it is missing
    private static void openInApp(Activity activity, int url, String packag, int message) {
        try {
            // setPackage limits the view intent to that one app, so when it is not installed
            // startActivity throws instead of falling back to another handler.
            activity.startActivity(view(activity, url).setPackage(packag));
        } catch (ActivityNotFoundException e) {
            AppDialogs.showInstallDialog(activity, activity.getString(message), packag);
        }
    }
}
