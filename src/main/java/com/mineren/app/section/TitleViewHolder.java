/*
 * Holds the title text and card views of one list row, looked up once by id when the row's view is
 * created, so binding can reuse them.
 */
package com.mineren.app.section;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mineren.app.R;

/**
 * A card with a title (list_item_categories).
 */
public class TitleViewHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public CardView card;

    public TitleViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        card = itemView.findViewById(R.id.card);
    }
}
