// Small working replacement of the Fetch 2 download library (com.tonyodev.fetch2): the state of a download.
package com.tonyodev.fetch2;

public enum Status {
    NONE, QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED, ADDED
}
