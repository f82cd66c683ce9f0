/*
 * Search screen that sends the text submitted in the toolbar's SearchView to the API and shows the
 * results as a paged grid. Every load passes through loadPage, which checks runtime permissions
 * and, after Durations.duration, lets fetchPage post a Volley request; onLoadResponse or
 * onLoadError then updates the list, the empty or error view and the refresh spinner. The fields
 * query, page and hasMore hold the paging state: a new query or a pull to refresh resets them,
 * reaching the end of the list asks for page + 1, and a failed later page moves page back. Only
 * failures on page 1 replace the list with the error view.
 */
package com.mineren.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.MobileAds;
import com.mineren.app.MyApp;
import com.mineren.app.R;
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

public class Search extends AppCompatActivity {
    private Toolbar toolbar;
    private ActionBar actionBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private GridRecyclerView recyclerView;
    private ItemAdapter adapter;

    /**
     * Sent with every request; empty until the first submit, so the load started in onCreate runs
     * with an empty query.
     */
    private String query = "";
    /**
     * Last page requested; raised by loadNextPage before its request and lowered again by
     * onLoadError if that page fails.
     */
    private int page = 1;
    /**
     * Cleared when the server reports the last page; reset whenever the list restarts from page 1.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        MyApp.getInstance().trackScreenView(Search.class.getSimpleName());
        MobileAds.initialize(this, "=");

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener((this::onNavigateUp));

        AppDialogs.checkForUpdate(this);

        AdManager adManager = new AdManager(this);
        adManager.loadBannerAd(findViewById(R.id.meView));
        adManager.loadInterstitialAd();

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        adapter = new ItemAdapter(this, recyclerView,2);
        adapter.clear();
        recyclerView.setAdapter(adapter);
        // Called by the adapter when more items are wanted.
        adapter.setOnLoadMoreListener(this::loadNextPage);


        loadPage(1);

        swipeRefreshLayout.setOnRefreshListener(this::refresh);
    }

    private void loadNextPage() {
        // The spinner doubles as the busy flag: no page is requested while one is loading or after
        // the last page. Turning it on here, before the delayed request, also blocks further calls
        // during the delay.
        if(swipeRefreshLayout.isRefreshing() || !hasMore) return;
        setRefreshing(true);
        // For example, from page 2 the request is for page 3, and onLoadError sets page back to 2
        // if it fails.
        page++;
        loadPage(page);

    }
    /**
     * Reload the entire list with cold start.
     */
    private void refresh() {
        // Empties the list and restarts from page 1 with the current query; the swipe gesture has
        // already started the spinner.
        adapter.clear();
        recyclerView.setAdapter(adapter);
        hasMore = true;
        page = 1;
        loadPage(page);
    }

