/*
 * Feeds a RecyclerView from a list of NavDrawerItem: onCreateViewHolder inflates
 * item_navigation_drawer for each row, the ViewHolder keeps that row's title TextView, and
 * onBindViewHolder copies the title of the item at the bound position into it. The list is held by
 * reference, so the row count follows the caller's list, and changes show only after the
 * RecyclerView is notified.
 */
package com.zentelix.deviceowner.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.models.NavDrawerItem;

import java.util.ArrayList;

/**
 * Rows of the navigation drawer: one title each.
 */
public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    private final ArrayList<NavDrawerItem> items;

    public NavigationDrawerAdapter(Context context, ArrayList<NavDrawerItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself. The parent is passed
        // only so that the row's layout params are resolved against it.
        return new ViewHolder(inflater.inflate(R.layout.item_navigation_drawer, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(items.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }
}
