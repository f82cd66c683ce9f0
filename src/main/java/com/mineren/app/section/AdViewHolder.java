/*
 * Creating the holder immediately starts an AdManager banner load into its section_ad view, tied
 * to the given activity. Nothing is bound later, so each holder loads its ad once.
 */
package com.mineren.app.section;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mineren.app.R;
import com.mineren.app.models.AppConfig;
import com.mineren.app.utils.AdManager;

/**
 * The banner place of the home feed (section type 4).
 */
public class AdViewHolder extends RecyclerView.ViewHolder {

    public AdViewHolder(Activity activity, View itemView, AppConfig config) {
        super(itemView);
        new AdManager(activity).loadBannerAd(itemView.findViewById(R.id.section_ad));
    }
}
