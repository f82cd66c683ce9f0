/*
 * Shows category cards in a RecyclerView, each tinted with its item's color and labelled with its
 * title. A tap opens the Movies screen filtered by the category id, and a long press shows the
 * title in a toast. addAll appends rows and clear swaps in an empty list, and each sends the
 * matching change notice so the view updates. setAnimate decides whether bound cards play the
 * entry animation.
 */
package com.mineren.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mineren.app.R;
import com.mineren.app.activity.Movies;
import com.mineren.app.models.SectionItem;
import com.mineren.app.section.TitleViewHolder;
import com.mineren.app.utils.ItemAnimations;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<SectionItem> categories;
    private boolean animate = true;
    private Activity activity;

    public CategoryAdapter(Activity a, ArrayList<SectionItem> categories) {
        this.categories = categories;
        this.activity = a;
    }

    /**
     * The query is built from the id, so id 7 sends rq "?cat=7". The slide transition is set right
     * after startActivity, which is when overridePendingTransition takes effect.
     */
    private void openCategory(SectionItem category, View v) {
        activity.startActivity(new Intent(activity, Movies.class)
                .putExtra("title",category.getTitle())
                .putExtra("rq","?cat="+category.getId()));
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Returning true marks the long press as consumed, so the card's click listener does not also
     * fire.
     */
    private boolean showTitleToast(SectionItem category, View v){
        Toast.makeText(activity, category.getTitle(), Toast.LENGTH_SHORT).show();
        return true;
    }

    public void clear(){
        categories = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * The insert range starts at the old size: with 10 rows and 4 new ones it reports positions 10
     * to 13.
     */
    public void addAll(List<SectionItem> catList) {
        int previousDataSize = getItemCount();
        int nosCatInList = catList.size();
        categories.addAll(catList);
        notifyItemRangeInserted(previousDataSize, nosCatInList);
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    @Override
    public int getItemCount() {
        return categories != null ? categories.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final SectionItem category = categories.get(position);
        final TitleViewHolder v = (TitleViewHolder) holder;

        v.title.setText(category.getTitle());
        // getColor must return a string Color.parseColor accepts, such as "#RRGGBB", or binding
        // throws.
        v.card.setCardBackgroundColor(Color.parseColor(category.getColor()));

        // Listeners are set on every bind because holders are recycled, and each lambda captures
        // the item now bound to the card.
        v.card.setOnLongClickListener(view -> showTitleToast(category,view));

        v.card.setOnClickListener(
                v1 -> openCategory(category,v1));

        if (animate) {
            ItemAnimations.playItemAnimation(activity, v);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_categories, parent, false));
    }
}
