/*
 * Shows a web page in a BrowsableWebView with back, forward and refresh-or-stop buttons, a
 * progress bar, fullscreen video and download handling. newInstance stores the URL as the url
 * argument, and onCreate reads it. onViewCreated binds the views, and onActivityCreated then
 * configures the web view and either loads the URL or restores saved history, so the views must
 * exist by that step. Page events from the web view drive the loading flag, the refresh icon, the
 * progress bar and the nav buttons. PageClient sets the action bar subtitle to the page title and
 * sends links that are not http or https to other apps.
 */
package com.mineren.app.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.mineren.app.MyApp;
import com.mineren.app.R;
import com.mineren.app.activity.Details;
import com.mineren.app.listener.BackKeyListener;
import com.mineren.app.listener.FocusTouchListener;
import com.mineren.app.utils.DownloadDialog;
import com.mineren.app.utils.FileNameUtils;
import com.mineren.app.utils.Logger;
import com.mineren.app.utils.VideoChromeClient;
import com.mineren.app.utils.VideoHost;
import com.mineren.app.view.BrowsableWebView;

public class BrowsableFragment extends DeferredUiFragment implements
        View.OnClickListener, BrowsableWebView.PageEventListener {

    public static String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private FrameLayout progressLayout;
    private ProgressBar progressBar;
    private BrowsableWebView webView;

    /**
     * Stays the default when no url argument was given.
     */
    private String pageUrl = "about:blank";
    /**
     * True from onPageStarted until onPageFinished; it decides whether the refresh button stops or
     * reloads.
     */
    private boolean loading = false;
    /**
     * Set only when the attached context is an Activity; it hosts the download dialog.
     */
    private Activity hostActivity;
    private View rootView;
    private Context context;

    /**
     * The URL travels in the argument bundle under url, so it is still there when the fragment is
     * recreated.
     */
    public static BrowsableFragment newInstance(String url) {
        BrowsableFragment fragment = new BrowsableFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    private void setupWebView() {
        // JavaScript, DOM storage and databases are enabled, and pages may open windows, including
        // multiple windows.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        // Pinch zoom works through the built-in controls, while the on-screen zoom buttons stay
        // hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Page events reach this fragment through the PageEventListener callbacks below.
        webView.setListener(getActivity(), this);
        webView.setGeolocationEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Hardware layers are used from KitKat on, software layers on older devices.
        webView.setLayerType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);

        // These two layouts and the loading view are looked up in the host activity's layout, not
        // in this fragment's view.
        View nonVideoLayout = getActivity().findViewById(R.id.browsable_lyt_non_video);
        ViewGroup fullscreenLayout = (ViewGroup) getActivity().findViewById(R.id.browsable_lyt_video);
        View loadingView = getActivity().getLayoutInflater().inflate(R.layout.list_item_loading, null);
        // The web view is cast to VideoHost, so BrowsableWebView must implement it or this line
        // throws ClassCastException.
        VideoChromeClient videoChromeClient = new VideoChromeClient(nonVideoLayout, fullscreenLayout, loadingView, (VideoHost) webView);
        videoChromeClient.setFullscreenListener(new FullscreenToggle());
        webView.setWebChromeClient(videoChromeClient);

        webView.setWebViewClient(new PageClient());

        webView.setOnKeyListener(new BackKeyListener());
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setOnTouchListener(new FocusTouchListener());
        // With no history yet, both nav buttons start disabled.
        updateNavButtons();
    }

    private void updateProgress(boolean visible, int progress) {
        if (visible) {
            // Visibility is changed only when needed, and the bar value is set in every case.
            if (progressLayout.getVisibility() != View.VISIBLE)
                progressLayout.setVisibility(View.VISIBLE);
        } else {
            progressLayout.setVisibility(View.GONE);
        }
        progressBar.setProgress(progress);
    }

    /**
     * Each button is enabled at full opacity when history allows the move, and disabled at 0.4
     * alpha otherwise.
     */
    private void updateNavButtons() {
        if (webView.canGoBack()) {
            backButton.setEnabled(true);
            backButton.setAlpha(1f);
        } else {
            backButton.setEnabled(false);
            backButton.setAlpha(0.4f);
        }
        if (webView.canGoForward()) {
            forwardButton.setEnabled(true);
            forwardButton.setAlpha(1f);
        } else {
            forwardButton.setEnabled(false);
            forwardButton.setAlpha(0.4f);
        }
    }

    private void goBack() {
        if (webView.canGoBack())
            webView.goBack();
    }

    private void goForward() {
        if (webView.canGoForward())
            webView.goForward();
    }

    private void stopPage() {
        webView.stopLoading();
    }

    private void reloadPage() {
        webView.reload();
    }

    @Override
    public void onProgressChanged(int progress) {
        updateNavButtons();
        updateProgress(true, progress);
        // At 100 the bar is hidden and reset to 0, so the next page starts from an empty bar.
        if (progress == 100) {
            updateProgress(false, 0);
        }
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        Logger.logDebug("onPageError: " + errorCode + ": " + failingUrl + ": " + description);
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        Logger.logDebug("onPageStarted");
        loading = true;
        // While loading, the refresh button shows a close icon and acts as stop.
        refreshButton.setImageResource(R.drawable.ic_close);
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
        Logger.logDebug("onDownloadRequested: " + suggestedFilename + " :: " + FileNameUtils.getFileName(url) + ": " + mimeType + ": " + contentLength + ": " + contentDisposition + ": " + userAgent);
        String filenameFromUrl = FileNameUtils.getFileName(url);
        // Details.downloadName, when set, replaces the filename taken from the URL. The extension
        // still comes from suggestedFilename.
        String fName = TextUtils.isEmpty(Details.downloadName) ? filenameFromUrl : Details.downloadName;
        // A suggestedFilename without "." adds no extension.
        if (suggestedFilename.contains(".")) fName += suggestedFilename.substring(suggestedFilename.lastIndexOf("."));
        // For example, a downloadName of Movie and a suggested name of clip.v2.mp4 give Movie.mp4,
        // because only the text from the last dot is added.
        DownloadDialog.showDownloadOptions(hostActivity, url, fName, userAgent);
    }

    @Override
    public void onPageFinished(String url) {
        Logger.logDebug("onPageFinished");
        loading = false;
        refreshButton.setImageResource(R.drawable.ic_refresh_white);
    }

    @Override
    public void onExternalPageRequest(String url) {
        Logger.logDebug("onExternalPageRequest: " + url);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The saved state is restored before setupWebView; pageUrl is loaded only on a fresh start.
        if (savedInstanceState != null) webView.restoreState(savedInstanceState);
        setupWebView();
        if (savedInstanceState == null) webView.loadUrl(pageUrl);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof Activity) hostActivity = (Activity) context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back: {
                if (webView.canGoBack()) goBack();
                break;
            }
            case R.id.btn_forward: {
                if (webView.canGoForward()) goForward();
                break;
            }
            case R.id.btn_refresh: {
                // The same button stops a page that is loading and reloads one that has finished.
                if (loading) stopPage();
                else reloadPage();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("url")) {
            pageUrl = bundle.getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyApp.getInstance().trackScreenView(getString(R.string.browsable));
        return inflater.inflate(R.layout.fragment_browsable, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release happens in onDestroy, after onDestroyView has already cleared rootView.
        webView.release();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume are passed on to the web view to match the fragment's own lifecycle.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Back and forward history goes into the same bundle that onActivityCreated restores from.
        webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views are bound here, before setupWebView uses them in onActivityCreated.
        rootView = view;

        webView = (BrowsableWebView) rootView.findViewById(R.id.mywebview);
        progressLayout = (FrameLayout) rootView.findViewById(R.id.lyt_progress);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        forwardButton = (ImageButton) rootView.findViewById(R.id.btn_forward);
        forwardButton.setOnClickListener(this);

        refreshButton = (ImageButton) rootView.findViewById(R.id.btn_refresh);
        refreshButton.setOnClickListener(this);
    }

    /**
     * A finished load updates the subtitle and hides the progress bar through runWhenReady, unless
     * a main-frame error came first.
     */
    private class PageClient extends WebViewClient {
        /**
         * False after a main-frame error. onContentShown then skips the subtitle for that load and
         * sets the flag back to true for the next one.
         */
        private boolean contentPending = true;

        @Override
        public void onPageFinished(final WebView view, String url) {
            runWhenReady(() -> onContentShown(view));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            runWhenReady(this::onEmptyPage);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The newer overload passes the page's own errors to the older one, so both API levels
            // are handled in one place; a failing sub-resource such as an image is not a page error.
            if (request.isForMainFrame())
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }

        private void onContentShown(WebView view) {
            if (getActivity() != null && contentPending) {
                updateProgress(false, 0);
                Logger.logDebug("showContent");
                // The host must be an AppCompatActivity for this cast.
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                assert actionBar != null;
                actionBar.setSubtitle(view.getTitle());
            }
            contentPending = true;
        }

        private void onEmptyPage() {
            if (getActivity() != null) {
                contentPending = false;
                Logger.logDebug("empty");
                updateProgress(false, 0);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // http and https links stay in this web view. Any other scheme, such as mailto:, goes
            // to another app through an ACTION_VIEW intent.
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                return false;
            }
            try {
                Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK lets the other app open in its own task.
                externalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(externalIntent);
            } catch (ActivityNotFoundException nfe) {
                nfe.printStackTrace();
            }
            return true;
        }
    }

    private class FullscreenToggle implements VideoChromeClient.FullscreenListener {
        @Override
        public void onFullscreenChanged(boolean fullscreen) {
            // Entering fullscreen adds the fullscreen and keep-screen-on window flags and dims the
            // system bars. Leaving clears both flags and shows the bars again.
            if (fullscreen) {
                WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getActivity().getWindow().setAttributes(attrs);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
                WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getActivity().getWindow().setAttributes(attrs);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }
}
