/*
 * Keeps the title, logo image and card of a country card, found once when the holder is made, so
 * binding only fills in their content.
 */
package com.mineren.app.section;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mineren.app.R;

/**
 * A card with a logo and a title (list_item_countries).
 */
public class LogoViewHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public ImageView logo;
    public CardView card;

    public LogoViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        logo = itemView.findViewById(R.id.logo);
        card = itemView.findViewById(R.id.card);
    }
}
