package com.mineren.app.section;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The loading row (list_item_loading); binds nothing.
 */
public class EmptyViewHolder extends RecyclerView.ViewHolder {
    /**
     * Nothing to look up; the layout shows itself.
     */
    public EmptyViewHolder(View itemView) {
        super(itemView);
    }
}
