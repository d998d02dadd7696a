/*
 * Renders each check-list entry as a clickable row. The check's status picks the icon. The title
 * and subtitle come either from lookups or straight from the check's fields, depending on
 * AppConfiguration.CHECK_CONNECTED_DROPDOWN. Tapping a row hands the entry back to the owning
 * CheckMainFragment, whose open method launches the check screen.
 */
package com.melnebex.hseq.check;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnebex.hseq.BaseAdapter;
import com.melnebex.hseq.models.Check;
import com.melnebex.hseq.models.CheckList;
import com.melnebex.hseq.util.HSEQReportsUtils;

import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

public class CheckAdapter extends BaseAdapter<CheckList> {
    private static final String TAG = "CheckAdapter";
    /**
     * The owning fragment supplies the activity for the preferences helper and receives row taps
     * through open.
     */
    private final CheckMainFragment fragment;

    public CheckAdapter(CheckMainFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CheckList checkList = getData(position);
        // Each call inflates a new row and builds its ViewHolder from that row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_click_check, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        Check check = checkList.getCheck();
        // Status "out" and status "out_auto" each get their own check-out icon; any other status,
        // including null, shows the check-in icon.
        if (check.getStatus()!=null&&check.getStatus().equals("out"))
                viewHolder.iv_status.setImageResource(no.melnebex.mellorautils.R.drawable.check_out);
        else if (check.getStatus()!=null&&check.getStatus().equals("out_auto"))
                viewHolder.iv_status.setImageResource(R.drawable.check_out_auto);
        else
                viewHolder.iv_status.setImageResource(no.melnebex.mellorautils.R.drawable.check_in);
        // With the flag on, the stored project reference, site and builder go to HSEQReportsUtils
        // lookups, each keyed by the values before it, and the subtitle joins site and builder
        // with two spaces.
        if (AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
            SharedPreferencesHelper sph = new SharedPreferencesHelper(fragment.getActivity());
            String ref = HSEQReportsUtils.getRefByDbId(check.getProject_reference(), sph);
            String site = HSEQReportsUtils.getSiteByDbId(check.getProject_reference(), check.getConstruction_site(), sph);
            String builder = HSEQReportsUtils.getBuilderByDbId(check.getProject_reference(), check.getConstruction_site(), check.getBuilder(), sph);
            viewHolder.tv_title.setText(ref);
            viewHolder.tv_subtitle.setText(site + "  " + builder);
        } else {
            // With the flag off, the site and builder strings are shown as stored.
            viewHolder.tv_title.setText(check.getConstruction_site());
            viewHolder.tv_subtitle.setText(check.getBuilder());
        }
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry passed here is never null, so open skips its already-checked-in guard
                // and opens this entry, though the setup check still applies.
                fragment.open(checkList);
            }
        });
        view.setTag(viewHolder);
        return view;
    }

    void log(String log){
        Log.d(TAG, ""+log);
    }

    class ViewHolder {
        View rootView;
        ImageView iv_status;
        TextView tv_title;
        TextView tv_subtitle;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
            this.iv_status = (ImageView) this.findView(R.id.iv_status);
            this.tv_title = (TextView) this.findView(R.id.tv_title);
            this.tv_subtitle = (TextView) this.findView(R.id.tv_subtitle);
        }

        public View findView(int id) {
            return rootView.findViewById(id);
        }
    }
}
