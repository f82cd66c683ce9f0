// Small working replacement of the Fetch 2 download library (com.tonyodev.fetch2): the network a download may use.
package com.tonyodev.fetch2;

public enum NetworkType {
    /**
     * Fetch 2 also has GLOBAL_OFF and UNMETERED.
     */
    ALL, WIFI_ONLY
}
