// Small working replacement of the Fetch 2 download library (com.tonyodev.fetch2): a one-method callback.
package com.tonyodev.fetch2;

/**
 * Called on the main thread with a result of the Fetch.
 */
public interface Func<T> {
    void call(T t);
}
