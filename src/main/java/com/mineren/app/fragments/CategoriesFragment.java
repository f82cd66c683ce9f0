/*
 * Loads a grid of categories from the API and shows one of three things in the fragment's view:
 * the items, an empty notice, or an error that can be tapped to retry. Every load goes through
 * checkPermissionAndLoad, whether it is the first load, a retry or a swipe-to-refresh. That method
 * waits Durations.duration, then fetchCategories posts the device data, and the reply lands in
 * handleResponse or onRequestError. A successful reply also stores the "user" and "app" objects in
 * Prefs, runs the update check and loads a banner and an interstitial ad before the items are
 * bound. The view fields are only set in onViewCreated, so no load or view helper may run before
 * it.
 */
package com.mineren.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mineren.app.MyApp;
import com.mineren.app.R;
import com.mineren.app.activity.Splash;
import com.mineren.app.adapter.CategoryAdapter;
import com.mineren.app.models.SectionItem;
import com.mineren.app.utils.AdManager;
import com.mineren.app.utils.ApiHelper;
import com.mineren.app.utils.AppDialogs;
import com.mineren.app.utils.Durations;
import com.mineren.app.utils.Logger;
import com.mineren.app.utils.Prefs;
import com.mineren.app.view.GridRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesFragment extends Fragment {

    private View rootView;
    /**
     * Set in onAttach only when the host context is an Activity, and stays null otherwise. It is
     * used for the update check, the banner lookup, the adapter and the permission request.
     */
    private Activity activity;
    private CategoryAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private GridRecyclerView gridRecyclerView;
    /**
     * Host context from onAttach, used for the network check, Prefs writes and device data.
     */
    private Context context;


    /**
     * The isAdded check comes first because getString and the cached views need an attached
     * fragment, and a reply may arrive after detaching. The message depends on connectivity:
     * R.string.no_conn when no network is available, otherwise R.string.an_error.
     */
    private void onRequestError(VolleyError error) {
        if (!isAdded()) return;
        int msg = ApiHelper.isNetworkAvailable(context) ? R.string.an_error : R.string.no_conn;
        showError(true, getString(msg));
        setRefreshIndicator(false);
        MyApp.getInstance().trackException(error);
    }

    private void handleResponse(String response) {
        Logger.logMessage(response);
        // The response is logged before this check, so a reply to a detached fragment is still
        // logged but changes nothing on screen.
        if (!isAdded()) return;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // The body must be a JSON object with a boolean "error". Non-JSON text or a missing
            // key throws JSONException and ends in the generic error. When "error" is false,
            // "data" must hold "user", "app" and "items".
            if (!jsonObject.getBoolean("error")) {
                JSONObject data = jsonObject.getJSONObject("data");
                // Both Prefs writes happen before "items" is read, so they are kept even if the
                // items array later fails to parse.
                Prefs.putString(context, "ud", data.getJSONObject("user").toString());
                Prefs.putString(context, "ad", data.getJSONObject("app").toString());
                AppDialogs.checkForUpdate(activity);
                AdManager adManager = new AdManager(context);
                adManager.loadBannerAd((RelativeLayout) activity.findViewById(R.id.meView));
                adManager.loadInterstitialAd();

                JSONArray jsonArray = data.getJSONArray("items");
                // An empty array shows the no-item layout and leaves the adapter as it was.
                if (jsonArray.length() <= 0) {
                    setNoItemVisible(true);
                } else {
                    bindItems(jsonArray);
                }

            } else {
                showError(true, getString(R.string.an_error));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showError(true, getString(R.string.an_error));
            MyApp.getInstance().trackException(e);
        }
        // Runs after the try on success, on a server-flagged error and on a parse failure alike,
        // so the spinner stops in each of those cases.
        setRefreshIndicator(false);
    }

    /**
     * Builds the whole list before touching the adapter. An element missing "id", "title" or
     * "color" throws before any change, so the old items stay. Otherwise the adapter's contents
     * are replaced, not appended.
     */
    private void bindItems(JSONArray jsonArray) throws JSONException {
        List<SectionItem> items = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            SectionItem item = new SectionItem();
            item.setId(object.getInt("id"));
            item.setTitle(object.getString("title"));
            item.setColor(object.getString("color"));
            items.add(item);
        }

        adapter.clear();
        adapter.addAll(items);
    }

    private void setRefreshIndicator(boolean visible) {
        if (visible) {
            // Returns early when the spinner already shows, as it does once a swipe gesture has
            // started it.
            if (refreshLayout.isRefreshing()) return;
            refreshLayout.setRefreshing(true);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The text is set even when hiding, which is how fetchCategories clears it with an empty
     * string. The retry listener is attached again on every call and replaces the previous one.
     */
    private void showError(boolean visible, String msg) {
        View lytError = rootView.findViewById(R.id.lyt_error);
        TextView tvError = (TextView) rootView.findViewById(R.id.error_msg);
        tvError.setText(msg);
        if (visible) {
            gridRecyclerView.setVisibility(View.GONE);
            lytError.setVisibility(View.VISIBLE);
        } else {
            gridRecyclerView.setVisibility(View.VISIBLE);
            lytError.setVisibility(View.GONE);
        }
        lytError.setOnClickListener(v -> onRetryClicked(v));
    }

    private void onRetryClicked(View v) {
        // Retry does not clear the adapter the way onRefresh does; on success bindItems replaces
        // the list anyway.
        checkPermissionAndLoad();
    }

    private void fetchCategories() {
        // Device data is read once and captured here, so getParams sends the value taken when the
        // request was built.
        final String data = ApiHelper.getDeviceData(context);
        // Resets the screen to the grid with a spinner before the request is queued.
        showError(false, "");
        setNoItemVisible(false);
        setRefreshIndicator(true);
        // POSTs a form body with a single field, "data", to ApiHelper.getApiUrl(2) with
        // "?categories" appended.
        StringRequest request = new StringRequest(Request.Method.POST,
                ApiHelper.getApiUrl(2) + "?categories", response -> handleResponse(response), error -> onRequestError(error)
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("data", data);
                return params;
            }
        };
        // Queued under the tag "get", the same tag the countries and home requests use.
        MyApp.getInstance().addToRequestQueue(request, "get");
    }

    private void setNoItemVisible(boolean visible) {
        View lyNoItem = rootView.findViewById(R.id.lyt_no_item);
        if (visible) {
            gridRecyclerView.setVisibility(View.GONE);
            lyNoItem.setVisibility(View.VISIBLE);
        } else {
            gridRecyclerView.setVisibility(View.VISIBLE);
            lyNoItem.setVisibility(View.GONE);
        }
    }

    private void onRefresh() {
        // Swipe-to-refresh empties the grid first, so old categories are not shown while the new
        // list loads.
        adapter.clear();
        checkPermissionAndLoad();
    }

    private void checkPermissionAndLoad() {
        // Without the Splash permissions nothing is fetched: the spinner stops, the permissions
        // are requested and the event is tracked. A later retry or refresh tries again.
        if (ApiHelper.hasPermissions(context, Splash.permissions)) {
            // The Handler is bound to the calling thread's looper, here the main thread, so
            // fetchCategories runs there after Durations.duration milliseconds.
            Handler handler = new Handler();
            handler.postDelayed(() -> fetchCategories(), Durations.duration);
        } else {
            setRefreshIndicator(false);
            ApiHelper.requestPermissions(activity, Splash.permissions);
            MyApp.getInstance().trackEvent(getString(R.string.categories), "request_permission", "");
        }
    }

    public CategoriesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The screen view is tracked each time the view is created, not once per fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        MyApp.getInstance().trackScreenView(getString(R.string.categories));
        return inflater.inflate(R.layout.fragment_categories, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view references are cached here and the helpers above read them, so no load may
        // start before this point.
        rootView = view;
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        gridRecyclerView = (GridRecyclerView) rootView.findViewById(R.id.recycler_view);
        gridRecyclerView.setHasFixedSize(true);
        // The adapter starts empty and bindItems fills it once a reply arrives.
        adapter = new CategoryAdapter(activity, new ArrayList<>());
        gridRecyclerView.setAdapter(adapter);

        checkPermissionAndLoad();

        // The first load above does not clear the adapter because the new one is already empty;
        // swipes go through onRefresh, which does.
        refreshLayout.setOnRefreshListener(() -> onRefresh());
    }
}
