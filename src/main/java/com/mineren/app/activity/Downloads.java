/*
 * Shows the downloads managed by the app's shared Fetch instance in a list, newest first, and
 * sends each row action back to Fetch by download id. Loading waits for the permissions listed in
 * Splash; once they are held, a delayed post queries every download and then attaches
 * fetchListener. The listener turns each queue, progress and state event into an adapter update.
 * onPause drops any pending post and detaches the listener, and onResume posts the load again. The
 * recycler view and the no-item layout are always shown one at a time.
 */
package com.mineren.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.MobileAds;
import com.mineren.app.MyApp;
import com.mineren.app.R;
import com.mineren.app.adapter.DownloadAdapter;
import com.mineren.app.utils.AdManager;
import com.mineren.app.utils.ApiHelper;
import com.mineren.app.utils.AppDialogs;
import com.mineren.app.utils.Durations;
import com.mineren.app.utils.Logger;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Downloads extends AppCompatActivity implements DownloadAdapter.DownloadListener {
  private Toolbar toolbar;
  private ActionBar actionBar;
  private RecyclerView recyclerView;
  private DownloadAdapter adapter;
  /**
   * Assigned from MyApp in onCreate, before the adapter, the row callbacks or the listener can
   * reach it.
   */
  private Fetch fetchInstance;
  /**
   * Bound to the looper of the thread that builds the activity, so observeDownloads runs on that
   * thread; onPause clears every message it holds.
   */
  private final Handler handler = new Handler();
  
  /**
   * Called from onCreate, and from onResume once the permissions are held, so on a first open with
   * permission already granted the observer is registered twice; without permission it asks once
   * and loads nothing.
   */
  private void checkPermissionAndLoad() {
    if (ApiHelper.hasPermissions(this, Splash.permissions)) {
      // The delayed runnable is dropped if onPause runs before it fires.
      handler.postDelayed(this::observeDownloads, Durations.duration);
    } else {
      ApiHelper.requestPermissions(this, Splash.permissions);
      MyApp.getInstance().trackEvent(Downloads.class.getSimpleName(), "request_permission", "");
    }
  }
  
  private void onNavigationClick(View view) {
    onBackPressed();
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }
  
  private void showDownloads(List<Download> downloads) {
    // Sorts a copy, so the list that Fetch hands over keeps its own order.
    List<Download> downloadData = new ArrayList<>(downloads);
    // An empty result only swaps in the no-item layout and leaves the adapter as it is.
    if (downloadData.size() <= 0) {
      showEmptyState(true);
    } else {
      showEmptyState(false);
      // Newest first by getCreated(); items are upserted in that order, so rows already present are updated
      // rather than doubled.
      Collections.sort(downloadData, (first, second) -> compareDownloads(first, second));
      for (Download download : downloadData) {
        adapter.upsertItem(download);
      }
    }
  }
  
  private void showEmptyState(boolean show) {
    View lytNoItem = findViewById(R.id.lyt_no_item);
    if (show) {
      recyclerView.setVisibility(View.GONE);
      lytNoItem.setVisibility(View.VISIBLE);
    } else {
      recyclerView.setVisibility(View.VISIBLE);
      lytNoItem.setVisibility(View.GONE);
    }
  }
  
  @Override
  public void pause(Download download) {
    fetchInstance.pause(download.getId());
  }
  
  @Override
  public void resume(Download download) {
    fetchInstance.resume(download.getId());
  }
  
  @Override
  public void remove(Download download) {
    fetchInstance.remove(download.getId());
  }
  
  @Override
  public void delete(Download download) {
    fetchInstance.delete(download.getId());
  }
  
  @Override
  public void retry(Download download) {
    fetchInstance.retry(download.getId());
  }
  
  private void observeDownloads() {
    // Fills the list once from the query, then adds the listener so later changes arrive as
    // events.
    fetchInstance.getDownloads(this::showDownloads)
        .addListener(fetchListener);
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_downloads);
    fetchInstance = MyApp.getInstance().getFetch();
    MyApp.getInstance().trackScreenView(Downloads.class.getSimpleName());
    
    MobileAds.initialize(this, "=");
    
    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    actionBar = getSupportActionBar();
    assert actionBar != null;
    
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    
    //navigation click event
    toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
    
    AdManager adManager = new AdManager(this);
    adManager.loadBannerAd(findViewById(R.id.meView));
    adManager.loadInterstitialAd();
    
    recyclerView = findViewById(R.id.recycler_view);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    // Without an item animator, the frequent progress updates redraw rows in place and play no
    // change animation.
    recyclerView.setItemAnimator(null);
    
    // The activity is both the context and the DownloadListener that receives row actions.
    adapter = new DownloadAdapter(this, this);
    recyclerView.setAdapter(adapter);
    // Called last, because the loaded list and the listener both write into the adapter created
    // just above.
    checkPermissionAndLoad();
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
  public void onPause() {
    super.onPause();
    // A load still waiting would add the listener after this; onResume posts it again.
    handler.removeCallbacksAndMessages(null);
    // Keeps events from reaching the adapter while the screen is paused; onResume adds the
    // listener again through observeDownloads.
    fetchInstance.removeListener(fetchListener);
  }
  
  
  @Override
  public void onResume() {
    super.onResume();
    // Only onCreate asks, so a refused prompt that resumes the screen is not asked again.
    if (ApiHelper.hasPermissions(this, Splash.permissions)) {
      checkPermissionAndLoad();
    }
  }
  
  /**
   * Every callback except onProgress passes -1 as the ETA and 0 as the speed, since those events
   * carry no transfer figures.
   */
  private final FetchListener fetchListener = new AbstractFetchListener() {
    
    
    @Override
    public void onCompleted(Download download) {
      adapter.updateProgress(download, -1, 0);
    }
    
    @Override
    public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
      adapter.updateProgress(download, etaInMilliSeconds, downloadedBytesPerSecond);
    }
    
    @Override
    public void onQueued(Download download, boolean waitingOnNetwork) {
      // A queued download may be the first row, so the empty layout is hidden before the upsert.
      showEmptyState(false);
      adapter.upsertItem(download);
      adapter.updateProgress(download, -1, 0);
    }
    
    @Override
    public void onError(Download download, Error error, final Throwable throwable) {
      super.onError(download, error, throwable);
      Logger.logError("download error Error: %1$s", throwable);
      adapter.updateProgress(download, -1, 0);
    }
    
    @Override
    public void onPaused(Download download) {
      adapter.updateProgress(download, -1, 0);
    }
    
    @Override
    public void onResumed(Download download) {
      adapter.updateProgress(download, -1, 0);
    }
    
    @Override
    public void onCancelled(Download download) {
      adapter.updateProgress(download, -1, 0);
    }
    
    @Override
    public void onRemoved(Download download) {
      adapter.updateProgress(download, -1, 0);
      // The count is read after the adapter update; if no rows are left, the empty layout replaces
      // the list.
      if (adapter.getItemCount() <= 0) {
        showEmptyState(true);
      }
    }
    
    @Override
    public void onDeleted(Download download) {
      adapter.updateProgress(download, -1, 0);
      // Same empty-list check as onRemoved, for downloads deleted together with their file.
      if (adapter.getItemCount() <= 0) {
        showEmptyState(true);
      }
    }
    
    
  };
  
  
  // orders downloads by getCreated() in descending order
  private static int compareDownloads(Download first, Download second) {
    long firstMillis = first.getCreated();
    long secondMillis = second.getCreated();
    // Example: first created at 200, second at 100 gives -1, so first sorts ahead; equal times
    // give 0 and keep their order in the stable sort.
    return secondMillis < firstMillis ? -1 : secondMillis == firstMillis ? 0 : 1;
  }
  
}
