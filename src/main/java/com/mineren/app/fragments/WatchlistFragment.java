/*
 * Loads the user's watchlist page by page from getApiUrl(4) into an ItemAdapter grid. Each load
 * goes through checkPermissionAndLoad. It waits Durations.duration and then fetchPage posts the
 * device data and the page number. The answer reaches handleResponse or onRequestError together
 * with the page it was asked for. The fields page and hasMorePages hold the paging state shared by
 * loadNextPage, onRefresh and handleResponse. The refresh spinner also serves as the busy flag
 * that keeps load-more from starting while a load runs.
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
import com.mineren.app.adapter.ItemAdapter;
import com.mineren.app.models.MediaItem;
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

/**
 * The user's watchlist as a paged grid of media items, with pull to refresh, load more at the end
 * of the list, an error view with tap-to-retry, and an empty-list view.
 */
public class WatchlistFragment extends Fragment {

    private View rootView;
    /**
     * Both are set in onAttach. activity stays null if the context is not an Activity, yet the
     * adapter, the ads and the permission request use it.
     */
    private Activity activity;
    private Context context;
    private ItemAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private GridRecyclerView gridRecyclerView;
    /**
     * page is the last page loaded; hasMorePages turns false once a response reports page is at
     * or past page_size.
     */
    private int page = 1;
    private boolean hasMorePages = true;

    public WatchlistFragment() {
        // Required empty public constructor
    }

    /**
     * Only a failed page 1 replaces the grid with the error; on later pages the rows stay.
     */
    private void onRequestError(int page, VolleyError error) {
        // An answer may arrive after the fragment was detached, and getString would then throw, so
        // it returns before touching any view.
        if (!isAdded()) return;
        if (page == 1) {
            // "No connection" is shown only when no network is available; any other failure shows
            // the general error.
            int msg = ApiHelper.isNetworkAvailable(context) ? R.string.an_error : R.string.no_conn;
            showError(true, getString(msg));
        }
        setRefreshIndicator(false);
        MyApp.getInstance().trackException(error);
    }

    /**
     * Expects JSON like {error, data: {page_size, items, user, app}}. The page used throughout is
     * the one that was asked for, not one read from the answer.
     */
    private void handleResponse(int page, String response) {
        Logger.logMessage(response);
        if (!isAdded()) return;
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (!jsonObject.getBoolean("error")) {
                JSONObject data = jsonObject.getJSONObject("data");

                // the first page also carries user and app data
                if (page == 1) {
                    // Runs only for page 1, so each refresh runs it again but load-more does not.
                    // The banner goes into the activity's meView, which must be a RelativeLayout.
                    Prefs.putString(context, "ud", data.getJSONObject("user").toString());
                    Prefs.putString(context, "ad", data.getJSONObject("app").toString());
                    AppDialogs.checkForUpdate(activity);
                    AdManager adManager = new AdManager(context);
                    adManager.loadBannerAd((RelativeLayout) activity.findViewById(R.id.meView));
                    adManager.loadInterstitialAd();
                }

                // page_size is the last page number
                if (page >= data.getInt("page_size")) {
                    hasMorePages = false;
                }

                JSONArray jsonArray = data.getJSONArray("items");
                // An empty later page leaves the grid unchanged; only an empty page 1 shows the
                // empty view.
                if (jsonArray.length() <= 0) {
                    if (page == 1) setNoItemVisible(true);
                } else {
                    addItems(jsonArray);
                }
                // Recorded only on success. After a failed load-more, the next loadNextPage asks
                // for the same page again.
                this.page = page;
            } else if (page == 1) {
                showError(true, getString(R.string.an_error));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (page == 1) showError(true, getString(R.string.an_error));
            MyApp.getInstance().trackException(e);
        }
        // Reached on every outcome once the fragment is attached, so the spinner stops and
        // load-more can run again.
        setRefreshIndicator(false);
    }

