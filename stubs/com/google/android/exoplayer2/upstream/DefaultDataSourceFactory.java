/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), written from its callers: the
 * factory of the app's data sources; it makes none.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    /** The meter may be null; it is not used. */
    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter) {
    }
}
