/*
 * Shows user rows in a RecyclerView, inflating one item_user view per holder, and passes a tapped
 * row to the OnPick callback. Each bind fills the name with an "@" prefix, the meta text and the
 * status, whose colour depends on whether the user has a key.
 */
package org.velvevex.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.VH> {

    public interface OnPick { void pick(Row row); }

    /**
     * Immutable data for one list entry. meta may be null.
     */
    public static final class Row {
        public final String username;
        public final String status, meta;
        public final boolean hasKey;

        public Row(String username, String status, String meta, boolean hasKey) {
            this.username = username; this.status = status; this.meta = meta; this.hasKey = hasKey;
        }
    }

    private final List<Row> rows;
    private final OnPick onPick;

    public UserAdapter(List<Row> rows, OnPick onPick) {
        this.rows = rows; this.onPick = onPick;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        Row row = rows.get(position);
        // A null meta shows as empty text. The status colour is one of two opaque ARGB values,
        // chosen by hasKey.
        holder.name.setText("@" + row.username);
        holder.meta.setText(row.meta != null ? row.meta : "");
        holder.status.setText(row.status);
        holder.status.setTextColor(row.hasKey ? 0xFF8A97A8 : 0xFFFF7A8A);
        // The listener is reset on every bind because holders are recycled. The lambda captures
        // this position's row.
        holder.itemView.setOnClickListener(v -> handleRowClick(row, v));
    }

    private void handleRowClick(Row row, View v) { onPick.pick(row); }
    /**
     * Static wrapper that forwards to the private click handler.
     */
    static void handleRowClick(UserAdapter a, Row row, View v) { a.handleRowClick(row, v); }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Looks up the three text views once per inflated item, so binding does not search the view
     * tree again.
     */
    public static final class VH extends RecyclerView.ViewHolder {
        final TextView name, meta, status;

        public VH(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            meta = itemView.findViewById(R.id.meta);
            status = itemView.findViewById(R.id.status);
        }
    }
}
