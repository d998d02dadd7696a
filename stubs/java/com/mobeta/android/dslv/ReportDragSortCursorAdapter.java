// Stand-in for the DragSortListView library's report cursor adapter (com.mobeta.android.dslv),
// written from its callers in the IA tabs: binds the given cursor columns to the given row views,
// and remove(int) takes a row out of the list without touching the cursor.
package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReportDragSortCursorAdapter extends SimpleCursorAdapter {

    /** List position -> cursor position of the rows still shown. */
    private final List<Integer> mListMapping = new ArrayList<Integer>();

    public ReportDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        resetMappings();
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = super.swapCursor(newCursor);
        resetMappings();
        return old;
    }

    private void resetMappings() {
        mListMapping.clear();
        int count = super.getCount();
        for (int i = 0; i < count; i++) {
            mListMapping.add(i);
        }
    }

    /** Takes the row at the given list position out of the list. */
    public void remove(int which) {
        mListMapping.remove(which);
    }

    @Override
    public int getCount() {
        return mListMapping.size();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(mListMapping.get(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(mListMapping.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(mListMapping.get(position), convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(mListMapping.get(position), convertView, parent);
    }
}
