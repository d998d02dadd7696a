package com.melnebex.hseq.setting;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The list of quick report forms, one name a row.
 */
public class QuickReportsAdapter extends ArrayAdapter<String> {

    public QuickReportsAdapter(Context context, List<String> forms) {
        // Each row shows the string as it is, in the platform's one-line list item.
        super(context, android.R.layout.simple_list_item_1, forms);
    }
}
