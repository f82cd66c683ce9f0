/*
 * Reports a WebView's page events to one listener while keeping the app's own clients working.
 * init installs two private reporting clients through super, and the overridden setters only store
 * the outside clients, so nothing set later displaces the reporting ones. Each reporting callback
 * first tells the listener, then passes the call on to the stored client. Downloads go through a
 * download listener that derives a file name before reporting.
 */
package com.mineren.app.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mineren.app.utils.VideoHost;

/**
 * WebView that tells its PageEventListener about page start, finish, errors, progress, downloads
 * and non-web links. The clients given to it still get the calls the app handles: the view installs
 * its own reporting clients, which pass those on to them.
 */
public class BrowsableWebView extends WebView implements VideoHost {

    public interface PageEventListener {
        void onProgressChanged(int progress);

        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }

    /**
     * Null until setListener; every report checks it, so events before then are dropped.
     */
    private PageEventListener listener;
    // The clients set from outside; the reporting clients pass every call on to them
    private WebViewClient viewClient = new WebViewClient();
    /**
     * Both start as plain default clients, so passing a call on never meets null.
     */
    private WebChromeClient chromeClient = new WebChromeClient();

    public BrowsableWebView(Context context) {
        super(context);
        init();
    }

    public BrowsableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // super is called because this class's own setters only record the outside client.
        super.setWebViewClient(new ReportingViewClient());
        super.setWebChromeClient(new ReportingChromeClient());
        // The server's Content-Disposition names the file, else the address does
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (listener != null) {
                // For example, with no Content-Disposition an address ending in /v/clip.mp4 gives
                // clip.mp4.
                listener.onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimeType),
                        mimeType, contentLength, contentDisposition, userAgent);
            }
        });
    }

    /**
     * The activity is taken for the callers' sake; the view needs only the listener.
     */
    public void setListener(Activity activity, PageEventListener listener) {
        this.listener = listener;
    }

    public void setGeolocationEnabled(boolean enabled) {
        getSettings().setGeolocationEnabled(enabled);
    }

    public void release() {
        // Loading stops and the view leaves its parent before destroy, since a WebView should be
        // detached from the hierarchy before it is destroyed.
        stopLoading();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // A null client is replaced by a default one, keeping the passed-on calls free of null
        // checks.
        viewClient = client != null ? client : new WebViewClient();
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        chromeClient = client != null ? client : new WebChromeClient();
    }

    private static boolean isWebAddress(String url) {
        // Only http and https count as web addresses; anything else, such as a mailto link, is
        // reported as an external request.
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    private class ReportingViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The listener is told, but the stored client's answer still decides whether WebView
            // loads the address.
            if (!isWebAddress(url) && listener != null) listener.onExternalPageRequest(url);
            return viewClient.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (!isWebAddress(url) && listener != null) listener.onExternalPageRequest(url);
            // Same report as the string form, for WebView versions that call this one.
            return viewClient.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (listener != null) listener.onPageStarted(url, favicon);
            viewClient.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (listener != null) listener.onPageFinished(url);
            viewClient.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older error callback carries no frame information, so every error through it is
            // reported.
            if (listener != null) listener.onPageError(errorCode, description, failingUrl);
            viewClient.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only the page's own failure is a page error, not one of its parts
            if (request.isForMainFrame() && listener != null) {
                // getDescription gives a CharSequence; String.valueOf turns it into text, and a
                // null into the text null.
                listener.onPageError(error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
            }
            viewClient.onReceivedError(view, request, error);
        }
    }

    private class ReportingChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (listener != null) listener.onProgressChanged(newProgress);
            chromeClient.onProgressChanged(view, newProgress);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Fullscreen video is not reported; only the stored client, such as a
            // VideoChromeClient, handles it.
            chromeClient.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            chromeClient.onHideCustomView();
        }

        @Override
        public View getVideoLoadingProgressView() {
            return chromeClient.getVideoLoadingProgressView();
        }
    }
}
