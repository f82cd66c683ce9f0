/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks): told why the task failed.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
