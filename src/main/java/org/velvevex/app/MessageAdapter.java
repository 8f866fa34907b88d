/*
 * Adapts a caller-owned list of display-ready messages to RecyclerView rows, each showing a text
 * bubble and a small status line under it. Binding picks the bubble background and aligns both
 * views to the end for the user's own messages and to the start for everyone else's. Long-pressing
 * one's own bubble hands that message to the OnMine callback. The adapter keeps the list reference
 * it was given, so changes the caller makes to that list appear once the adapter is notified.
 */
package org.velvevex.app;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** Binds a list of {@link Msg} into the message RecyclerView. */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.VH> {

    /** A message ready for display. */
    public static final class Msg {
        public final String id;
        /**
         * Decides bubble style, alignment and whether a long press is handled.
         */
        public final boolean mine;
        public final String text;
        public final boolean expiring, edited;

        public Msg(String id, boolean mine, String text, boolean expiring, boolean edited) {
            this.id = id; this.mine = mine; this.text = text;
            this.expiring = expiring; this.edited = edited;
        }
    }

    /** Fired when the user long-presses one of their own messages. */
    public interface OnMine { void open(Msg msg); }

    /**
     * The same list object the caller passed in; positions index straight into it, and
     * getItemCount reads its size.
     */
    private final List<Msg> items;
    private final OnMine onMine;

    public MessageAdapter(List<Msg> items, OnMine onMine) {
        this.items = items;
        this.onMine = onMine;
    }

    @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(VH h, int pos) {
        Msg m = items.get(pos);
        h.body.setText(m.text);
        // Both branches set a background, so a recycled row never keeps the other sender's bubble.
        h.body.setBackgroundResource(m.mine ? R.drawable.bg_bubble_mine : R.drawable.bg_bubble_theirs);
        StringBuilder meta = new StringBuilder();
        if (m.edited) meta.append("edited");
        // The separator is added only when both flags are set, so an edited expiring message reads
        // "edited  ·  disappears", and with neither flag the line is empty text.
        if (m.expiring) { if (meta.length() > 0) meta.append("  ·  "); meta.append("disappears"); }
        h.meta.setText(meta.toString());

        // Set on each bind so the listener captures the message now at this position, not the one
        // a recycled holder showed before.
        h.body.setOnLongClickListener(v -> {
            // Returning false for other people's messages leaves the long press unconsumed.
            if (!m.mine) return false;
            onMine.open(m);
            return true;
        });

        // align mine to the end, theirs to the start
        int gravity = m.mine ? Gravity.END : Gravity.START;
        // New layout params are set on every bind because a recycled holder would otherwise keep
        // the gravity of the message it showed last.
        android.widget.LinearLayout.LayoutParams lp =
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = gravity;
        h.body.setLayoutParams(lp);
        android.widget.LinearLayout.LayoutParams metaLp =
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        metaLp.gravity = gravity;
        h.meta.setLayoutParams(metaLp);
    }

    @Override public int getItemCount() { return items.size(); }

    public static final class VH extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder so binding does not repeat findViewById.
         */
        final TextView body, meta;
        public VH(View v) {
            super(v);
            body = v.findViewById(R.id.body);
            meta = v.findViewById(R.id.meta);
        }
    }
}
