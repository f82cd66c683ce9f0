package com.mineren.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds UI tasks until the activity is created, then runs them on its UI thread. Tasks posted
 * afterwards run straight away.
 */
public class DeferredUiFragment extends Fragment {

    private final Object lock = new Object();
    /**
     * The flag and the queue are read and changed only under lock, so a task is either queued or
     * run, not both.
     */
    private Boolean activityCreated = false;
    private List<Runnable> pendingTasks = new LinkedList<>();

    private void runOnActivityUiThread(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }

    private void enqueue(Runnable runnable) {
        synchronized (lock) {
            pendingTasks.add(runnable);
        }
    }

    // Runs the task on the UI thread now, or queues it until the activity has been created
    protected void runWhenReady(Runnable runnable) {
        synchronized (lock) {
            if (activityCreated) {
                runOnActivityUiThread(runnable);
            } else {
                enqueue(runnable);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        synchronized (lock) {
            activityCreated = true;
            // Counts down from the size taken at the start and always removes the head, so tasks
            // run in the order they were queued.
            for (int i = pendingTasks.size(); i > 0; i--) {
                runOnActivityUiThread(pendingTasks.remove(0));
            }
        }
    }

    @Override
    public void onDetach() {
        // After detach, new tasks are queued again until the next onActivityCreated.
        super.onDetach();
        synchronized (lock) {
            activityCreated = false;
        }
    }
}
