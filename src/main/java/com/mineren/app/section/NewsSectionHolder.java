/*
 * Shows one line of news text, taken from the section config's msg value once, when the holder is
 * built.
 */
package com.mineren.app.section;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mineren.app.MyApp;
import com.mineren.app.R;
import com.mineren.app.models.AppConfig;

import org.json.JSONException;

public class NewsSectionHolder extends RecyclerView.ViewHolder {
    private Activity activity;
    private TextView newsText;
    private AppConfig sectionData;

    public NewsSectionHolder(Activity activity, View itemView, AppConfig sectionData) {
        super(itemView);
        this.activity = activity;
        this.sectionData = sectionData;
        newsText = itemView.findViewById(R.id.section_news);
        newsText.setSelected(true);
        newsText.setSingleLine(true);
        bindNews();
    }

    private void bindNews() {
        try {
            // A config without msg is reported and the text view is hidden, so the row shows
            // nothing rather than an empty line.
            newsText.setText(sectionData.getData().getString("msg"));
        } catch (JSONException e) {
            e.printStackTrace();
            MyApp.getInstance().trackException(e);
            newsText.setVisibility(View.GONE);
        }
    }
}
