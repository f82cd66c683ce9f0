// Small working replacement of the Fetch 2 download library (com.tonyodev.fetch2): a listener that ignores every event.
package com.tonyodev.fetch2;

public abstract class AbstractFetchListener implements FetchListener {
    @Override
    public void onQueued(Download download, boolean waitingOnNetwork) {
    }

    @Override
    public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
    }

    @Override
    public void onError(Download download, Error error, Throwable throwable) {
    }

    @Override
    public void a(Download download) {
    }

    @Override
    public void b(Download download) {
    }

    @Override
    public void c(Download download) {
    }

    @Override
    public void d(Download download) {
    }

    @Override
    public void e(Download download) {
    }

    @Override
    public void f(Download download) {
    }
}
