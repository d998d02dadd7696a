/*
 * A container that builds one child view per adapter item and flows the children left to right,
 * wrapping to a new row when the next child would pass the available width. A per-position checked
 * list, refilled from the adapter on every reload, tracks selection. Each tap updates that list
 * according to the checked mode, recolours every child and reports the checked positions to the
 * listener. onMeasure and onLayout run the same wrapping walk, so they must stay in step or
 * children land outside the measured height.
 */
package no.melnebex.views.tag;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags laid out in rows that wrap; a tap checks or unchecks a tag.
 * Checked mode: 0 none, 1 one tag at a time, 2 several tags.
 */
public class FlowTagLayout extends ViewGroup {

    private static final int SPACING = 8;

    private TagAdapter<?> adapter;
    private int tagCheckedMode = 0;
    private OnTagSelectListener onTagSelectListener;
    /**
     * Indexed like the children: entry i belongs to getChildAt(i), which is why reload clears both
     * together.
     */
    private final List<Boolean> checked = new ArrayList<Boolean>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            reload();
        }
    };

    public FlowTagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTagCheckedMode(int tagCheckedMode) {
        this.tagCheckedMode = tagCheckedMode;
    }

    public void setOnTagSelectListener(OnTagSelectListener onTagSelectListener) {
        this.onTagSelectListener = onTagSelectListener;
    }

    public void setAdapter(TagAdapter<?> adapter) {
        // The old adapter is unhooked first so that its later changes no longer rebuild this
        // layout.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        reload();
    }

    private void reload() {
        removeAllViews();
        checked.clear();
        // Every data change throws away all children and rebuilds them. Checks made by taps are
        // lost, and each tag returns to its value in the adapter.
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View child = adapter.getView(i, null, this);
            checked.add(adapter.isChecked(i));
            showChecked(child, checked.get(i));
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tap(position);
                }
            });
            addView(child);
        }
    }

    private void tap(int position) {
        if (tagCheckedMode == 0) {
            return;
        }
        // In mode 1 all entries are cleared before the tapped one is set, so tapping the only
        // checked tag unchecks it and leaves none checked. In mode 2 only the tapped tag flips.
        boolean now = !checked.get(position);
        if (tagCheckedMode == 1) {
            for (int i = 0; i < checked.size(); i++) {
                checked.set(i, false);
            }
        }
        checked.set(position, now);

        // Positions are collected in ascending order while every child is repainted.
        List<Integer> selected = new ArrayList<Integer>();
        for (int i = 0; i < checked.size(); i++) {
            showChecked(getChildAt(i), checked.get(i));
            if (checked.get(i)) {
                selected.add(i);
            }
        }
        if (onTagSelectListener != null) {
            onTagSelectListener.onItemSelect(this, selected);
        }
    }

    private void showChecked(View child, boolean isChecked) {
        child.setSelected(isChecked);
        child.setBackgroundColor(isChecked ? 0xFF1565C0 : 0xFFE0E0E0);
        if (child instanceof TextView) {
            ((TextView) child).setTextColor(isChecked ? Color.WHITE : Color.BLACK);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            maxWidth = Integer.MAX_VALUE;
        }
        int x = 0, y = 0, rowHeight = 0, usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // The x > 0 test lets the first tag of a row stay there even when it is wider than the
            // row. With width 200 and tags 90 wide, x goes 0, 98, 196; the third tag would need
            // 286, so it wraps to y = rowHeight + 8.
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + SPACING;
                rowHeight = 0;
            }
            x += w + SPACING;
            usedWidth = Math.max(usedWidth, x);
            rowHeight = Math.max(rowHeight, h);
        }
        // usedWidth includes the spacing after the last tag of the widest row.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? maxWidth : usedWidth;
        setMeasuredDimension(width, resolveSize(y + rowHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l;
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + SPACING;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + SPACING;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
