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
import xyz.briberel.weiwei.model.Contact;
import xyz.briberel.weiwei.util.Ui;

/** Contact list adapter. */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.VH> {

    /** Callback for a tapped row; it receives the Contact that row is currently bound to. */
    public interface OnClick { void onContact(Contact c); }

    private final List<Contact> items = new ArrayList<>();
    private final OnClick onClick;

    public ContactAdapter(OnClick onClick) { this.onClick = onClick; }

    /** Replaces the whole list; a null list leaves it empty. */
    @SuppressLint("NotifyDataSetChanged")
    public void submit(List<Contact> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Contact c = items.get(position);
        Ui.avatar(h.avatar, c.name, c.userId);
        h.name.setText(c.name);
        h.sub.setText(c.sub);
        // The listener is set again on every bind so a recycled row reports its current Contact.
        h.itemView.setOnClickListener(v -> onClick.onContact(c));
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        TextView avatar, name, sub;
        VH(@NonNull View v) {
            super(v);
            avatar = v.findViewById(R.id.avatar);
            name = v.findViewById(R.id.name);
            sub = v.findViewById(R.id.sub);
        }
    }
}
