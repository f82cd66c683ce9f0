/*
 * Turns incoming Firebase Cloud Messaging messages into local notifications that open the Splash
 * screen. onMessageReceived picks the text, and showNotification builds and posts one notification
 * for it. showNotification picks the platform or the compat builder by SDK level.
 */
package com.mineren.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mineren.app.R;
import com.mineren.app.activity.Splash;
import com.mineren.app.utils.Logger;

import java.util.Random;

public class FCM extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Logger.logDebug("From: " + remoteMessage.getFrom());
        // A message with both a data payload's "message" and a notification body yields one
        // notification, with the data's text.
        if (remoteMessage.getData().get("message") != null) {
            Logger.logDebug("Message data payload: " + remoteMessage.getData());
            showNotification(remoteMessage.getData().get("message"));
        } else if (remoteMessage.getNotification() != null) {
            // A message with neither a data message nor a notification part produces nothing, and
            // a null body gives a notification with no text.
            showNotification(remoteMessage.getNotification().getBody());
            Logger.logDebug("Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void showNotification(String message) {
        // A random id gives each message its own notification instead of replacing the previous
        // one; the id can be any int, negative ones included.
        int notificationId = new Random().nextInt();

        Intent intent = new Intent(this, Splash.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every message notification share one
        // PendingIntent to Splash, which carries no message data.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.channel_id),
                    "Message", NotificationManager.IMPORTANCE_DEFAULT);
            // On O and later, vibration is a channel setting and a created channel keeps its first
            // settings. Below O, the compat builder sets vibration and sound itself.
            channel.setVibrationPattern(new long[]{1000, 1000});
            assert notificationManager != null;
            notificationManager.createNotificationChannel(channel);

            // AutoCancel is off, so tapping opens Splash but leaves the notification in place.
            Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext(), getString(R.string.channel_id))
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setSmallIcon(R.drawable.mineren)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false);
            notification = notificationBuilder.build();
        } else {
            NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(this, getString(R.string.channel_id))
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setSmallIcon(R.drawable.mineren)
                    .setContentIntent(pendingIntent)
                    .setVibrate(new long[]{1000, 1000})
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setAutoCancel(false);
            assert notificationManager != null;
            notification = compatBuilder.build();
        }
        notificationManager.notify(notificationId, notification);
    }
}
