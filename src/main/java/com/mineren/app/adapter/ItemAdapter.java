/*
 * Shows media items as poster cards and asks for more of them when the list is scrolled to its
 * end. The type given at construction picks both the row layout and the poster size that is
 * loaded, and it never changes afterwards. Tapping a card opens the Details screen with the poster
 * view, and a long press toasts the title. The owner appends pages with addAll and can clear the
 * list or turn off the bind animation.
 */
package com.mineren.app.adapter;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mineren.app.R;
import com.mineren.app.activity.Details;
import com.mineren.app.models.MediaItem;
import com.mineren.app.section.BannerViewHolder;
import com.mineren.app.section.SimpleHolder;
import com.mineren.app.utils.ItemAnimations;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<MediaItem> items;
    private boolean animate = true;
    private Activity activity;
    private int type;

    public interface OnLoadMoreListener{
        void onLoadMore();
    }

    private OnLoadMoreListener listener;

    public ItemAdapter(Activity a, int type) {
        this.items = new ArrayList<>();
        this.activity = a;
        this.type = type;
    }

    /**
     * Only this constructor hooks scrolling, so setOnLoadMoreListener has an effect only on
     * adapters built with a RecyclerView.
     */
    public ItemAdapter(Activity a, RecyclerView listView, int type) {
        this.items = new ArrayList<>();
        this.activity = a;
        this.type = type;

        attachLoadMore(listView);
    }

    private void attachLoadMore(RecyclerView listView){
        // The hook is installed only when the RecyclerView already has a LinearLayoutManager, or a
        // subclass of it, at construction; otherwise no load-more requests are made.
        if (listView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) listView
                    .getLayoutManager();

            listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView,
                                       int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Ask for more items once the last one is visible
                    if (layoutManager.findLastVisibleItemPosition() == getItemCount() - 1 && listener != null) {
                        listener.onLoadMore();
                    }
                }
            });
        }
    }

    private void openDetails(BannerViewHolder i, MediaItem media, View v) {
        // The activity must be an AppCompatActivity for this cast. The banner view is passed on
        // together with the media item.
        Details.start((AppCompatActivity) activity, i.banner, media);
    }

    private boolean showTitleToast(MediaItem media, View v){
        Toast.makeText(activity, media.getTitle(), Toast.LENGTH_SHORT).show();
        return true;
    }

    public void clear(){
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener){
        this.listener = listener;
    }

    public void addAll(List<MediaItem> itemsList) {
        int previousDataSize = getItemCount();
        int itemsInList = itemsList.size();
        items.addAll(itemsList);
        notifyItemRangeInserted(previousDataSize, itemsInList);
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MediaItem item = items.get(position);
        final BannerViewHolder i = (BannerViewHolder) holder;
        // TextUtils.isEmpty treats null like "", so a missing badge hides the label. Visibility is
        // set on both branches because recycled holders keep the state of their previous row.
        if(TextUtils.isEmpty(item.getBadge())){
            i.badge.setVisibility(View.GONE);
        }else {
            i.badge.setText(item.getBadge());
            i.badge.setVisibility(View.VISIBLE);
        }

        // Type 0 loads the large poster; every other type, including 2, loads the small one.
        if(type==0) {
            Picasso.with(activity)
                    .load(item.getPosterLarge())
                    .into(i.banner);
        }else{
            Picasso.with(activity)
                    .load(item.getPosterSmall())
                    .into(i.banner);
        }

        i.card.setOnLongClickListener(view -> showTitleToast(item, view));

        i.card.setOnClickListener(
                v1 -> openDetails(i,item,v1));

        if (animate) {
            ItemAnimations.playItemAnimation(activity, i);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 0 gives the featured card layout, 2 the list card, and any other type a SimpleHolder on
        // the section placeholder layout.
        if(type == 0) {
            return new BannerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_feat, parent, false));
        }else
        if(type == 2) {
            return new BannerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false));
        }
        return new SimpleHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_section_non, parent, false));
    }
}
