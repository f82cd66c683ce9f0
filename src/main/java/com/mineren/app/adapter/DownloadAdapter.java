/*
 * Lists downloads tracked by the Fetch2 library and hands user actions back to the owning screen
 * through DownloadListener. The owner feeds in changes: upsertItem adds or replaces a row keyed by
 * download id, and updateProgress refreshes status, ETA and speed, or drops the row once the
 * download is deleted or removed. Binding shows the name, status, type icon, sizes and progress.
 * Tapping a row runs the action that fits its status, and the action button opens a menu to open,
 * delete or remove. Files are opened with an ACTION_VIEW intent built in openFile.
 */
package com.mineren.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mineren.app.R;
import com.mineren.app.section.DownloadViewHolder;
import com.mineren.app.utils.ApiHelper;
import com.mineren.app.utils.FileNameUtils;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2.Download;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds at most one entry per download id, because upsertItem replaces an existing entry
     * instead of appending. Indices in this list are the adapter positions.
     */
    private final List<DownloadItem> items = new ArrayList<>();
    private DownloadListener listener;
    private Activity activity;

    /**
     * Row state that pairs the latest Download snapshot with the ETA and speed reported alongside
     * it.
     */
    public static class DownloadItem {

        public int id;
        public Download download;
        /**
         * eta holds the ETA in milliseconds and speed the speed in bytes per second, as
         * updateProgress stores them; -1 and 0 mean unknown and hide the text.
         */
        long eta = -1, speed = 0;

        @Override
        public boolean equals(Object obj) {
            // Equality and hash use only id, so two items for the same download compare equal
            // whatever snapshot they hold.
            return obj == this || obj instanceof DownloadItem && ((DownloadItem) obj).id == id;
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public String toString() {
            if (download == null) {
                return "";
            }
            return download.toString();
        }

    }

    /**
     * Callbacks through which the adapter passes user actions to its owner; the adapter itself
     * only calls these and never changes a download directly.
     */
    public interface DownloadListener {
        void pause(Download download);

        void resume(Download download);

        void remove(Download download);

        void delete(Download download);

        void retry(Download download);
    }

    public DownloadAdapter(Activity a, DownloadListener listener) {
        activity = a;
        this.listener = listener;
    }

    /**
     * Maps each status to a label string. Any status not listed, such as ADDED or DELETED, gets
     * the unknown label.
     */
    private String statusText(Status status) {
        switch (status) {
            case PAUSED:
                return activity.getString(R.string.paused);
            case COMPLETED:
                return activity.getString(R.string.complete);
            case DOWNLOADING:
                return activity.getString(R.string.downloading);
            case FAILED:
                return activity.getString(R.string.failed);
            case REMOVED:
                return activity.getString(R.string.removed);
            case NONE:
                return activity.getString(R.string.not_queued);
            case QUEUED:
                return activity.getString(R.string.waiting_queue);
            default:
                return activity.getString(R.string.unknown);
        }
    }

    /**
     * Picks the row tap action by status: completed opens the file, paused or added resumes,
     * failed retries, and downloading or queued pauses. Any other status, such as NONE or REMOVED,
     * does nothing.
     */
    private void onStatusAction(Status status, DownloadItem item, View view) {
        switch (status) {
            case COMPLETED:
                openFile(item.download.getFile());
                break;
            case PAUSED:
            case ADDED:
                listener.resume(item.download);
                break;
            case FAILED:
                listener.retry(item.download);
                break;
            case DOWNLOADING:
            case QUEUED:
                listener.pause(item.download);
                break;
        }
    }

    private void openFile(String path){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path));
        } else {
            uri = Uri.fromFile(new File(path));
        }
        String type;
        type = ApiHelper.getMimeType(path);
        intent.setDataAndType(uri, type);
        // startActivity throws when no installed app handles this URI and MIME type; the catch
        // turns that into a toast instead of a crash.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.file_not_support, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Searches the rows by id. A new id is appended and announced at the last position. An
     * existing id gets the fresh snapshot and a change notice at its index, so rows stay in the
     * order they were first seen.
     */
    public void upsertItem(Download moolahDownload) {
        DownloadItem downloadedItem = null;
        int position = -1;
        boolean exists = false;

        for (int i = 0; i < items.size(); i++) {
            DownloadItem item = items.get(i);
            if (item.id == moolahDownload.getId()) {
                downloadedItem = item;
                exists = true;
                position = i;
                break;
            }
        }
        if (!exists) {
            downloadedItem = new DownloadItem();
            downloadedItem.id = moolahDownload.getId();
            downloadedItem.download = moolahDownload;
            items.add(downloadedItem);
            notifyItemInserted(items.size() - 1);
        } else {
            downloadedItem.download = moolahDownload;
            notifyItemChanged(position);
        }
    }

    /**
     * Only rows already added by upsertItem are touched, and an unknown id is ignored. A DELETED
     * or REMOVED status drops the row; any other status stores the snapshot, ETA and speed and
     * rebinds the row.
     */
    public void updateProgress(Download moolahDownload, long etaMilliSeconds, long downloadedBytesPerSecond) {

        for (int i = 0; i < items.size(); i++) {
            DownloadItem download = items.get(i);
            if (download.id == moolahDownload.getId()) {
                switch (moolahDownload.getStatus()) {
                    case DELETED:
                    case REMOVED: {
                        items.remove(i);
                        notifyItemRemoved(i);
                        break;
                    }
                    default: {
                        download.download = moolahDownload;
                        download.eta = etaMilliSeconds;
                        download.speed = downloadedBytesPerSecond;
                        notifyItemChanged(i);
                        break;
                    }
                }
                // The break inside the switch only leaves the switch; this one stops the loop
                // after the single match, which also avoids stepping past the row that moved into
                // index i after a removal.
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DownloadViewHolder v = (DownloadViewHolder) holder;
        final DownloadItem item = items.get(position);

        String filePath = "";
        if(item.download != null) {
            filePath = item.download.getFile();
        }
        final String path = filePath;

        // The status is read once per bind and captured by the listeners below, so menu and row
        // taps act on the status from the latest bind. Each notifyItemChanged rebinds the row with
        // the new status.
        final Status status = item.download.getStatus();

        v.title.setText(FileNameUtils.getFileName(filePath));
        v.status.setText(statusText(status));

        // The icon comes from the first top-level MIME type that matches, checked in this order; a
        // path that matches none gets the unknown icon.
        if(ApiHelper.isMimeType(filePath, "video")){
            v.thumbnail.setImageResource(R.drawable.ext_video);
        }else if(ApiHelper.isMimeType(filePath, "application")){
            v.thumbnail.setImageResource(R.drawable.ext_archive);
        }else if(ApiHelper.isMimeType(filePath, "audio")){
            v.thumbnail.setImageResource(R.drawable.ext_audio);
        }else if(ApiHelper.isMimeType(filePath, "image")){
            v.thumbnail.setImageResource(R.drawable.ext_img);
        }else if(ApiHelper.isMimeType(filePath, "text")){
            v.thumbnail.setImageResource(R.drawable.ext_text);
        }else{
            v.thumbnail.setImageResource(R.drawable.ext_unknown);
        }

        // Completed rows show only the total size. Other rows show the downloaded size, a slash,
        // then the total, and a total of -1 prints the unknown label in its place.
        if(status == Status.COMPLETED) {
            v.size.setText(ApiHelper.formatSize(this.activity, item.download.getTotal()));
        }else {
            String size = item.download.getTotal() == -1 ? activity.getString(R.string.unknown) : ApiHelper.formatSize(this.activity, item.download.getTotal());
            String downloaded = ApiHelper.formatSize(this.activity, item.download.getDownloaded());
            v.size.setText(downloaded + "/" + size);
        }

        int progress = item.download.getProgress();
        // A progress of -1 is clamped to 0, so the bar is never given a negative value.
        progress = progress == -1 ? 0 : progress;
        v.progress.setProgress(progress);
        v.remaining.setText(item.eta == -1 ? "" : ApiHelper.formatEta(activity, item.eta));
        v.speed.setText(item.speed == 0 ? "" : ApiHelper.formatSpeed(activity, item.speed));

        v.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Creating the instance of PopupMenu
                PopupMenu popup = new PopupMenu(activity, v);
                //Inflating the Popup using xml file
                popup.inflate(R.menu.menu_d);
                Menu menuOpts = popup.getMenu();
                MenuItem delete = menuOpts.findItem(R.id.delete);
                MenuItem open = menuOpts.findItem(R.id.open);
                MenuItem remove = menuOpts.findItem(R.id.remove);
                // Completed downloads offer open, delete and remove; unfinished ones offer only
                // delete.
                if(status == Status.COMPLETED){
                    open.setVisible(true);
                    delete.setVisible(true);
                    remove.setVisible(true);
                }else{
                    open.setVisible(false);
                    delete.setVisible(true);
                    remove.setVisible(false);
                }
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item1) {
                        switch (item1.getItemId()) {
                            case R.id.delete:
                                // Delete asks for confirmation first. listener.delete runs only
                                // from the positive button, and cancel just closes the dialog.
                                new AlertDialog.Builder(activity)
                                        .setMessage(activity.getString(R.string.delete_title, FileNameUtils.getFileName(path)))
                                        .setPositiveButton(R.string.delete, (dialog, which) -> listener.delete(item.download))
                                        .setNegativeButton(R.string.cancel, null).show();
                                return true;
                            case R.id.open:
                                openFile(item.download.getFile());
                                return true;
                            case R.id.remove:
                                // Remove goes to the listener without a dialog. The row itself
                                // goes only when updateProgress later reports REMOVED or DELETED
                                // for this id.
                                listener.remove(item.download);
                                return true;
                        }
                        return false;
                    }
                });

                popup.show(); //showing popup menu
            }
        });

        // A tap anywhere on the row runs the status action captured at bind time.
        v.root.setOnClickListener((view) -> {
            onStatusAction(status, item, view);
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DownloadViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_downloads, parent, false));
    }
}
