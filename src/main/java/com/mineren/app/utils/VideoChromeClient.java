/*
 * Moves a page's fullscreen video between the page and a separate container. onShowCustomView
 * stores the video view and its callback and swaps which of the two views is visible;
 * onHideCustomView undoes that, tells WebView the view is hidden and gives focus back to the host;
 * both tell the optional listener. A non-null customView marks fullscreen, so one video at most is
 * held at a time.
 */
package com.mineren.app.utils;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Chrome client that shows a page's fullscreen video in videoContainer, hiding nonVideoView while
 * it plays, and puts things back when the video leaves fullscreen.
 */
public class VideoChromeClient extends WebChromeClient {

    public interface FullscreenListener {
        void onFullscreenChanged(boolean fullscreen);
    }

    private final View nonVideoView;
    private final ViewGroup videoContainer;
    private final View loadingView;
    private final VideoHost host;
    /**
     * Optional and may stay null; each use checks it first.
     */
    private FullscreenListener fullscreenListener;
    private View customView;
    private CustomViewCallback customViewCallback;

    public VideoChromeClient(View nonVideoView, ViewGroup videoContainer, View loadingView, VideoHost host) {
        this.nonVideoView = nonVideoView;
        this.videoContainer = videoContainer;
        this.loadingView = loadingView;
        this.host = host;
    }

    public void setFullscreenListener(FullscreenListener listener) {
        this.fullscreenListener = listener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A video already in fullscreen stays; the new one is refused as the docs ask
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        videoContainer.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoContainer.setVisibility(View.VISIBLE);
        nonVideoView.setVisibility(View.GONE);
        if (fullscreenListener != null) fullscreenListener.onFullscreenChanged(true);
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) return;
        videoContainer.removeView(customView);
        videoContainer.setVisibility(View.GONE);
        nonVideoView.setVisibility(View.VISIBLE);
        // WebView is told its custom view is gone, and the fields are then cleared so the next
        // onShowCustomView is accepted.
        customViewCallback.onCustomViewHidden();
        customView = null;
        customViewCallback = null;
        // Without this, focus can stay with the removed video view and the host's key listener
        // misses Back.
        host.requestFocus();
        if (fullscreenListener != null) fullscreenListener.onFullscreenChanged(false);
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }
}
