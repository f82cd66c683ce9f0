/*
 * Builds a screen from a list of AppConfig sections and renders each one with a holder chosen by
 * the section's type. Every position reports itself as its own view type, so onCreateViewHolder
 * can look up the section by viewType and pass it to the holder's constructor. Binding then only
 * plays the entry animation. addAll appends sections, and a scroll listener asks the owner for
 * more once the last section comes into view.
 */
package com.mineren.app.adapter;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mineren.app.R;
import com.mineren.app.models.AppConfig;
import com.mineren.app.section.AdViewHolder;
import com.mineren.app.section.EmptyViewHolder;
import com.mineren.app.section.MovieSectionHolder;
import com.mineren.app.section.NewsSectionHolder;
import com.mineren.app.section.ShimmerListViewHolder;
import com.mineren.app.section.ShimmerSectionViewHolder;
import com.mineren.app.section.SimpleHolder;
import com.mineren.app.utils.ItemAnimations;

import java.util.ArrayList;
import java.util.List;

public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May hold null entries; each one is rendered as a loading row.
     */
    private ArrayList<AppConfig> sections;

    public interface OnLoadMoreListener{
        void onLoadMore();
    }

    private OnLoadMoreListener listener;
    private boolean loading = false;
    private Activity activity;

    public SectionAdapter(Activity a, RecyclerView listView) {
        sections = new ArrayList<>();
        this.activity = a;

        attachLoadMore(listView);
    }

    private void attachLoadMore(RecyclerView listView){
        // The hook is installed only if a LinearLayoutManager, or a subclass of it, is already set
        // when the adapter is constructed.
        if (listView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) listView
                    .getLayoutManager();

            listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView,
                                       int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Ask for more sections once the last one is visible
                    if (layoutManager.findLastVisibleItemPosition() == getItemCount() - 1 && listener != null) {
                        listener.onLoadMore();
                    }
                }
            });
        }
    }

    public void clear(){
        sections = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener){
        this.listener = listener;
    }

    /**
     * New sections are reported as inserted at the old end, e.g. 3 sections plus 2 gives positions
     * 3 and 4. Their holders are then built from this list.
     */
    public void addAll(List<AppConfig> sub) {
        int previousDataSize = getItemCount();
        int nosInList = sub.size();
        sections.addAll(sub);
        notifyItemRangeInserted(previousDataSize, nosInList);
    }

    @Override
    public int getItemCount() {
        return sections != null ? sections.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the view type means a holder is never reused at another position,
        // so each holder keeps the section it was built with.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // No data is bound here, because the holder received its section in onCreateViewHolder.
        ItemAnimations.playItemAnimation(activity, holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Types 0 to 4 each pick a holder and a layout. A null section gives a loading row, and an
        // unknown type falls through to the SimpleHolder placeholder below.
        if(sections.get(viewType) != null) {
            switch (sections.get(viewType).getType()) {
                case 0:
                    return new ShimmerListViewHolder(activity,
                            inflater.inflate(R.layout.list_item_section_feat, parent, false), sections.get(viewType));
                case 1:
                    return new ShimmerSectionViewHolder(activity,
                            inflater.inflate(R.layout.list_item_section_categories, parent, false), sections.get(viewType));
                case 2:
                    return new MovieSectionHolder(activity,
                            inflater.inflate(R.layout.list_item_section_item, parent, false), sections.get(viewType));
                case 3:
                    return new NewsSectionHolder(activity,
                            inflater.inflate(R.layout.list_item_section_news, parent, false), sections.get(viewType));
                case 4:
                    return new AdViewHolder(activity,
                            inflater.inflate(R.layout.list_item_section_me, parent, false), sections.get(viewType));
                default:
                    break;
            }
        }else{
            return new EmptyViewHolder(inflater.inflate(R.layout.list_item_loading, parent, false));
        }
        return new SimpleHolder(inflater.inflate(R.layout.list_item_section_non, parent, false));
    }
}
