/*
 * RecyclerView adapter over a list of models, one inflated row each. Only PostModel items set the
 * title, subtitle and image; other models get only the click listener. setItems swaps the list and
 * refreshes all rows, the kind of change FeedNativeAdsAdapter passes on.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The posts of a page, one row each (image, title, subtitle); a tap goes to the listener.
 */
public class GenericListAdapter extends RecyclerView.Adapter<GenericListAdapter.ItemHolder> {

    /**
     * Rows call only the overload that takes the clicked view.
     */
    public interface GenericListListener {
        void onItemClick(Model item, int position);

        void onItemClick(Model item, View view, int position);
    }

    private final Context context;
    private final GenericListListener listener;
    /**
     * Starts empty, so the count is zero before setItems.
     */
    private List<? extends Model> items = new ArrayList<>();

    /**
     * @param pageType the page the posts are of; every page's rows look alike here
     */
    public GenericListAdapter(Context context, PageModel.Type pageType, GenericListListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setItems(List<? extends Model> items) {
        // The list is held, not copied, so later changes to it show only after another refresh.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached; the RecyclerView
        // adds it itself.
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.item_generic_list, parent, false));
    }

    /**
     * The tap reports the position bound here: a wrapping adapter binds its own rows by it.
     */
    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, final int position) {
        // The position is already mapped to this list; a wrapping adapter subtracts its own rows
        // first.
        final Model item = items.get(position);
        if (item instanceof PostModel) {
            PostModel post = (PostModel) item;
            holder.title.setText(post.getTitle());
            holder.subtitle.setText(post.getSubtitle());
            holder.image.setImageURI(post.getImageUrl());
        }
        // Each bind replaces the previous listener, so a recycled row reports its current item.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(item, v, position));
    }

    /**
     * Looks up the three views once per holder, so binding does no view searches.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView image;
        final TextView title;
        final TextView subtitle;

        ItemHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.genericItemImage);
            title = itemView.findViewById(R.id.genericItemTitle);
            subtitle = itemView.findViewById(R.id.genericItemSubtitle);
        }
    }
}
