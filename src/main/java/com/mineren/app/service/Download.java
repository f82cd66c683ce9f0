/*
 * Runs downloads through the app-wide Fetch instance and shows each download's state in a system
 * notification. A start intent with action download, a url and a title becomes a Fetch request
 * saved under the user's download folder. Fetch then calls the listener, which posts a
 * notification whose id is the download's id. onCreate registers that listener and builds the one
 * notification builder every event reuses, and onDestroy unregisters the listener. The builder
 * type is chosen by SDK level in onCreate and checked the same way in each listener method, so the
 * builder that is used is always the one that was built.
 */
package com.mineren.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.mineren.app.MyApp;
import com.mineren.app.R;
import com.mineren.app.activity.Downloads;
import com.mineren.app.utils.FileNameUtils;
import com.mineren.app.utils.Logger;
import com.mineren.app.utils.Prefs;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.EnqueueAction;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;

import java.io.File;
import java.io.IOException;

public class Download extends Service {
    private Fetch fetch;
    private NotificationManager notificationManager;
    /**
     * Built only on Android O and later, while compatBuilder is built only below O. The same
     * builder is changed by every event of every download, so any field an event does not set
     * keeps whatever the previous event left on it.
     */
    private Notification.Builder notificationBuilder;
    private NotificationCompat.Builder compatBuilder;
    private PendingIntent contentIntent;
    /**
     * Channel id given to both builders; on O and later, onCreate registers a channel under it.
     */
    private String channelId = "MLS.DL";

    /**
     * Receives Fetch events for every download it tracks. Each event posts under download.getId(),
     * so downloads running together get separate notifications, and cancel removes the right one.
     */
    private final FetchListener fetchListener = new AbstractFetchListener() {

        @Override
        public void onProgress(com.tonyodev.fetch2.Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
            Logger.logDebug("download noti: onProgress" + download.getUrl());
            int progress = download.getProgress();
            // A progress of -1 is shown as 0%. Otherwise, for example, 37 becomes the text 37% and
            // a bar filled to 37 of 100.
            if (progress == -1) progress = 0;
            String progressText = progress + "%";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Ongoing keeps the notification from being swiped away while data is arriving.
                notificationBuilder
                        .setContentTitle(FileNameUtils.getFileName(download.getFile()))
                        .setContentText(progressText)
                        .setOngoing(true)
                        .setStyle(new Notification.BigTextStyle().bigText(progressText))
                        .setProgress(100, progress, false);
                notificationManager.notify(download.getId(), notificationBuilder.build());
            } else {
                compatBuilder
                        .setContentTitle(FileNameUtils.getFileName(download.getFile()))
                        .setContentText(progressText)
                        .setOngoing(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(progressText))
                        .setProgress(100, progress, false);
                notificationManager.notify(download.getId(), compatBuilder.build());
            }
        }

