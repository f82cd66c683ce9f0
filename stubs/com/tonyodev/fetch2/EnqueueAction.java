// Small working replacement of the Fetch 2 download library (com.tonyodev.fetch2): what enqueue does with a file already there.
package com.tonyodev.fetch2;

public enum EnqueueAction {
    /** A request whose file path is already in the list replaces that download (the default). */
    REPLACE_EXISTING,
    /** A request whose file exists on disk or is already in the list is refused. */
    DO_NOT_ENQUEUE_IF_EXISTING
}
