/*
 * Shows a paged grid of media items for a title and request query passed in the launching intent.
 * Each page is POSTed with device data and the page number to the API URL plus that query, and the
 * JSON reply is parsed into MediaItem rows. Page 1 also stores user and app data, checks for an
 * update and loads the ads. Scrolling asks for the next page and pull-to-refresh starts over at
 * page 1. The page and hasMorePages fields are shared by these paths, and the refresh spinner's
 * state serves as the in-flight guard.
 */
package com.mineren.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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

public class Movies extends AppCompatActivity {
  
  private Toolbar toolbar;
  private ActionBar actionBar;
  private SwipeRefreshLayout swipeRefresh;
  private GridRecyclerView recyclerView;
  private ItemAdapter adapter;
  private String title;
  /**
   * Taken from the "rq" extra and appended to the API URL on every request.
   */
  private String requestQuery;
  /**
   * page is the last page asked for, stepped back when a later page fails; hasMorePages turns
   * false once a response reports page is at or past page_size.
   */
  private int page = 1;
  private boolean hasMorePages = true;
  
  private void reloadMovies() {
    // The adapter is emptied and attached again so that the grid restarts from its first row.
    adapter.clear();
    recyclerView.setAdapter(adapter);
    // Reset here because a page_size reply may have stopped paging earlier.
    hasMorePages = true;
    page = 1;
    loadPageIfPermitted(1);
  }
  
  private void loadPageIfPermitted(int page) {
    if (ApiHelper.hasPermissions(this, Splash.permissions)) {
      // A new Handler is made on each call; the page argument, not the field, is what gets loaded.
      new Handler().postDelayed(() -> delayedLoad(page), Durations.duration);
    } else {
      ApiHelper.requestPermissions(this, Splash.permissions);
      MyApp.getInstance().trackEvent(Movies.class.getSimpleName(), "request_permission", "");
    }
  }
  
  /**
   * Errors only replace the list for page 1; on later pages the loaded rows stay, the spinner
   * stops and page steps back, so the next scroll asks for the failed page again.
   */
  private void onLoadError(int page, VolleyError error) {
    if (page == 1) {
      // The message depends on connectivity: no connection or a general error.
      int text = (ApiHelper.isNetworkAvailable(this) ? R.string.an_error : R.string.no_conn);
      showError(true, getString(text));
    } else {
      // Example: if page 3 fails, the field returns to 2, so the next load-more asks for 3 again.
      this.page = page - 1;
    }
    setRefreshing(false);
    MyApp.getInstance().trackException(error);
  }
  
  private void onPageLoaded(int page, String response) {
    Logger.logMessage(response);
    
    try {
      JSONObject json = new JSONObject(response);
      // When "error" is true, only page 1 shows the error layout; later pages just stop the
      // spinner at the end.
      if (!json.getBoolean("error")) {
        JSONObject data = json.getJSONObject("data");
        
        // the first page also carries user and app data
        if (page == 1) {
          // Stored under the keys "ud" and "ad" as raw JSON text, for code outside this class to
          // read.
          Prefs.putString(this, "ud", data.getJSONObject("user").toString());
          Prefs.putString(this, "ad", data.getJSONObject("app").toString());
          AppDialogs.checkForUpdate(this);
          
          AdManager adManager = new AdManager(this);
          adManager.loadBannerAd(findViewById(R.id.meView));
          adManager.loadInterstitialAd();
      
        }
        
        int pageSize = data.getInt("page_size");
        // Example: with page_size 3, the reply for page 3 turns paging off, while page 2 leaves it
        // on.
        if (page >= pageSize) {
          hasMorePages = false;
        }
        
        JSONArray jsonArray = data.getJSONArray("items");
        // An empty later page adds nothing and still leaves paging on; only page_size turns it
        // off.
        if (jsonArray.length() <= 0) {
          if (page == 1) {
            showEmptyState(true);
          }
        } else {
          addItems(jsonArray);
        }
      } else if (page == 1) {
        showError(true, getString(R.string.an_error));
      }
    } catch (JSONException e) {
      e.printStackTrace();
      // A parse failure in any item drops that whole page, because addItems adds nothing until
      // every item has been read.
      if (page == 1) {
        showError(true, getString(R.string.an_error));
      }
      MyApp.getInstance().trackException(e);
    }
    // Runs on every path of a received reply, so loadNextPage can fire again.
    setRefreshing(false);
  }
  
  private void onRetryClick(View v) {
    // Retry asks for page 1 again.
    loadPageIfPermitted(1);
  }
  
  private void addItems(JSONArray jsonArray) throws JSONException {
    // Items are collected first and added in one call, so the adapter gets either the whole page
    // or nothing.
    List<MediaItem> items = new ArrayList<>();
    
    // Each item needs id, title, badge and poster with "l" and "p"; if one is missing,
    // JSONException ends the loop.
    for (int i = 0; i < jsonArray.length(); i++) {
      JSONObject data = jsonArray.getJSONObject(i);
      MediaItem mediaItem = new MediaItem();
      mediaItem.setId(data.getInt("id"));
      mediaItem.setTitle(data.getString("title"));
      mediaItem.setBadge(data.getString("badge"));
      mediaItem.setPosterLarge(data.getJSONObject("poster").getString("l"));
      mediaItem.setPosterSmall(data.getJSONObject("poster").getString("p"));
      
      items.add(mediaItem);
    }
    adapter.addAll(items);
  }
  
