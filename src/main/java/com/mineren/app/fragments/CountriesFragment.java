/*
 * Fetches the list of countries from the API and shows it in a grid, or shows an empty notice or a
 * tappable error instead. checkPermissionAndLoad starts each load after Durations.duration: on the
 * first view, on retry, and on swipe-to-refresh. fetchCountries posts the device data, and Volley
 * hands the reply to handleResponse or the failure to onRequestError. Before binding, a successful
 * reply saves "user" and "app" to Prefs, runs the update check and loads ads. Every helper reads
 * the views cached in onViewCreated, so they must not run earlier.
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
import com.mineren.app.adapter.CountryAdapter;
import com.mineren.app.models.ItemInfo;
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

public class CountriesFragment extends Fragment {


    private SwipeRefreshLayout refreshLayout;
    private CountryAdapter adapter;
    private GridRecyclerView gridRecyclerView;
    /**
     * Left null when the attaching context is not an Activity. It is needed by the ads, the update
     * check, the adapter and the permission request.
     */
    private Activity activity;
    private Context context;
    private View rootView;


    /**
     * Bails out when detached, since getString and the cached views would otherwise be used on a
     * fragment that has left its activity. Shows R.string.no_conn if the device has no network, or
     * R.string.an_error if it does.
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
        // Logging comes first, so even ignored replies still reach the log.
        if (!isAdded()) return;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Expects {"error": false, "data": {"user", "app", "items"}}. Any missing key or
            // malformed body raises JSONException and falls through to the generic error below.
            if (!jsonObject.getBoolean("error")) {
                JSONObject data = jsonObject.getJSONObject("data");
                // These values are stored before "items" is parsed, so they survive a later parse
                // failure.
                Prefs.putString(context, "ud", data.getJSONObject("user").toString());
                Prefs.putString(context, "ad", data.getJSONObject("app").toString());
                AppDialogs.checkForUpdate(activity);
                AdManager adManager = new AdManager(context);
                adManager.loadBannerAd((RelativeLayout) activity.findViewById(R.id.meView));
                adManager.loadInterstitialAd();

                JSONArray jsonArray = data.getJSONArray("items");
                // Zero countries shows the no-item layout without clearing what the adapter holds.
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
        // Reached on success, on a server-flagged error and on a parse error, so the spinner stops
        // in all three.
        setRefreshIndicator(false);
    }

    /**
     * Each element must have "id", "title" and "logo". The logo string is stored as the item's
     * subtitle. Any missing field throws before the adapter is changed; a full parse replaces the
     * list rather than adding to it.
     */
    private void bindItems(JSONArray jsonArray) throws JSONException {
        List<ItemInfo> items = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            ItemInfo item = new ItemInfo();
            item.setId(object.getInt("id"));
            item.setTitle(object.getString("title"));
            item.setSubtitle(object.getString("logo"));
            items.add(item);
        }

        adapter.clear();
        adapter.addAll(items);
    }

    private void setRefreshIndicator(boolean visible) {
        if (visible) {
            // Avoids restarting the spinner when a swipe has already turned it on.
            if (refreshLayout.isRefreshing()) return;
            refreshLayout.setRefreshing(true);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Clears or sets the message even when the layout is hidden. The click listener is reassigned
     * on every call, so there is only ever the latest one.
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
        // Unlike onRefresh, retry keeps the current items until a new list replaces them.
        checkPermissionAndLoad();
    }

    private void fetchCountries() {
        // Captured before the request is built, so getParams sends this snapshot.
        final String data = ApiHelper.getDeviceData(context);
        // Puts the grid back in view with the spinner running before the request goes out.
        showError(false, "");
        setNoItemVisible(false);
        setRefreshIndicator(true);
        // POST to ApiHelper.getApiUrl(2) with "?countries" appended, carrying one form field,
        // "data".
        StringRequest request = new StringRequest(Request.Method.POST,
                ApiHelper.getApiUrl(2) + "?countries", response -> handleResponse(response), error -> onRequestError(error)
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("data", data);
                return params;
            }
        };
        // Uses the same "get" tag as the categories and home requests.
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
        // Clearing first means a refresh shows an empty grid, not stale countries, until the reply
        // arrives.
        adapter.clear();
        checkPermissionAndLoad();
    }


    private void checkPermissionAndLoad() {
        // When the Splash permissions are missing, the spinner is stopped, the permissions are
        // requested and the event is tracked. Retry or refresh will check again.
        if (ApiHelper.hasPermissions(context, Splash.permissions)) {
            // The Handler posts to the looper of the calling thread, the main thread for these
            // callers, delaying fetchCountries by Durations.duration milliseconds.
            Handler handler = new Handler();
            handler.postDelayed(() -> fetchCountries(), Durations.duration);
        } else {
            setRefreshIndicator(false);
            ApiHelper.requestPermissions(activity, Splash.permissions);
            MyApp.getInstance().trackEvent(getString(R.string.countries), "request_permission", "");
        }
    }


    public CountriesFragment() {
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
     * Tracked on every view creation, so returning to this screen counts again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        MyApp.getInstance().trackScreenView(getString(R.string.countries));
        return inflater.inflate(R.layout.fragment_countries, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every helper depends on these cached views, which is why the first load is started only
        // at the end of this method.
        rootView = view;
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        gridRecyclerView = (GridRecyclerView) rootView.findViewById(R.id.recycler_view);
        gridRecyclerView.setHasFixedSize(true);
        // Created empty; bindItems fills it.
        adapter = new CountryAdapter(activity, new ArrayList<>());
        gridRecyclerView.setAdapter(adapter);

        checkPermissionAndLoad();

        // Swipes go to onRefresh, which clears first; the initial load does not need to, as the
        // adapter is new.
        refreshLayout.setOnRefreshListener(() -> onRefresh());
    }
}
