// Stand-in for the DragSortListView library (com.mobeta.android.dslv), written from its callers in
// the IA tabs: a ListView the layouts declare and the fragments hand an adapter. No dragging.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