        @Override
        public void onCompleted(com.tonyodev.fetch2.Download download) {
            Logger.logDebug("download noti: onCompleted" + download.getUrl());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // setProgress(0, 0, false) removes the bar, and ongoing false lets the finished
                // notification be dismissed.
                notificationBuilder
                        .setContentTitle(FileNameUtils.getFileName(download.getFile()))
                        .setProgress(0, 0, false)
                        .setOngoing(false)
                        .setContentText(getString(R.string.complete))
                        .setStyle(new Notification.BigTextStyle().bigText(getString(R.string.complete)));
                notificationManager.notify(download.getId(), notificationBuilder.build());
            } else {
                compatBuilder
                        .setContentTitle(FileNameUtils.getFileName(download.getFile()))
                        .setProgress(0, 0, false)
                        .setOngoing(false)
                        .setContentText(getString(R.string.complete))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.complete)));
                notificationManager.notify(download.getId(), compatBuilder.build());
            }
        }

        @Override
        public void onCancelled(com.tonyodev.fetch2.Download download) {
            Logger.logDebug("download noti: onCancelled" + download.getUrl());
            // Cancelled, deleted and removed downloads all drop their notification instead of
            // showing a final state.
            notificationManager.cancel(download.getId());
        }

        @Override
        public void onDeleted(com.tonyodev.fetch2.Download download) {
            notificationManager.cancel(download.getId());
        }

        @Override
        public void onRemoved(com.tonyodev.fetch2.Download download) {
            notificationManager.cancel(download.getId());
        }

        @Override
        public void onPaused(com.tonyodev.fetch2.Download download) {
            Logger.logDebug("download noti: onPaused" + download.getUrl());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Pausing leaves the bar as it is, so it shows whatever progress the shared
                // builder last held.
                notificationBuilder
                        .setContentTitle(FileNameUtils.getFileName(download.getFile()))
                        .setOngoing(false)
                        .setContentText(getString(R.string.paused))
                        .setStyle(new Notification.BigTextStyle().bigText(getString(R.string.paused)));
                notificationManager.notify(download.getId(), notificationBuilder.build());
            } else {
                compatBuilder
                        .setContentTitle(FileNameUtils.getFileName(download.getFile()))
                        .setOngoing(false)
                        .setContentText(getString(R.string.paused))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.paused)));
                notificationManager.notify(download.getId(), compatBuilder.build());
            }
        }

        @Override
        public void onQueued(com.tonyodev.fetch2.Download download, boolean waitingOnNetwork) {
            Logger.logDebug("download noti: onQueued" + download.getUrl());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The bar is indeterminate while queued because no percentage exists yet.
                notificationBuilder
                        .setContentTitle(FileNameUtils.getFileName(download.getFile()))
                        .setContentText(getString(R.string.downloading))
                        .setOngoing(true)
                        .setStyle(new Notification.BigTextStyle().bigText(getString(R.string.downloading)))
                        .setProgress(0, 0, true);
                notificationManager.notify(download.getId(), notificationBuilder.build());
            } else {
                compatBuilder
                        .setContentTitle(FileNameUtils.getFileName(download.getFile()))
                        .setContentText(getString(R.string.downloading))
                        .setOngoing(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.downloading)))
                        .setProgress(0, 0, true);
                notificationManager.notify(download.getId(), compatBuilder.build());
            }
        }

        @Override
        public void onResumed(com.tonyodev.fetch2.Download download) {
            Logger.logDebug("download noti: onResumed" + download.getUrl());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Clearing the text leaves the style and bar from the builder's previous event in
                // place, until a later onProgress call sets them again.
                notificationBuilder
                        .setContentTitle(FileNameUtils.getFileName(download.getFile()))
                        .setOngoing(true)
                        .setContentText(null);
                notificationManager.notify(download.getId(), notificationBuilder.build());
            } else {
                compatBuilder
                        .setContentTitle(FileNameUtils.getFileName(download.getFile()))
                        .setOngoing(true)
                        .setContentText(null);
                notificationManager.notify(download.getId(), compatBuilder.build());
            }
        }

        @Override
        public void onError(com.tonyodev.fetch2.Download download, Error error, Throwable throwable) {
            super.onError(download, error, throwable);
            Logger.logError("download noti: Error: %1$s", throwable);
            // The bar freezes at the progress reached when the failure happened, again mapping -1
            // to 0.
            int progress = download.getProgress();
            if (progress == -1) progress = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder
                        .setContentTitle(FileNameUtils.getFileName(download.getFile()))
                        .setProgress(100, progress, false)
                        .setOngoing(false)
                        .setContentText(getString(R.string.failed))
                        .setStyle(new Notification.BigTextStyle().bigText(getString(R.string.failed)));
                notificationManager.notify(download.getId(), notificationBuilder.build());
            } else {
                compatBuilder
                        .setContentTitle(FileNameUtils.getFileName(download.getFile()))
                        .setProgress(100, progress, false)
                        .setOngoing(false)
                        .setContentText(getString(R.string.failed))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.failed)));
                notificationManager.notify(download.getId(), compatBuilder.build());
            }
        }
    };

    /**
     * Maps a Fetch error to a user message: an already existing file path and a full disk each get
     * their own string, and every other error gets the generic one.
     */
    private String getErrorMessage(Error error) {
        int id;
        switch (error) {
            case REQUEST_WITH_FILE_PATH_ALREADY_EXIST: {
                id = R.string.dl_file_already_exist;
                break;
            }
            case NO_STORAGE_SPACE: {
                id = R.string.dl_storage_full;
                break;
            }
            default: {
                id = R.string.an_error;
                break;
            }
        }
        return getString(id);
    }

    private static void logRequest(Request request) {
        Logger.logDebug("request" + request.getId());
        System.out.println(request);
    }

    /**
     * Both paths are resolved to canonical form, so .. segments are resolved before comparing.
     * Example: folder /sdcard/Movies gives base /sdcard/Movies/, and path /sdcard/Movies/../x.mp4
     * resolves to /sdcard/x.mp4, which does not start with the base, so the result is false.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            // The trailing separator stops a sibling such as /sdcard/MoviesOld/a from matching the
            // folder /sdcard/Movies.
            if (!base.endsWith(File.separator)) base = base + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the folder.
            return false;
        }
    }

    private void showError(Error error) {
        Logger.logError("Error: %1$s", error.getThrowable());
        Toast.makeText(getApplicationContext(), getErrorMessage(error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // An intent missing the action, the url or the title is ignored and falls through to the
        // default return.
        if (intent != null &&
                intent.getAction() != null &&
                intent.getAction().equals("download") &&
                intent.getStringExtra("url") != null &&
                intent.getStringExtra("title") != null) {
            final String downloadPath = String.valueOf(Prefs.getDownloadPath(Download.this));
            // The title becomes the file name, so a title containing path segments can point
            // outside the folder; the check below rejects that with a generic error toast.
            final String savePath = downloadPath + "/" + intent.getStringExtra("title");
            if (!isInsideFolder(downloadPath, savePath)) {
                Toast.makeText(getApplicationContext(), R.string.an_error, Toast.LENGTH_SHORT).show();
                return super.onStartCommand(intent, flags, startId);
            }
            final Request request = new Request(intent.getStringExtra("url"), savePath);
            request.setPriority(Priority.HIGH);
            // With this action, Fetch does not queue a second request for a file path it already
            // has. That refusal arrives at showError, which has its own message for
            // REQUEST_WITH_FILE_PATH_ALREADY_EXIST.
            request.setEnqueueAction(EnqueueAction.DO_NOT_ENQUEUE_IF_EXISTING);
            request.setNetworkType(com.tonyodev.fetch2.NetworkType.ALL);

            // A User-Agent header is added only when the caller passed a non-empty one.
            if (intent.getStringExtra("user_agent") != null &&
                    !TextUtils.isEmpty(intent.getStringExtra("user_agent"))) {
                request.addHeader("User-Agent", intent.getStringExtra("user_agent"));
            }
            request.addHeader("Range", "bytes=0-*");

            MyApp.getInstance().trackEvent(Download.class.getSimpleName(),
                    intent.getStringExtra("title"), "");

            if (fetch != null) {
                Toast.makeText(getApplicationContext(), R.string.downloading,
                        Toast.LENGTH_SHORT).show();
                // On success the request is only logged; the notification appears once Fetch
                // reports the download to the listener.
                fetch.enqueue(request, Download::logRequest, this::showError);
            } else {
                Toast.makeText(getApplicationContext(), R.string.an_error, Toast.LENGTH_SHORT).show();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        // Without this, the app-wide Fetch instance would keep calling a listener that belongs to
        // the destroyed service.
        fetch.removeListener(fetchListener);
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        fetch = MyApp.getInstance().getFetch();
        // The listener is registered before any start command can enqueue, so it sees the events
        // of every request this service adds.
        fetch.addListener(fetchListener);

        Intent notificationIntent = new Intent(this, Downloads.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping any download notification opens the Downloads screen. Request code 0 with
        // FLAG_UPDATE_CURRENT makes all of them share one PendingIntent.
        contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.download), importance);
            notificationManager.createNotificationChannel(channel);
            // OnlyAlertOnce makes only the first post for an id alert, so the frequent progress
            // updates replace it silently.
            notificationBuilder = new Notification.Builder(getApplicationContext(), channelId)
                    .setSmallIcon(R.drawable.mineren)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setProgress(0, 0, true)
                    .setCategory(Notification.CATEGORY_PROGRESS)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
        } else {
            compatBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setSmallIcon(R.drawable.mineren)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setProgress(0, 0, true)
                    .setCategory(Notification.CATEGORY_PROGRESS)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
        }
    }
}
