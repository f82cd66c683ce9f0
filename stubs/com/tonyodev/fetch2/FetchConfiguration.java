// Small working replacement of the Fetch 2 download library (com.tonyodev.fetch2): the settings a Fetch is built with.
package com.tonyodev.fetch2;

import android.content.Context;

public class FetchConfiguration {
    Context context;
    int concurrentLimit = 1;
    NetworkType networkType = NetworkType.ALL;
    boolean autoStart;
    boolean parallelRanges;

    public static class Builder {
        private final FetchConfiguration config = new FetchConfiguration();

        public Builder(Context context) {
            config.context = context.getApplicationContext();
        }

        /** How many downloads run at once; the others wait QUEUED. */
        public Builder setDownloadConcurrentLimit(int limit) {
            // Clamped to 1 here; Fetch 2 throws below 0.
            config.concurrentLimit = Math.max(1, limit);
            return this;
        }

        /** WIFI_ONLY holds every download until the active network is Wi-Fi. */
        public Builder setGlobalNetworkType(NetworkType type) {
            config.networkType = type;
            return this;
        }

        /** Whether downloads left running by a former process go on when the Fetch is built. */
        public Builder enableAutoStart(boolean enable) {
            config.autoStart = enable;
            return this;
        }

        /** Whether a server that takes byte ranges is read in a few ranges at once. */
        public Builder enableParallelRanges(boolean enable) {
            config.parallelRanges = enable;
            return this;
        }

        public FetchConfiguration build() {
            // Same object on every call, unlike Fetch 2.
            return config;
        }
    }
}
