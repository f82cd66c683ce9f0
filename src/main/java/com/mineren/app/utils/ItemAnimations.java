/*
 * Plays R.anim.item on a RecyclerView row, loading a new Animation instance for each call.
 */
package com.mineren.app.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.mineren.app.R;

public class ItemAnimations {
    public static void playItemAnimation(Context context, RecyclerView.ViewHolder holder) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.item);
        holder.itemView.startAnimation(animation);
    }
}
