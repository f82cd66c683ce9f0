/*
 * Shows country cards with a title and a logo image, and opens the Movies screen filtered by the
 * tapped country; a long press shows the title in a toast. Rows start as the list given to the
 * constructor. addAll appends to it and clear swaps in an empty list, and each sends the matching
 * change notice. The animate flag is private, starts true and has no setter, so cards always
 * animate on bind.
 */
package com.mineren.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mineren.app.R;
import com.mineren.app.activity.Movies;
import com.mineren.app.models.ItemInfo;
import com.mineren.app.section.LogoViewHolder;
import com.mineren.app.utils.ApiHelper;
import com.mineren.app.utils.ItemAnimations;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<ItemInfo> countries;
    private boolean animate = true;
    private Activity activity;

    public CountryAdapter(Activity a, ArrayList<ItemInfo> countries) {
        this.countries = countries;
        this.activity = a;
    }

    private void openCountry(ItemInfo country, View v) {
        // The query is built from the id, so id 3 sends rq "?cou=3", followed by the same slide
        // transition as the other lists.
        activity.startActivity(new Intent(activity, Movies.class)
                .putExtra("title",country.getTitle())
                .putExtra("rq","?cou="+country.getId()));
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Returning true consumes the long press, so the click listener does not also open the
     * country.
     */
    private boolean showTitleToast(ItemInfo country, View v){
        Toast.makeText(activity, country.getTitle(), Toast.LENGTH_SHORT).show();
        return true;
    }

    public void clear(){
        countries = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void addAll(List<ItemInfo> countryList) {
        // Taking the size before appending makes the insert range begin at the old end, e.g. 5
        // rows plus 2 gives positions 5 and 6.
        int previousDataSize = getItemCount();
        int nosCountriesInList = countryList.size();
        countries.addAll(countryList);
        notifyItemRangeInserted(previousDataSize, nosCountriesInList);
    }

    @Override
    public int getItemCount() {
        return countries != null ? countries.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemInfo country = countries.get(position);
        final LogoViewHolder v = (LogoViewHolder) holder;

        v.title.setText(country.getTitle());

        // The logo URL is ApiHelper.getApiUrl(0) followed by the item's subtitle, so subtitle
        // carries the image path rather than display text.
        Picasso.with(activity)
                .load(ApiHelper.getApiUrl(0) + country.getSubtitle())
                .into(v.logo);

        v.card.setOnLongClickListener(view -> showTitleToast(country, view));

        v.card.setOnClickListener(
                v1 -> openCountry(country,v1));

        if (animate) {
            ItemAnimations.playItemAnimation(activity, v);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LogoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_countries, parent, false));
    }
}
