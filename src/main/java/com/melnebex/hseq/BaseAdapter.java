package com.melnebex.hseq;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a list of T; subclasses make the views.
 */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {

    private List<T> data = new ArrayList<T>();

    /**
     * Shows the given items; with refresh the list is redrawn at once.
     */
    public void setData(List<T> data, boolean refresh) {
        // A null list becomes an empty one, so getCount never fails. The given list is kept as is,
        // so later changes to it show after the next refresh.
        this.data = data == null ? new ArrayList<T>() : data;
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    public T getData(int position) {
        return data.get(position);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return getData(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes when items before it are added or
        // removed.
        return position;
    }
}
