/*
 * An adapter holding HSEQTagEntity items for FlowTagLayout. onlyAddAll swaps the whole list and
 * notifies observers, which makes a registered FlowTagLayout rebuild all its tags.
 */
package no.melnebex.views.tag;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags of a FlowTagLayout, one text view each.
 */
public class TagAdapter<T extends HSEQTagEntity> extends BaseAdapter {

    private final Context context;
    private final List<T> data = new ArrayList<T>();

    public TagAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the tags with the list.
     */
    public void onlyAddAll(List<T> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Package-private so that FlowTagLayout can read each entity's starting checked state during
     * reload.
     */
    boolean isChecked(int position) {
        return data.get(position).isChecked();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across onlyAddAll.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Creates a fresh TextView on every call and ignores convertView; the padding is in
        // pixels.
        TextView textView = new TextView(context);
        textView.setPadding(24, 12, 24, 12);
        textView.setText(data.get(position).getTitle());
        return textView;
    }
}
