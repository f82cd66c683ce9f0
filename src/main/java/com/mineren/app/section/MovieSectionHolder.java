/*
 * Fills one horizontally scrolling row of movies from a section config that supplies a label and a
 * request path under the key rq. The constructor sets up the views and an empty adapter, then
 * posts loadSection to run after a delay. loadSection starts the shimmer placeholder and sends a
 * POST carrying the device data. handleResponse checks the reply and hands the items array to
 * parseItems, which replaces the adapter's contents. The more button opens the Movies screen for
 * the same label and request path.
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
import com.mineren.app.adapter.ItemAdapter;
import com.mineren.app.models.AppConfig;
import com.mineren.app.models.MediaItem;
import com.mineren.app.utils.ApiHelper;
import com.mineren.app.utils.Durations;
import com.mineren.app.utils.Logger;
import com.mineren.app.view.ShimmerLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieSectionHolder extends RecyclerView.ViewHolder {

    /**
     * Section config: getLabel gives the row title, and getData must hold the string rq, which is
     * used both as the URL suffix and as the extra passed to Movies.
     */
    private AppConfig sectionData;

    private Activity activity;
    private ShimmerLayout shimmer;
    private View titleLayout;
    public TextView sectionTitle;
    public TextView moreButton;
    private RecyclerView recyclerView;
    private ItemAdapter movieAdapter;


    public MovieSectionHolder(final Activity activity, View itemView, AppConfig config) {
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

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // The adapter starts empty and without item animations, so the row stays blank behind the
        // shimmer until parseItems fills it.
        movieAdapter = new ItemAdapter(activity, 2);
        movieAdapter.clear();
        movieAdapter.setAnimate(false);
        recyclerView.setAdapter(movieAdapter);
        // Section content is requested after a short delay
        new Handler().postDelayed(this::loadSection, Durations.duration);
    }

    private void loadSection() {
        // With an empty or null label, the title row is hidden instead of showing a blank title.
        if (!TextUtils.isEmpty(sectionData.getLabel()))
            sectionTitle.setText(sectionData.getLabel());
        else
            titleLayout.setVisibility(View.GONE);
        shimmer.setWillNotCacheDrawing(true);
        if (!shimmer.isAnimationStarted())
            shimmer.startShimmerAnimation();
        String postData = ApiHelper.getDeviceData(activity);
        try {
            // A config without rq throws here, so no request is sent, the more button gets no
            // listener and the shimmer keeps running.
            final String rq = sectionData.getData().getString("rq");
            moreButton.setOnClickListener(v -> openMoreMovies(rq, v));
            moreButton.setOnClickListener(v -> openMovies(rq, v));
            // The path is appended with nothing in between; for example, rq "latest" gives
            // getApiUrl(2) followed directly by latest, so rq must carry any separator it needs.
            StringRequest getRequest = new StringRequest(
                    Request.Method.POST,
                    ApiHelper.getApiUrl(2) + rq,
                    this::handleResponse,
                    MovieSectionHolder::reportError
            ) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley sends this map as a form body, so the server gets one field named
                    // data holding the device info string.
                    Map<String, String> params = new HashMap<>();
                    params.put("data", postData);
                    return params;
                }
            };
            MyApp.getInstance().addToRequestQueue(getRequest, "get");
        } catch (JSONException e) {
            e.printStackTrace();
            MyApp.getInstance().trackException(e);
        }
    }

    /**
     * Network and HTTP failures are only reported; the row keeps its shimmer and never shows
     * items.
     */
    private static void reportError(VolleyError error) {
        MyApp.getInstance().trackException(error);
    }

    private void handleResponse(String response) {
        Logger.logMessage(response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A reply with error true leaves the shimmer running. A reply with error false and an
            // empty items array stops the animation but leaves the shimmer visible and the list
            // hidden.
            if (!jsonObject.getBoolean("error")) {
                if (shimmer.isAnimationStarted())
                    shimmer.stopShimmerAnimation();
                JSONObject appObject = jsonObject.getJSONObject("data");
                JSONArray items = appObject.getJSONArray("items");
                if (items.length() > 0) {
                    shimmer.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    parseItems(items);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            MyApp.getInstance().trackException(e);
        }
    }

    private void openMovies(String rq, View view) {
        activity.startActivity(new Intent(activity, Movies.class)
                .putExtra("title", sectionData.getLabel())
                .putExtra("rq", rq)
        );
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Every item needs id, title, badge and a poster object holding l and p. One missing key
     * throws and aborts the whole list, and since the adapter is cleared only after the loop, the
     * row then keeps what it showed before.
     */
    private void parseItems(JSONArray items) throws JSONException {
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
        movieAdapter.clear();
        movieAdapter.addAll(mediaItems);
    }

    private void openMoreMovies(String rq, View view) {
        activity.startActivity(new Intent(activity, Movies.class)
                .putExtra("title", sectionData.getLabel())
                .putExtra("rq", rq)
        );
    }
}
