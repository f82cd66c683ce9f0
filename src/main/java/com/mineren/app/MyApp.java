/*
 * Holds the process-wide services. A static instance is set in onCreate. A Volley queue is made on
 * first use and tags and runs requests. A Fetch downloader is built on first use from the download
 * settings, and a factory makes the player's data sources. The tracking methods only format text
 * for the Logger, so they record nothing beyond what the Logger keeps.
 */
package com.mineren.app;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.mineren.app.utils.Logger;
import com.mineren.app.utils.Prefs;
import com.mineren.app.utils.TrustAllManager;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.NetworkType;

/**
 * The application: one Volley queue, the one Fetch instance, the player's data sources and the
 * analytics calls, which go to the Logger.
 */
public class MyApp extends Application {

    private static MyApp instance;
    private RequestQueue requestQueue;
    private Fetch fetch;

    /**
     * Null until onCreate has run. Android creates the Application before any activity or fragment
     * of the app, so their calls see it set.
     */
    public static synchronized MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        TrustAllManager.installTrustAll();
    }

    /**
     * The queue is made with the application context, so it outlives any one activity. The tag is
     * set before queuing, so requests can be cancelled together by tag through the queue.
     */
    public <T> void addToRequestQueue(Request<T> request, String tag) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        request.setTag(tag);
        requestQueue.add(request);
    }

    /**
     * Built once, from the download settings as they are at the first call.
     */
    public synchronized Fetch getFetch() {
        if (fetch == null) {
            // Wifi-only maps to NetworkType.WIFI_ONLY, otherwise ALL. Auto-continue and fastest
            // download switch on auto start and parallel byte ranges.
            FetchConfiguration configuration = new FetchConfiguration.Builder(this)
                    .setDownloadConcurrentLimit(Prefs.getDownloadMax(this))
                    .setGlobalNetworkType(Prefs.isWifiOnlyDownload(this) ? NetworkType.WIFI_ONLY : NetworkType.ALL)
                    .enableAutoStart(Prefs.isAutoContinue(this))
                    .enableParallelRanges(Prefs.isFastestDownload(this))
                    .build();
            fetch = Fetch.getInstance(configuration);
        }
        return fetch;
    }

    /**
     * A new factory on every call. The given meter is attached as the transfer listener, so it
     * measures what these sources read.
     */
    public DataSource.Factory getDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(this, bandwidthMeter);
    }

    public void trackScreenView(String screenName) {
        Logger.logMessage("screen: " + screenName);
    }

    /**
     * With an empty label the text reads like "event: Watchlist / request_permission / ".
     */
    public void trackEvent(String category, String action, String label) {
        Logger.logMessage("event: " + category + " / " + action + " / " + label);
    }

    public void trackException(Throwable e) {
        Logger.logError("exception", e);
    }
}
