package com.mineren.app.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView laid out as a grid of three columns.
 */
public class GridRecyclerView extends RecyclerView {

    public GridRecyclerView(Context context) {
        // Both shorter constructors chain to the three-argument one, so the grid manager is set
        // however the view is made.
        this(context, null);
    }

    public GridRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A GridLayoutManager is a LinearLayoutManager, so the adapters' load-more works on it
        setLayoutManager(new GridLayoutManager(context, 3));
    }
}