    /**
     * Display refreshing indicator independent of API calls.
     */
    private void setRefreshing(boolean refreshing) {
        if (refreshing) {
            if(swipeRefreshLayout.isRefreshing()) return;
            swipeRefreshLayout.setRefreshing(true);
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void showEmptyState(boolean show) {
        View lytEmpty = findViewById(R.id.lyt_no_item);
        if (show) {
            recyclerView.setVisibility(View.GONE);
            lytEmpty.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            lytEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * The message is set even when hiding, so fetchPage clears it with an empty string. Tapping
     * the error view asks for page 1 again.
     */
    private void showError(boolean show, String message) {
        View lytError = findViewById(R.id.lyt_error);
        TextView errorText = findViewById(R.id.error_msg);
        errorText.setText(message);
        if (show) {
            recyclerView.setVisibility(View.GONE);
            lytError.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            lytError.setVisibility(View.GONE);
        }

        lytError.setOnClickListener((this::onRetryClick));

    }


    /**
     * Runs from the Handler posted by loadPage once the delay has passed.
     */
    private void delayedLoad(final int pageNumber) {

        fetchPage(pageNumber);
    }

    private void loadPage(final int pageNumber) {
        // Without every permission in Splash.permissions no request is sent; the prompt's answer
        // arrives in onRequestPermissionsResult, which loads page 1 when it was granted.
        if (!ApiHelper.hasPermissions(this, Splash.permissions)) {
            ApiHelper.requestPermissions(this, Splash.permissions);
            MyApp.getInstance().trackEvent(Search.class.getSimpleName(), "request_permission", "");
            return;
        }

        // pageNumber is captured now, so later changes to page do not affect this request.
        new Handler().postDelayed((() -> delayedLoad(pageNumber)), Durations.duration);
    }


    private void fetchPage(int pageNumber) {
        final String data = ApiHelper.getDeviceData(this);

        // Clears any earlier error or empty view and shows the spinner before the request goes
        // out.
        showError(false, "");
        showEmptyState(false);
        setRefreshing(true);

        // Form-encoded POST; both callbacks receive the page number, which decides how results and
        // failures are shown.
        StringRequest request = new StringRequest(Request.Method.POST,
                ApiHelper.getApiUrl(5),
                (response) -> onLoadResponse(pageNumber, response),
                (error) -> onLoadError(pageNumber, error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("data", data);
                // query is read when Volley builds the body, not when the request object is
                // created.
                params.put("query", query);
                params.put("page", String.valueOf(pageNumber));
                return params;
            }
        };

        // Queued through the application object under the tag "get".
        MyApp.getInstance().addToRequestQueue(request, "get");

    }

    /**
     * Toolbar navigation goes through onBackPressed, which finishes the activity and applies the
     * slide transition.
     */
    private void onNavigateUp(View view){
        onBackPressed();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    private void onRetryClick(View view){
        // Asks for page 1 again; page, hasMore and the current list are left as they are.
        loadPage(1);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.memu_s, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Expanded at once and stretched to full width so the field is ready for typing.
        searchView.onActionViewExpanded();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint("Search");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // A new query restarts the list the same way refresh does, and the submitted text
                // is tracked as an event.
                query = s;
                adapter.clear();
                recyclerView.setAdapter(adapter);
                hasMore = true;
                page = 1;
                loadPage(page);
                MyApp.getInstance().trackEvent(Search.class.getSimpleName(),"search", s);
                // Returning false lets the SearchView also carry out its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone sends no request; only submitting does.
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Every permission must be held, and a refusal of any closes the activity.
            case ApiHelper.PERMISSION_REQUEST_CODE:
                if (ApiHelper.hasPermissions(this, Splash.permissions)) {

                    loadPage(1);
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.tnx_for_permission, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.permission_required, Toast.LENGTH_LONG);
                    toast.show();
                    MyApp.getInstance().trackEvent(Search.class.getSimpleName(), "request_permission", "permission_denied");
                    finish();
                }
                break;
        }

    }

    /**
     * Expects a root object with a boolean "error" and, when that is false, a "data" object
     * holding page_size and items, plus user and app objects on page 1. A missing field throws
     * JSONException, caught below, and the spinner is stopped in every case.
     */
    private void onLoadResponse(int pageNumber, String response) {
        Logger.logMessage(response);
        try {
            JSONObject jsonRoot = new JSONObject(response);

            if(!jsonRoot.getBoolean("error")){
                JSONObject jsonData = jsonRoot.getJSONObject("data");
                if(pageNumber == 1){
                    // The user and app objects are stored only with the first page, and the update
                    // check and ads run again once they are saved.
                    Prefs.putString(this, "ud", jsonData.getJSONObject("user").toString());
                    Prefs.putString(this, "ad", jsonData.getJSONObject("app").toString());
                    AppDialogs.checkForUpdate(this);

                    AdManager adManager = new AdManager(this);
                    adManager.loadBannerAd(findViewById(R.id.meView));
                    adManager.loadInterstitialAd();
                }
                // page_size is compared with the page number, so it acts as the number of pages:
                // with page_size 3, loading page 3 clears hasMore and page 4 is never requested.
                if(pageNumber >= jsonData.getInt("page_size")) hasMore = false;
                JSONArray jsonItems = jsonData.getJSONArray("items");
                // An empty later page adds nothing and leaves the list as it is.
                if(jsonItems.length() <= 0){
                    if(pageNumber == 1) showEmptyState(true);
                } else {
                    addItems(jsonItems);
                }
            } else {

                // A server-reported error is shown only for page 1; a later page fails without a
                // message.
                if(pageNumber == 1) showError(true, getString(R.string.an_error));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed response is treated like a server-reported error.
            if(pageNumber == 1) showError(true, getString(R.string.an_error));
            MyApp.getInstance().trackException(e);
        }
        setRefreshing(false);
    }

    private void onLoadError(int pageNumber, VolleyError error) {
        // A network-free device gets the no-connection text; otherwise a generic error is shown.
        // A failed later page steps page back, so the next scroll asks for it again.
        if(pageNumber == 1) showError(true, getString(ApiHelper.isNetworkAvailable(this) ? R.string.an_error : R.string.no_conn));
        else page = pageNumber - 1;
        setRefreshing(false);
        MyApp.getInstance().trackException(error);
    }

    /**
     * Every item needs id, title, badge and a poster object with l and p. One missing field throws
     * before addAll, so none of that page's items are added.
     */
    private void addItems(JSONArray jsonItems) throws JSONException {
        List<MediaItem> mediaItems = new ArrayList<>();
        for(int i = 0; i < jsonItems.length(); ++i){
            JSONObject jsonObj = jsonItems.getJSONObject(i);
            MediaItem mediaItem = new MediaItem();
            mediaItem.setId(jsonObj.getInt("id"));
            mediaItem.setTitle(jsonObj.getString("title"));
            mediaItem.setBadge(jsonObj.getString("badge"));
            mediaItem.setPosterLarge(jsonObj.getJSONObject("poster").getString("l"));
            mediaItem.setPosterSmall(jsonObj.getJSONObject("poster").getString("p"));
            mediaItems.add(mediaItem);
        }
        adapter.addAll(mediaItems);
    }
}
