/*
 * Drives one horizontal strip of the home feed. The constructor finds the shared views, sets a
 * horizontal layout and schedules loadSection after Durations.duration. loadSection sets the
 * title, or hides the title bar when the label is empty. It starts the shimmer, points the more
 * button at Movies and posts the device data to getApiUrl(2) followed by the config's "rq".
 * handleResponse stops the shimmer and, when items came back, replaces it with the list and calls
 * the subclass's bindItems.
 */
package com.mineren.app.section;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mineren.app.MyApp;
import com.mineren.app.R;
import com.mineren.app.activity.Movies;
import com.mineren.app.models.AppConfig;
import com.mineren.app.utils.ApiHelper;
import com.mineren.app.utils.Durations;
import com.mineren.app.utils.Logger;
import com.mineren.app.view.ShimmerLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A titled horizontal strip of a home section, loaded from its config's "rq" while a shimmer
 * runs; subclasses set the adapter and bind the items.
 */
abstract class ShimmerStripHolder extends RecyclerView.ViewHolder {

    protected Activity activity;
    protected AppConfig sectionData;
    private ShimmerLayout shimmer;
    private View titleLayout;
    protected TextView sectionTitle;
    protected TextView moreButton;
    protected RecyclerView recyclerView;

    ShimmerStripHolder(Activity activity, View itemView, AppConfig config) {
        super(itemView);
        this.activity = activity;
        this.sectionData = config;
        shimmer = itemView.findViewById(R.id.shimmer);
        titleLayout = itemView.findViewById(R.id.lyt_section_title);
        sectionTitle = itemView.findViewById(R.id.section_title);
        sectionTitle.setSelected(true);
        sectionTitle.setSingleLine(true);
        moreButton = itemView.findViewById(R.id.section_more);
        recyclerView = itemView.findViewById(R.id.section_recycler_view);
        // Horizontal and not reversed, so items run left to right as one row.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);
        // Loaded after a short delay, once, as MovieSectionHolder does
        new Handler().postDelayed(this::loadSection, Durations.duration);
    }

    /** Shows the items of a successful answer (there is at least one). */
    protected abstract void bindItems(JSONArray items) throws JSONException;

    private void loadSection() {
        if (!TextUtils.isEmpty(sectionData.getLabel()))
            sectionTitle.setText(sectionData.getLabel());
        else
            titleLayout.setVisibility(View.GONE);
        if (!shimmer.isAnimationStarted())
            shimmer.startShimmerAnimation();
        final String postData = ApiHelper.getDeviceData(activity);
        try {
            // A config without "rq" throws here. The catch only prints it, so no request is made,
            // the shimmer keeps running and the more button gets no listener.
            final String rq = sectionData.getData().getString("rq");
            moreButton.setOnClickListener(v -> openMovies(rq));
            // The URL is getApiUrl(2) with the rq text appended as is; the device data goes in the
            // form field "data".
            StringRequest request = new StringRequest(
                    Request.Method.POST,
                    ApiHelper.getApiUrl(2) + rq,
                    this::handleResponse,
                    ShimmerStripHolder::reportError
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("data", postData);
                    return params;
                }
            };
            MyApp.getInstance().addToRequestQueue(request, "get");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void reportError(VolleyError error) {
        MyApp.getInstance().trackException(error);
    }

    // On an error flag, a parse failure or no items the shimmer stays in place
    private void handleResponse(String response) {
        Logger.logMessage(response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (!jsonObject.getBoolean("error")) {
                // Stopped on any answer without the error flag, even an empty one, which leaves a
                // still shimmer in place.
                if (shimmer.isAnimationStarted())
                    shimmer.stopShimmerAnimation();
                JSONArray items = jsonObject.getJSONObject("data").getJSONArray("items");
                // Only a non-empty list replaces the shimmer, so an empty section keeps its
                // placeholder.
                if (items.length() > 0) {
                    shimmer.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    bindItems(items);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            MyApp.getInstance().trackException(e);
        }
    }

    /**
     * Opens Movies with the section label as "title" and the same rq, so the full list uses this
     * strip's query.
     */
    private void openMovies(String rq) {
        activity.startActivity(new Intent(activity, Movies.class)
                .putExtra("title", sectionData.getLabel())
                .putExtra("rq", rq)
        );
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
