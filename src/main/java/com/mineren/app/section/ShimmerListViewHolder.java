/*
 * Fills the featured strip. The base class loads the section and passes its JSON items here, where
 * each becomes a MediaItem shown by an ItemAdapter. The adapter is set in the constructor, before
 * the delayed load, so it is in place when bindItems first runs.
 */
package com.mineren.app.section;

import android.app.Activity;
import android.view.View;

import com.mineren.app.adapter.ItemAdapter;
import com.mineren.app.models.AppConfig;
import com.mineren.app.models.MediaItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home section type 0: the featured strip, large posters.
 */
public class ShimmerListViewHolder extends ShimmerStripHolder {

    private ItemAdapter adapter;

    public ShimmerListViewHolder(Activity activity, View itemView, AppConfig config) {
        super(activity, itemView, config);
        adapter = new ItemAdapter(activity, 0);
        // Switched off before the adapter is attached, so the posters appear without row
        // animations.
        adapter.setAnimate(false);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void bindItems(JSONArray items) throws JSONException {
        List<MediaItem> mediaItems = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject object = items.getJSONObject(i);
            MediaItem item = new MediaItem();
            item.setId(object.getInt("id"));
            item.setTitle(object.getString("title"));
            item.setBadge(object.getString("badge"));
            item.setPosterLarge(object.getJSONObject("poster").getString("l"));
            item.setPosterSmall(object.getJSONObject("poster").getString("p"));
            mediaItems.add(item);
        }
        adapter.clear();
        adapter.addAll(mediaItems);
    }
}