    /**
     * The whole page is parsed before adapter.addAll. If any item lacks a field, the method throws
     * and none of that page's items are added.
     */
    private void addItems(JSONArray jsonArray) throws JSONException {
        List<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            MediaItem mediaItem = new MediaItem();
            mediaItem.setId(object.getInt("id"));
            mediaItem.setTitle(object.getString("title"));
            mediaItem.setBadge(object.getString("badge"));
            // Poster "l" becomes the large poster, shown on the details screen, and "p" becomes
            // the small one.
            mediaItem.setPosterLarge(object.getJSONObject("poster").getString("l"));
            mediaItem.setPosterSmall(object.getJSONObject("poster").getString("p"));
            items.add(mediaItem);
        }
        adapter.addAll(items);
    }

    private void setRefreshIndicator(boolean visible) {
        // loadNextPage turns the spinner on before the delayed fetch and fetchPage turns it on
        // again; the check makes the second call do nothing.
        if (visible) {
            if (refreshLayout.isRefreshing()) return;
            refreshLayout.setRefreshing(true);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    private void showError(boolean visible, String msg) {
        View lytError = rootView.findViewById(R.id.lyt_error);
        TextView tvError = (TextView) rootView.findViewById(R.id.error_msg);
        // The text is set even when hiding, so showError(false, "") also clears it.
        tvError.setText(msg);
        if (visible) {
            gridRecyclerView.setVisibility(View.GONE);
            lytError.setVisibility(View.VISIBLE);
        } else {
            gridRecyclerView.setVisibility(View.VISIBLE);
            lytError.setVisibility(View.GONE);
        }
        // Set on every call, so tapping the error view reruns onRefresh from page 1.
        lytError.setOnClickListener(v -> onRefresh());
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

    /**
     * Both callbacks and getParams capture the page parameter, so each answer is matched to the
     * page it requested even if the field changes in the meantime.
     */
    private void fetchPage(int page) {
        // Read once, when the request is built, and reused by getParams.
        final String data = ApiHelper.getDeviceData(context);
        // Hiding both views clears any error or empty state of an earlier page 1
        showError(false, "");
        setNoItemVisible(false);
        setRefreshIndicator(true);
        // Sent as the form fields "data" and "page".
        StringRequest request = new StringRequest(Request.Method.POST, ApiHelper.getApiUrl(4),
                response -> handleResponse(page, response), error -> onRequestError(page, error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("data", data);
                params.put("page", String.valueOf(page));
                return params;
            }
        };
        MyApp.getInstance().addToRequestQueue(request, "get");
    }

    /**
     * Loads the page only when the permissions from Splash are granted; otherwise asks for them.
     */
    private void checkPermissionAndLoad(int page) {
        if (ApiHelper.hasPermissions(context, Splash.permissions)) {
            // The Handler uses the calling thread's looper, here the main thread, so fetchPage
            // runs there after Durations.duration milliseconds.
            new Handler().postDelayed(() -> fetchPage(page), Durations.duration);
        } else {
            // Stopped first so the spinner does not keep turning behind the permission dialog.
            setRefreshIndicator(false);
            ApiHelper.requestPermissions(activity, Splash.permissions);
            MyApp.getInstance().trackEvent(getString(R.string.watchlist), "request_permission", "");
        }
    }

    /**
     * A running refresh blocks paging, so the same page is not asked for twice.
     */
    private void loadNextPage() {
        if (!refreshLayout.isRefreshing() && hasMorePages) {
            setRefreshIndicator(true);
            // With page 2 loaded, this asks for page 3.
            checkPermissionAndLoad(page + 1);
        }
    }

    /**
     * Pull to refresh and retry start again from an empty grid and page 1.
     */
    private void onRefresh() {
        // The rows go at once; if page 1 then fails, the error view takes their place.
        adapter.clear();
        hasMorePages = true;
        page = 1;
        checkPermissionAndLoad(1);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyApp.getInstance().trackScreenView(getString(R.string.watchlist));
        // Uses the fragment_categories layout, which must hold every id looked up in
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_categories, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        gridRecyclerView = (GridRecyclerView) rootView.findViewById(R.id.recycler_view);
        gridRecyclerView.setHasFixedSize(true);
        adapter = new ItemAdapter(activity, gridRecyclerView, 2);
        gridRecyclerView.setAdapter(adapter);
        // The adapter calls this when it wants more rows; loadNextPage decides whether a load
        // actually starts.
        adapter.setOnLoadMoreListener(() -> loadNextPage());

        // Both the first load and pull to refresh go through checkPermissionAndLoad, so both wait
        // for the permissions.
        checkPermissionAndLoad(1);

        refreshLayout.setOnRefreshListener(() -> onRefresh());
    }
}
