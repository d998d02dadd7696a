/*
 * Renders one row per check item, with check-in and check-out buttons whose look and clickability
 * follow the item's progress: not yet checked in, checked in but not out, or both done. Taps on
 * the active button, and on the remove button of editable open items, go to the owning
 * CheckActivity's checkin, checkout or delete methods. The adapter keeps no state beyond that
 * reference.
 */
package com.melnebex.hseq.check;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnebex.hseq.BaseAdapter;
import com.melnebex.hseq.models.CheckItem;

import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;

public class CheckItemAdapter extends BaseAdapter<CheckItem> {
    /**
     * Target for row actions and the source of the resources used for colors.
     */
    private final CheckActivity checkActivity;
    private static final String TAG = "CheckItemAdapter";


    public CheckItemAdapter(CheckActivity checkActivity) {

        this.checkActivity = checkActivity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CheckItem item = getData(position);
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_click_checkitem, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        // The remove button shows only while the item is editable and has no check-out time, so a
        // completed item cannot be deleted from here.
        if (item.isEdit() && StringUtils.isEmpty(item.getCheck_out())) {
            viewHolder.click_remove.setVisibility(View.VISIBLE);
            viewHolder.click_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkActivity.delete(item);
                }
            });
        } else
            viewHolder.click_remove.setVisibility(View.GONE);
        // Non-empty times are parsed as long values and formatted with Utils.getDateByLong; empty
        // ones leave the text blank.
        viewHolder.tv_checkintime.setText(!StringUtils.isEmpty(item.getCheck_in()) ? Utils.getDateByLong(Long.parseLong(item.getCheck_in())) : "");
        viewHolder.tv_checkouttime.setText(!StringUtils.isEmpty(item.getCheck_out()) ? Utils.getDateByLong(Long.parseLong(item.getCheck_out())) : "");
        // A check-in shorter than three characters counts as missing. In that case only check-in
        // responds to taps, and the check-out button is made INVISIBLE, so it still keeps its
        // space in the layout.
        if (StringUtils.isEmpty(item.getCheck_in()) || item.getCheck_in().length() < 3) {
            viewHolder.ll_checkin.setBackgroundColor(checkActivity.getResources().getColor(no.melnebex.mellorautils.R.color.grey));
            viewHolder.ll_checkin.setBackgroundResource(R.drawable.bt_transparency_grey);
            viewHolder.ll_checkin.setClickable(true);
            viewHolder.ll_checkout.setVisibility(View.INVISIBLE);
            viewHolder.ll_checkin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkActivity.checkin(item);
                }
            });
        } else if (StringUtils.isEmpty(item.getCheck_out()) || item.getCheck_out().length() <= 3) {
            viewHolder.ll_checkin.setBackgroundColor(checkActivity.getResources().getColor(no.melnebex.mellorautils.R.color.red));
            viewHolder.ll_checkout.setBackgroundColor(checkActivity.getResources().getColor(no.melnebex.mellorautils.R.color.grey));
            viewHolder.ll_checkout.setBackgroundResource(R.drawable.bt_transparency_grey);
            viewHolder.ll_checkin.setClickable(false);
            viewHolder.ll_checkout.setClickable(true);
            viewHolder.ll_checkout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkActivity.checkout(item);
                }
            });
        } else {
            // Both times are present, so both buttons are colored and locked. The check-out icon
            // marks an automatic check-out when inout_status is "out_auto".
            viewHolder.ll_checkin.setBackgroundColor(checkActivity.getResources().getColor(no.melnebex.mellorautils.R.color.red));
            viewHolder.ll_checkout.setBackgroundColor(checkActivity.getResources().getColor(no.melnebex.mellorautils.R.color.green));
            viewHolder.ll_checkin.setClickable(false);
            viewHolder.ll_checkout.setClickable(false);
            if (item.getInout_status() != null && item.getInout_status().equals("out_auto")) {
                viewHolder.iv_checkout.setImageResource(R.drawable.checkoutauto);
            } else
                viewHolder.iv_checkout.setImageResource(R.drawable.checkout);
        }
        return view;
    }

    void log(String log) {
        Log.d(TAG, "" + log);
    }

    /**
     * Holds the row's child views, looked up once per inflate, so getView can bind through fields.
     */
    class ViewHolder {
        View rootView;
        TextView tv_checkintime;
        TextView tv_checkouttime;
        ImageButton click_remove;
        LinearLayout ll_checkin;
        LinearLayout ll_checkout;
        ImageView iv_checkout;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
            this.tv_checkintime = (TextView) this.findView(R.id.tv_checkintime);
            this.tv_checkouttime = (TextView) this.findView(R.id.tv_checkouttime);
            this.ll_checkin = (LinearLayout) this.findView(R.id.ll_checkin);
            this.ll_checkout = (LinearLayout) this.findView(R.id.ll_checkout);
            this.click_remove = (ImageButton) this.findView(R.id.click_remove);
            this.iv_checkout = (ImageView) this.findView(R.id.iv_checkout);
        }

        public View findView(int id) {
            return rootView.findViewById(id);
        }
    }
}
