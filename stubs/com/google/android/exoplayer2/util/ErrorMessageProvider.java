/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), written from its callers: turns an
 * error into a message to show.
 */
package com.google.android.exoplayer2.util;

import android.util.Pair;

public interface ErrorMessageProvider<T> {

    Pair<Integer, String> getErrorMessage(T throwable);
}
