// Small working replacement of the Fetch 2 download library (com.tonyodev.fetch2): a request's priority.
package com.tonyodev.fetch2;

/**
 * Kept with the request; the queue itself runs first come, first served.
 */
public enum Priority {
    LOW, NORMAL, HIGH
}
