/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks): told the task's result.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
