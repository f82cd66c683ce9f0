/*
 * Holds a row view with no bound data or behaviour of its own.
 */
package com.mineren.app.section;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SimpleHolder extends RecyclerView.ViewHolder {
    public SimpleHolder(View itemView) {
        super(itemView);
    }
}