  private void setRefreshing(boolean refreshing) {
    if (refreshing) {
      // Skips the call if the spinner is already showing.
      if (swipeRefresh.isRefreshing()) return;
      swipeRefresh.setRefreshing(true);
    } else {
      swipeRefresh.setRefreshing(false);
    }
  }
  
  private void showError(boolean show, String message) {
    View lytError = findViewById(R.id.lyt_error);
    TextView error_msg = findViewById(R.id.error_msg);
    error_msg.setText(message);
    
    if (show) {
      recyclerView.setVisibility(View.GONE);
      lytError.setVisibility(View.VISIBLE);
    } else {
      recyclerView.setVisibility(View.VISIBLE);
      lytError.setVisibility(View.GONE);
    }
    // Attached on every call; the whole error layout acts as the retry button.
    lytError.setOnClickListener(v -> onRetryClick(v));
  }
  
  /**
   * Loads the next page if one is left and no refresh is running.
   */
  private void loadNextPage() {
    // The spinner is set by fetchPage and cleared by both reply paths, so only one page is in
    // flight from scrolling.
    if (!swipeRefresh.isRefreshing() && hasMorePages) {
      setRefreshing(true);
      // page is raised before the request; onLoadError steps it back if that page fails.
      loadPageIfPermitted(++page);
    }
  }
  
  private void fetchPage(int page) {
    
    // Read once per request and sent as the "data" parameter.
    final String data = ApiHelper.getDeviceData(this);
    
    String url = ApiHelper.getApiUrl(2) + requestQuery;
    // Any error or empty layout left from an earlier reply is hidden before the new request.
    showError(false, "");
    showEmptyState(false);
    setRefreshing(true);
    
    // The page is captured in both callbacks and in getParams, so each reply is handled against
    // the page it was requested for, even if the field has moved on.
    StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> onPageLoaded(page, response), error -> onLoadError(page, error)) {
      @Override
      protected Map<String, String> getParams() {
        // POST parameters
        Map<String, String> params = new HashMap<>();
        params.put("data", data);
        params.put("page", String.valueOf(page));
        
        return params;
      }
    };
    
    // Requests are queued through MyApp with the tag "get".
    MyApp.getInstance().addToRequestQueue(strReq, "get");
  }
  
  /*  ***************** Toolbar *****************   */
  
  /**
   * on toolbar navigation click event
   */
  private void onNavigationClick(View v) {
    onBackPressed();
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }
  
  private void showEmptyState(boolean show) {
    View lyt_no_item = findViewById(R.id.lyt_no_item);
    if (show) {
      recyclerView.setVisibility(View.GONE);
      lyt_no_item.setVisibility(View.VISIBLE);
    } else {
      recyclerView.setVisibility(View.VISIBLE);
      lyt_no_item.setVisibility(View.GONE);
    }
  }
  
  private void delayedLoad(int page) {
    fetchPage(page);
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }
  
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_movies);
    
    //get data from intent
    Bundle extras = getIntent().getExtras();
    // Both extras are required; without either one the activity is finished.
    if (extras != null && extras.containsKey("title") && extras.containsKey("rq")) {
      title = extras.getString("title");
      requestQuery = extras.getString("rq");
    } else {
      finish();
    }
    
    MobileAds.initialize(this, "=");
    
    MyApp.getInstance().trackScreenView(Movies.class.getSimpleName());
    MyApp.getInstance().trackEvent(Movies.class.getSimpleName(), "movies", title);
    
    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    actionBar = getSupportActionBar();
    assert actionBar != null;
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    
    //navigation click event
    toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
    
    actionBar.setSubtitle(title);
    Logger.logDebug(title);
    Logger.logDebug(requestQuery);
    
    swipeRefresh = findViewById(R.id.swipe_refresh_layout);
    swipeRefresh.setColorSchemeResources(R.color.colorAccent);
    recyclerView = findViewById(R.id.recycler_view);
    recyclerView.setHasFixedSize(true);
    
    adapter = new ItemAdapter(this, recyclerView, 2);
    // Starts from an empty adapter before it is attached.
    adapter.clear();
    recyclerView.setAdapter(adapter);
    
    //listener
    adapter.setOnLoadMoreListener(() -> loadNextPage());
    
    // Sent before the refresh listener is set; the first page load does not depend on it.
    loadPageIfPermitted(1);
    //pull to refresh click event
    swipeRefresh.setOnRefreshListener(() -> reloadMovies());
  }
  
  /*  ***************** Menu *****************   */
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    
    // Handle action bar item clicks here.
    switch (item.getItemId()) {
      case R.id.exit:
        AppDialogs.showExitDialog(this);
        break;
      case R.id.search:
        Intent intent = new Intent(this, Search.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        break;
    }
    
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case ApiHelper.PERMISSION_REQUEST_CODE:
        // On grant page 1 loads again; on denial the screen closes.
        if (ApiHelper.hasPermissions(this, Splash.permissions)) {
          // Asks for page 1 again now that the permissions are held.
          loadPageIfPermitted(1);
          Toast.makeText(getApplicationContext(), R.string.tnx_for_permission, Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(getApplicationContext(), R.string.permission_required, Toast.LENGTH_LONG).show();
          MyApp.getInstance().trackEvent(Movies.class.getSimpleName(), "request_permission", "permission_denied");
          finish();
        }
        break;
    }
  }
}
