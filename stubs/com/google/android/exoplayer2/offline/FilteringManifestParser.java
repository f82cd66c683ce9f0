/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), written from its callers: a manifest
 * parser that keeps only the given streams (null keys: all of them). Nothing is parsed here.
 */
package com.google.android.exoplayer2.offline;

import java.util.List;

public final class FilteringManifestParser<T> {

    public FilteringManifestParser(T parser, List<?> keys) {
    }
}
