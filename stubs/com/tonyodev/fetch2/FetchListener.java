// Small working replacement of the Fetch 2 download library (com.tonyodev.fetch2): the events of downloads.
package com.tonyodev.fetch2;

/**
 * Every event is delivered on the main thread with a snapshot of the download at that moment.
 */
public interface FetchListener {
    /**
     * Fetch 2 also has onAdded, onStarted and onWaitingNetwork.
     */
    void onQueued(Download download, boolean waitingOnNetwork);

    void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond);

    void onError(Download download, Error error, Throwable throwable);

    void onCompleted(Download download);

    void onPaused(Download download);

    void onResumed(Download download);

    void onCancelled(Download download);

    /** Removed from the list; the file stays. */
    void onRemoved(Download download);

    /** Deleted with its file. */
    void onDeleted(Download download);
}
