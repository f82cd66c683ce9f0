/*
 * Builds the app's alert dialogs: an exit confirmation, a prompt to install another package, and
 * an update flow driven by the same "ad" JSON preference that AdManager reads. checkForUpdate runs
 * two ApiHelper checks, reads the version, link, message, button texts and status, then picks a
 * dialog. Status 2 shows a non-cancelable notice with only Exit and Contact buttons. Otherwise a
 * higher "vc" than the installed versionCode leads to showUpdateOptions. Status 1 makes that
 * update offer appear on every check with Exit in place of postponing. Other statuses are
 * throttled through the "up" timestamp that the negative button stores and Prefs.shouldCheckUpdate
 * reads.
 */
package com.mineren.app.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.mineren.app.R;
import com.mineren.app.activity.Browsable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDialogs {

    public static void showExitDialog(final Activity activity) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog
                .Builder(activity);
        // Not cancelable, so Back cannot dismiss it; Yes kills the process and No only cancels the
        // dialog.
        alertDialogBuilder.setMessage(R.string.exit_press)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, (dialog, id) -> forceQuit(dialog, id))
                .setNegativeButton(R.string.no, (dialog, id) -> dismissDialog(dialog, id));
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Opens the contact screen and then finishes the calling activity, the same steps as
     * exitAfterContact.
     */
    private static void exitAfterConfirm(Activity activity, DialogInterface dialog, int id) {
        ContactHelper.openContact(activity);
        activity.finish();
    }

    private static void showUpdateDialog(final Activity activity, String msg) {
        final AlertDialog.Builder alertDialog = new AlertDialog
                .Builder(activity);
        alertDialog.setTitle(R.string.important);
        alertDialog.setMessage(msg);
        alertDialog.setNegativeButton(R.string.exit, (dialog, which) -> killApplication(dialog, which));
        alertDialog.setNeutralButton(R.string.contact_us, (dialog, which) -> exitAfterConfirm(activity, dialog, which));
        final AlertDialog updateDialog = alertDialog.create();
        // With cancel disabled, the user can leave only through Exit, which kills the process, or
        // Contact us, which finishes the activity.
        updateDialog.setCancelable(false);
        updateDialog.show();
    }

    private static void openMarketOrPlayStore(Activity activity, String packag, DialogInterface dialog, int which) {
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packag));
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packag));
            activity.startActivity(intent);
        }
    }

    static void showInstallDialog(final Activity activity, String message, String packag) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.important);
        builder.setMessage(message)
                .setPositiveButton(R.string.install, (dialog, which) -> openMarketOrPlayStore(activity, packag, dialog, which))
                .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        // Only outside touches are blocked; Back still closes it, and Cancel has no listener, so
        // it just dismisses.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private static void showUpdateOptions(Activity activity, String msg, String positiveBtn, String negativeBtn, String dlUrl, int status) {
        // Status 1 offers no way to postpone: the negative button exits the app instead.
        if (status == 1 || Prefs.shouldCheckUpdate(activity)) {
            AlertDialog.Builder alertDialog = new AlertDialog
                    .Builder(activity);
            alertDialog.setTitle(R.string.important);
            alertDialog.setMessage(msg)
                    .setPositiveButton(positiveBtn, (dialog, which) -> openMarketOrBrowser(dlUrl, activity, dialog, which));
            if (status != 1)
                alertDialog.setNegativeButton(negativeBtn, (dialog, which) -> setUpdateCheckTime(activity, dialog, which));
            else
                alertDialog.setNegativeButton(R.string.exit, (dialog, which) -> terminateApp(dialog, which));
            alertDialog.setNeutralButton(R.string.contact_us, (dialog, which) -> exitAfterContact(activity, dialog, which));
            final AlertDialog updateDialog = alertDialog.create();
            // This dialog stays cancelable, so dismissing it with Back stores no "up" time and the
            // prompt returns on the next check.
            updateDialog.show();
        }
    }

    private static void killApplication(DialogInterface dialog, int which) {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    private static void openMarketOrBrowser(String url, Activity activity, DialogInterface dialog, int which) {
        Intent updateIntent;
        // An empty "dl" opens this app's own store listing with the market-then-web fallback and
        // finishes the activity; any other value opens in Browsable with a slide transition and
        // keeps the activity.
        if (url.equals("")) {
            String packag = activity.getPackageName();
            try {
                updateIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packag));
                activity.startActivity(updateIntent);
                activity.finish();
            } catch (android.content.ActivityNotFoundException anfe) {
                updateIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packag));
                activity.startActivity(updateIntent);
                activity.finish();
            }
        } else {
            activity.startActivity(new Intent(activity, Browsable.class)
                    .putExtra("url", url));
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    public static void checkForUpdate(final Activity activity) {

        int versionCode;
        String ad = Prefs.getString(activity, "ad", "");
        // The checks run on every call, even when no "ad" config is stored.
        if (!ApiHelper.passesFirstCheck(activity) || !ApiHelper.passesSecondCheck(activity))
            ApiHelper.handleFailedCheck();
        if (!ad.equals("")) {
            try {
                JSONObject jObject = new JSONObject(ad);
                // A missing "vc" reads as 0, so it alone never triggers an update, but a missing
                // "dl", "msg" or "sts" throws and no dialog is shown at all.
                final int vers = jObject.optInt("vc");
                final String dlUrl = jObject.getString("dl");
                final String msg = jObject.getString("msg");
                final String positiveBtn = jObject.optString("btn", activity.getString(R.string.update));
                final String negativeBtn = jObject.optString("btn2");
                final int status = jObject.getInt("sts");
                try {
                    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    assert pInfo != null;
                    versionCode = pInfo.versionCode;
                    // Status 2 is tested before the version comparison, so it shows whatever "vc"
                    // holds.
                    if (status == 2)
                        showUpdateDialog(activity, msg);
                    else if (vers > versionCode) {
                        // optString returns its fallback only for an absent key, so an explicit
                        // empty "btn" is replaced with the default label here.
                        showUpdateOptions(activity, msg, positiveBtn.isEmpty() ? activity.getString(R.string.update) : positiveBtn, negativeBtn, dlUrl, status);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static void exitAfterContact(Activity activity, DialogInterface dialog, int which) {
        ContactHelper.openContact(activity);
        activity.finish();
    }

    private static void terminateApp(DialogInterface dialog, int which) {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    private static void setUpdateCheckTime(Activity activity, DialogInterface dialog, int which) {
        // Seconds, not milliseconds, to match the arithmetic in Prefs.shouldCheckUpdate.
        Prefs.putLong(activity, "up", System.currentTimeMillis() / 1000);
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private static void forceQuit(DialogInterface dialog, int id) {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }
}
