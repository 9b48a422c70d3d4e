/*
 * Shows a list of PermissionItem objects as RecyclerView rows, each with the permission's title,
 * an On or Off label taken from its enabled flag, and a click on the whole row running that item's
 * own action. The list is kept by reference, so after its items change the caller has to notify
 * the adapter before the rows redraw.
 */
package com.welvelia.mns.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvelia.mns.R;

import java.util.List;

public class PermissionAdapter extends RecyclerView.Adapter<PermissionAdapter.ViewHolder> {
    private final List<PermissionItem> items;

    public PermissionAdapter(List<PermissionItem> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes false for attachToRoot, because the RecyclerView adds the row to itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_permission, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PermissionItem item = items.get(position);
        holder.title.setText(item.title);
        holder.state.setText(item.enabled ? "On" : "Off");
        // Set on every bind, since a recycled row still carries the listener of the item it showed
        // before.
        holder.itemView.setOnClickListener(item.action);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title, state;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.permission_title);
            state = view.findViewById(R.id.permission_state);
        }
    }
}
