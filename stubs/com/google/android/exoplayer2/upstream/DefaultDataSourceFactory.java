/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), written from its callers: makes data
 * sources that open http(s) addresses over the network and other addresses (file, content,
 * android.resource) through the content resolver.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;

    /** The meter may be null; it is not used. */
    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter) {
        this.context = context.getApplicationContext();
    }

    @Override
    public DataSource createDataSource() {
        return uri -> {
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                return new URL(uri.toString()).openStream();
            }
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return in;
        };
    }
}
