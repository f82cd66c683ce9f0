// Small working replacement of the Fetch 2 download library (com.tonyodev.fetch2): a request's priority.
package com.tonyodev.fetch2;

public enum Priority {
    /**
     * Fetch 2 also has LOW and NORMAL.
     */
    HIGH
}
