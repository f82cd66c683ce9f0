/*
 * Stand-in for Firebase's instance id: the token is made once on this device (a random UUID),
 * kept in the app's shared preferences, and handed to the success listener on the main thread.
 */
package com.google.firebase.iid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new TokenTask();
    }

    /** The pending token; it never fails. */
    private static class TokenTask extends Task<InstanceIdResult> {

        @Override
        public Task<InstanceIdResult> addOnSuccessListener(Activity activity,
                OnSuccessListener<? super InstanceIdResult> listener) {
            SharedPreferences prefs = activity.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).commit();
            }
            InstanceIdResult result = new InstanceIdResult(token);
            // Dropped when the activity is gone by then.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Play services removes an activity-scoped listener at the activity's onStop; this
                // stub drops it only once the activity is destroyed.
                if (!activity.isDestroyed()) listener.onSuccess(result);
            });
            return this;
        }

        @Override
        public Task<InstanceIdResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
            return this;
        }
    }
}
