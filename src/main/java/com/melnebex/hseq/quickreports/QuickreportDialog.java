/*
 * Shows a titleless dialog listing two localized quick-report form names. Tapping a row closes the
 * dialog and passes a 1-based form number to the registered QuickreportListener. setListener must
 * be called before the user can tap a row, because the click handler calls the listener without
 * checking for null.
 */
package com.melnebex.hseq.quickreports;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnebex.hseq.setting.QuickReportsAdapter;

import java.util.Arrays;
import java.util.List;

import no.melnebex.hseq.kingspan.R;

public class QuickreportDialog extends Dialog {

    public interface QuickreportListener
    {
        void onQuickreportSelected(int index);
    }

    private Context context;
    private List<String> quickreports;
    private QuickreportListener listener;
    public void setListener(QuickreportListener listener)
    {
        this.listener = listener;
    }

    public QuickreportDialog(Context context) {
        super(context);
        this.context = context;
        // The order here fixes the row positions: row 0 shows form1 and row 1 shows form2.
        quickreports = Arrays.asList(context.getString(R.string.form1), context.getString(R.string.form2));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, because the framework
        // rejects feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.quickreport_dialog);

        ListView listView = (ListView) findViewById(R.id.listview);
        QuickReportsAdapter adapter = new QuickReportsAdapter(context, quickreports);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dismiss();
                // The position is shifted to start at 1. Tapping the first row sends 1 and the
                // second row sends 2, so 0 is never delivered.
                listener.onQuickreportSelected(position + 1);
            }
        });
    }
}
