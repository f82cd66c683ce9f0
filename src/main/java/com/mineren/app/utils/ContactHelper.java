package com.mineren.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.mineren.app.R;

public class ContactHelper {

    /**
     * Opens the support address; nothing happens when no app can open it.
     */
    public static void openContact(Activity activity) {
        try {
            // Which app opens this depends on the scheme of support_url; a failure is only
            // printed, never shown to the user.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.support_url))));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
