/*
 * Binds a list of HomepageItem to RecyclerView rows inflated from item_homepage, setting each
 * row's title and icon. Every bound row gets a click listener that forwards the tap, with the
 * row's current position, to the one listener set through setOnItemClickListener. The receiver of
 * that listener decides what each position means.
 */
package com.melsazo.smarttool.adapter.hompage;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsazo.smarttool.R;

import java.util.List;

/**
 * Shows the home screen's tiles and reports a tap with the tile's position.
 */
public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ViewHolder> {

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    private final List<HomepageItem> items;
    /**
     * May stay null, and taps are then ignored. It is read at tap time, so it can be set after
     * rows are bound.
     */
    private OnRecyclerViewItemClickListener listener;

    public ItemListAdapter(List<HomepageItem> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself. The parent still
        // supplies the row's layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homepage, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        HomepageItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.icon.setImageResource(item.getIcon());
        holder.itemView.setOnClickListener(view -> {
            if (listener != null) {
                // getAdapterPosition gives the row's position at tap time, not the one it was
                // bound with, which may be stale after items move. It returns
                // RecyclerView.NO_POSITION (-1) while the row is being removed or an update is
                // pending.
                listener.onItemClick(view, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.item_icon);
            title = itemView.findViewById(R.id.item_title);
        }
    }
}
