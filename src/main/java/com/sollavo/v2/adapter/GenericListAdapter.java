package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A page's list of posts, one title a row; a tap tells the listener.
 */
public class GenericListAdapter extends RecyclerView.Adapter<GenericListAdapter.ItemHolder> {

    public interface GenericListListener {
        void onItemClick(Model model, int position);

        void onItemClick(Model model, View view, int position);
    }

    private final Context context;
    private final GenericListListener listener;
    private final List<Model> items = new ArrayList<>();

    public GenericListAdapter(Context context, PageModel.Type type, GenericListListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setItems(List<? extends Model> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        Model model = items.get(position);
        holder.title.setText(model instanceof PostModel ? ((PostModel) model).getTitle() : model.getIdentifier());
        holder.itemView.setOnClickListener(v -> listener.onItemClick(model, v, holder.getAbsoluteAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ItemHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
        }
    }
}
