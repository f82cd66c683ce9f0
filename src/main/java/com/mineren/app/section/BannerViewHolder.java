/*
 * Keeps the banner image, badge text and card of a poster row, found once at creation, so an
 * adapter's bind only sets their content instead of searching the view tree again.
 */
package com.mineren.app.section;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mineren.app.R;

/**
 * A poster card with a badge (list_item, list_item_feat).
 */
public class BannerViewHolder extends RecyclerView.ViewHolder {
    public ImageView banner;
    public TextView badge;
    public CardView card;

    public BannerViewHolder(View itemView) {
        super(itemView);
        banner = itemView.findViewById(R.id.banner);
        badge = itemView.findViewById(R.id.badge);
        card = itemView.findViewById(R.id.card);
    }
}
