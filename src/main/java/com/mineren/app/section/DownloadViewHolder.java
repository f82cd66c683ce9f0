/*
 * Finds the views of one download row once, when the holder is made. These are the thumbnail,
 * title, status, size, remaining, speed, progress bar and action button, so an adapter can refresh
 * them in place as a download changes.
 */
package com.mineren.app.section;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mineren.app.R;

/**
 * One row of the downloads list (list_item_downloads).
 */
public class DownloadViewHolder extends RecyclerView.ViewHolder {
    /**
     * Looked up by id rather than being itemView itself, so the row layout must contain a view
     * with id root.
     */
    public View root;
    public ImageView thumbnail;
    public TextView title;
    public TextView status;
    public TextView size;
    public TextView remaining;
    public TextView speed;
    public ProgressBar progress;
    public ImageButton action;

    public DownloadViewHolder(View itemView) {
        super(itemView);
        root = itemView.findViewById(R.id.root);
        thumbnail = itemView.findViewById(R.id.thumbnail);
        title = itemView.findViewById(R.id.title);
        status = itemView.findViewById(R.id.status);
        size = itemView.findViewById(R.id.size);
        remaining = itemView.findViewById(R.id.remaining);
        speed = itemView.findViewById(R.id.speed);
        progress = itemView.findViewById(R.id.progress);
        action = itemView.findViewById(R.id.action);
    }
}
