/*
 * Routes a download link by its decoded file name. Names that ApiHelper.isStreamable accepts get a
 * dialog offering online play in Player or a download. Other names go straight to the Download
 * service. Starting that service needs Splash.permissions; without them the permissions are
 * requested and this download does not start.
 */
package com.mineren.app.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.mineren.app.R;
import com.mineren.app.activity.Player;
import com.mineren.app.activity.Splash;
import com.mineren.app.service.Download;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class DownloadDialog {

    /**
     * Private so the class serves only as a holder of static methods.
     */
    private DownloadDialog() {
    }

    public static void showDownloadOptions(final Activity activity, final String url, String filename, final String user_agent) {

        try {
            // Decodes URL-encoded names, for example "My%20Song.mp3" becomes "My Song.mp3"; a
            // malformed escape throws IllegalArgumentException, which is caught and leaves the
            // name as it was.
            filename = URLDecoder.decode(filename, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (ApiHelper.isStreamable(filename)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(filename);

            // The lambda needs an effectively final copy because filename was reassigned above.
            final String finalFilename = filename;
            // Item order fixes the indices that handleDownloadChoice switches on: 0 plays, 1
            // downloads.
            builder.setItems(new CharSequence[] { activity.getString(R.string.play_online), activity.getString(R.string.download)}, (dialog, which) -> handleDownloadChoice(activity, url, finalFilename, user_agent, dialog, which));

            builder.setNegativeButton("Cancel", (dialog, which) -> onCancelSelected(dialog, which));
            // Not cancelable, so only an item or the Cancel button closes it.
            builder.setCancelable(false);
            builder.show();
        } else {
            if (ApiHelper.hasPermissions(activity, Splash.permissions))
                activity.startService(new Intent(activity, Download.class)
                        .setAction("download")
                        .putExtra("url", url)
                        .putExtra("title", filename)
                        .putExtra("user_agent", user_agent));
            else
                ApiHelper.requestPermissions(activity, Splash.permissions);
        }
    }

    private static void handleDownloadChoice(final Activity activity, final String url, final String finalFilename, final String user_agent, DialogInterface dialog, int which) {
        switch (which) {
            // Play
            case 0:
                // Player receives only the URL, not the file name or user agent.
                activity.startActivity(new Intent(activity, Player.class).putExtra("url", url));
                break;

            // Download
            case 1:
                if (ApiHelper.hasPermissions(activity, Splash.permissions)) {
                    // Built the same way as the non-streamable path above, with the decoded name
                    // as the title.
                    activity.startService(new Intent(activity, Download.class)
                            .setAction("download")
                            .putExtra("url", url)
                            .putExtra("title", finalFilename)
                            .putExtra("user_agent", user_agent));
                } else {
                    ApiHelper.requestPermissions(activity, Splash.permissions);
                }
                break;
        }
    }

    /**
     * Cancel does nothing beyond the dialog's own dismissal.
     */
    private static void onCancelSelected(DialogInterface dialog, int which) {
    }
}
