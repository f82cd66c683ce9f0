/*
 * Fills the categories strip. The base class loads the section and passes its JSON items here,
 * where each becomes a SectionItem with id, title and colour, shown by a CategoryAdapter that
 * starts empty. The more button is hidden, so the click listener the base class sets on it is
 * never reached from this strip.
 */
package com.mineren.app.section;

import android.app.Activity;
import android.view.View;

import com.mineren.app.adapter.CategoryAdapter;
import com.mineren.app.models.AppConfig;
import com.mineren.app.models.SectionItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home section type 1: the categories strip.
 */
public class ShimmerSectionViewHolder extends ShimmerStripHolder {

    private CategoryAdapter adapter;

    public ShimmerSectionViewHolder(Activity activity, View itemView, AppConfig config) {
        super(activity, itemView, config);
        // Movies lists movies, not categories, so there is no "more" for this strip
        moreButton.setVisibility(View.GONE);
        adapter = new CategoryAdapter(activity, new ArrayList<>());
        adapter.setAnimate(false);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void bindItems(JSONArray items) throws JSONException {
        List<SectionItem> categories = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject object = items.getJSONObject(i);
            SectionItem item = new SectionItem();
            item.setId(object.getInt("id"));
            item.setTitle(object.getString("title"));
            item.setColor(object.getString("color"));
            categories.add(item);
        }
        adapter.clear();
        adapter.addAll(categories);
    }
}
