/*
 * Shows conversation summaries as rows in a RecyclerView and passes the tapped row's Conv to a
 * callback supplied by the caller. submit replaces the whole backing list and redraws every row.
 * onCreateViewHolder inflates a row and caches its text views in VH. onBindViewHolder then fills
 * those views from the Conv at that position, including the avatar, the time and an unread badge.
 */
package xyz.briberel.weiwei.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.model.Conv;
import xyz.briberel.weiwei.util.Ui;

/** Session list adapter. */
public class ConvAdapter extends RecyclerView.Adapter<ConvAdapter.VH> {

    public interface OnClick { void onConv(Conv c); }

    /**
     * The adapter's own list: submit copies entries into it, so later changes to the caller's list
     * do not change the rows shown.
     */
    private final List<Conv> items = new ArrayList<>();
    private final OnClick onClick;

    public ConvAdapter(OnClick onClick) { this.onClick = onClick; }

    @SuppressLint("NotifyDataSetChanged")
    public void submit(List<Conv> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conv, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Conv c = items.get(position);
        Ui.avatar(h.avatar, c.name, c.id);
        h.name.setText(c.name);
        h.last.setText(c.lastText);
        h.time.setText(Ui.time(c.lastAt));
        // The badge shows only for a positive count, and counts above 99 are capped. For example,
        // 7 shows "7" and 150 shows "99+". Setting GONE in the other branch stops a recycled row
        // from keeping an earlier badge.
        if (c.unread > 0) {
            h.badge.setVisibility(View.VISIBLE);
            h.badge.setText(c.unread > 99 ? "99+" : String.valueOf(c.unread));
        } else {
            h.badge.setVisibility(View.GONE);
        }
        // The listener is set again on each bind so that a recycled row reports its current Conv,
        // not the one it held before.
        h.itemView.setOnClickListener(v -> onClick.onConv(c));
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        TextView avatar, name, last, time, badge;
        VH(@NonNull View v) {
            super(v);
            avatar = v.findViewById(R.id.avatar);
            name = v.findViewById(R.id.name);
            last = v.findViewById(R.id.last);
            time = v.findViewById(R.id.time);
            badge = v.findViewById(R.id.badge);
        }
    }
}
