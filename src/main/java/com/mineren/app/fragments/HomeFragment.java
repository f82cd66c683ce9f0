/*
 * Loads a vertical list of sections one page at a time and shows it, an empty notice, or an error
 * that can be tapped to retry. loadPage checks permissions, resets the screen and, after
 * Durations.duration, has fetchPage post the device data with a page number; the reply goes to
 * handlePageResponse or onPageError. The adapter's load-more callback drives loadNextPage. The
 * fields page and hasMore track the last page received and whether more remain, and reload resets
 * both. Only page 1 stores "user" and "app" in Prefs, runs the update check, loads the banner and
 * may show the error or empty layouts.
 */
package com.mineren.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.mineren.app.adapter.SectionAdapter;
import com.mineren.app.models.AppConfig;
import com.mineren.app.utils.AdManager;
import com.mineren.app.utils.ApiHelper;
import com.mineren.app.utils.AppDialogs;
import com.mineren.app.utils.Durations;
import com.mineren.app.utils.Logger;
import com.mineren.app.utils.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private SectionAdapter adapter;
    /**
     * Null unless the attaching context is an Activity; used for the update check, the banner, the
     * adapter and the permission request.
     */
    private Activity activity;
    private View rootView;
    /**
     * Cleared once a reply's page number reaches "page_size", and set back to true only by reload.
     */
    private boolean hasMore = true;
    /**
     * Starts at 1 before page 1 has arrived; loadNextPage asks for page + 1.
     */
    private int page = 1;

    private Context context;


    private void loadPageNow(int page) {
        fetchPage(page);
    }

    /**
     * A failure on a later page leaves the shown sections in place and only stops the spinner. A
     * failure on page 1 swaps the list for the error layout, with the message chosen by
     * connectivity.
     */
    private void onPageError(int page, VolleyError error) {
        if (!isAdded()) return;
        if (page == 1) {
            int msg = ApiHelper.isNetworkAvailable(context) ? R.string.an_error : R.string.no_conn;
            showError(true, getString(msg));
        }
        setRefreshIndicator(false);
        MyApp.getInstance().trackException(error);
    }

    private void handlePageResponse(int page, String response) {
        Logger.logMessage(response);
        // The response is logged before this check; when the fragment is detached nothing else
        // happens, since getString and the views need it attached.
        if (!isAdded()) return;
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (!jsonObject.getBoolean("error")) {
                JSONObject data = jsonObject.getJSONObject("data");
                // The Prefs writes, the update check and the banner happen once per load cycle, on
                // page 1. No interstitial is loaded here, unlike the categories and countries
                // screens.
                if (page == 1) {
                    Prefs.putString(context, "ud", data.getJSONObject("user").toString());
                    Prefs.putString(context, "ad", data.getJSONObject("app").toString());
                    AppDialogs.checkForUpdate(activity);
                    AdManager adManager = new AdManager(context);
                    adManager.loadBannerAd((RelativeLayout) activity.findViewById(R.id.meView));
                }
                // "page_size" is compared with the page number, so it acts as the last page
                // number. With page_size 3, the reply for page 3 clears hasMore and loadNextPage
                // stops asking.
                if (page >= data.getInt("page_size")) {
                    hasMore = false;
                }
                JSONArray jsonArray = data.getJSONArray("items");
                // An empty later page changes nothing on screen; only an empty page 1 shows the
                // no-item layout.
                if (jsonArray.length() <= 0) {
                    if (page == 1) setNoItemVisible(true);
                } else {
                    bindItems(jsonArray);
                }
                // Recorded even when the page was empty, so the next scroll asks for the page
                // after it.
                this.page = page;

            } else {
                if (page == 1) showError(true, getString(R.string.an_error));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (page == 1) showError(true, getString(R.string.an_error));
            MyApp.getInstance().trackException(e);
        }
        setRefreshIndicator(false);
    }

    /**
     * Appends rather than replaces, which is how the list grows page by page; only reload empties
     * it. Each item needs "title", "vt" and a nested "data" object. Any element that lacks one
     * throws before addAll, so nothing from that page is added.
     */
    private void bindItems(JSONArray jsonArray) throws JSONException {
        List<AppConfig> items = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            AppConfig item = new AppConfig();
            item.setLabel(object.getString("title"));
            item.setType(object.getInt("vt"));
            item.setData(object.getJSONObject("data"));
            items.add(item);
        }
        adapter.addAll(items);
    }

    private void setRefreshIndicator(boolean visible) {
        if (visible) {
            // Skips the call when the spinner already runs, for example after loadNextPage or a
            // swipe has started it.
            if (refreshLayout.isRefreshing()) return;
            refreshLayout.setRefreshing(true);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Hides the list when showing the error, and restores it otherwise. The text is set even when
     * hiding, and the retry listener is reattached on each call.
     */
    private void showError(boolean visible, String msg) {
        View lytError = rootView.findViewById(R.id.lyt_error);
        TextView tvError = (TextView) rootView.findViewById(R.id.error_msg);
        tvError.setText(msg);
        if (visible) {
            recyclerView.setVisibility(View.GONE);
            lytError.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            lytError.setVisibility(View.GONE);
        }
        lytError.setOnClickListener(v -> onRetryClicked(v));
    }

    private void onRetryClicked(View v) {
        // Retry asks for page 1 again without clearing the adapter or resetting page and hasMore.
        loadPage(1);
    }

    /**
     * page is final, so getParams and both listeners refer to the page this request was built for,
     * even if another page is requested meanwhile.
     */
    private void fetchPage(final int page) {

        final String data = ApiHelper.getDeviceData(context);

        // POSTs to ApiHelper.getApiUrl(2) with no query string, sending "data" and "page" as form
        // fields under the shared "get" tag.
        StringRequest request = new StringRequest(Request.Method.POST,
                ApiHelper.getApiUrl(2), response -> handlePageResponse(page, response), error -> onPageError(page, error)
        ) {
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

    private void setNoItemVisible(boolean visible) {
        View lyNoItem = rootView.findViewById(R.id.lyt_no_item);
        if (visible) {
            recyclerView.setVisibility(View.GONE);
            lyNoItem.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            lyNoItem.setVisibility(View.GONE);
        }
    }

    private void loadNextPage() {
        // The spinner doubles as an in-flight flag: while any page or a refresh is loading,
        // further load-more calls are ignored.
        if (!refreshLayout.isRefreshing() && hasMore) {
            setRefreshIndicator(true);
            // The page counter moves on only once the page has come, so a failed page is asked for
            // again on the next scroll.
            loadPage(page + 1);
        }
    }

    /**
     * Shared by the first load, retry, reload and load-more. Each call hides the error and no-item
     * layouts, so loading a later page also brings the list back into view.
     */
    private void loadPage(int page) {
        if (ApiHelper.hasPermissions(context, Splash.permissions)) {
            showError(false, "");
            setNoItemVisible(false);
            setRefreshIndicator(true);
            Handler handler = new Handler();
            handler.postDelayed(() -> loadPageNow(page), Durations.duration);
        } else {
            setRefreshIndicator(false);
            // When the Splash permissions are missing, nothing is fetched and the spinner stops;
            // the next retry, refresh or scroll checks again.
            ApiHelper.requestPermissions(activity, Splash.permissions);
            MyApp.getInstance().trackEvent(getString(R.string.home), "request_permission", "");
        }
    }

    private void reload() {
        adapter.clear();
        // The emptied adapter is attached again before page and hasMore are reset, so the list
        // starts over from page 1.
        recyclerView.setAdapter(adapter);
        hasMore = true;
        page = 1;
        loadPage(1);
    }


    public HomeFragment() {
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        MyApp.getInstance().trackScreenView(getString(R.string.home));
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        // Always reports support for predictive item animations, which the DefaultItemAnimator set
        // below uses when sections are added.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setHasFixedSize(true);

        // SectionAdapter is given the RecyclerView, and its load-more listener, set below, calls
        // loadNextPage.
        adapter = new SectionAdapter(activity, recyclerView);
        adapter.clear();
        
        recyclerView.setAdapter(adapter);

        adapter.setOnLoadMoreListener(() -> loadNextPage());

        // The first load relies on page being 1 and hasMore being true from the field
        // initialisers.
        loadPage(1);

        // Swipes go to reload, which, unlike retry, clears the list and resets the paging state.
        refreshLayout.setOnRefreshListener(() -> reload());
    }
}
