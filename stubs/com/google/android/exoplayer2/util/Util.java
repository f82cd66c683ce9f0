/*
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), written from its callers: the
 * content type inferred from an address.
 */
package com.google.android.exoplayer2.util;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.util.Locale;

public final class Util {

    private Util() {
    }

    /**
     * The stream type of the address: by the override extension when one is given, else by the
     * address's path (.mpd DASH, .m3u8 HLS, .ism, .isml or .ism/Manifest SmoothStreaming).
     */
    public static int inferContentType(Uri uri, String overrideExtension) {
        String name;
        if (overrideExtension != null && !overrideExtension.isEmpty()) {
            name = "." + overrideExtension;
        } else {
            name = uri.getPath();
            if (name == null) {
                return C.TYPE_OTHER;
            }
        }
        name = name.toLowerCase(Locale.ROOT);
        if (name.endsWith(".mpd")) {
            return C.TYPE_DASH;
        } else if (name.endsWith(".m3u8")) {
            return C.TYPE_HLS;
        } else if (name.matches(".*\\.isml?(/manifest)?")) {
            return C.TYPE_SS;
        }
        return C.TYPE_OTHER;
    }
}
