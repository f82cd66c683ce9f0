package com.mineren.app.utils;

/**
 * The web view whose page plays the video; VideoChromeClient gives it focus back when the video
 * leaves fullscreen, so its key listener gets Back again. A View already has this method.
 */
public interface VideoHost {
    /**
     * VideoChromeClient ignores the result; a refused focus request changes nothing there.
     */
    boolean requestFocus();
}
