/*
 * Shows a help dialog for the check feature in one of two variants chosen by sub, which picks both
 * the title text and the preference flag. showIfNeeded opens it unless that flag is set, and the
 * never-again button sets the flag so later calls show nothing.
 */
package com.melnebex.hseq.check;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.SharedPreferencesHelper;

public class CheckHelpDialog extends Dialog {
    private Context context;
    private boolean sub;


    public CheckHelpDialog(Context context, boolean sub) {
        super(context);
        this.context = context;
        this.sub = sub;
    }

    public static void showIfNeeded(Context context, boolean sub) {
        SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        // An unset flag reads as false, so the dialog appears on first use.
        boolean show = !(sph.getBoolean(sub ? SharedPreferencesHelper.CHECKSUB_HELPDIALOG_NEVERSHOWAGAIN : SharedPreferencesHelper.CHECK_HELPDIALOG_NEVERSHOWAGAIN, false));
        if (show) {
            CheckHelpDialog dialog = new CheckHelpDialog(context, sub);
            dialog.show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.check_help_dialog);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(context.getResources().getString(sub ? R.string.check_checkin_help : R.string.check_help));
        final Button buttonOk = (Button) findViewById(R.id.buttonOk);
        Button buttonNeverAgain = (Button) findViewById(R.id.buttonNeverAgain);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        buttonNeverAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
                // Writes true to the same flag that showIfNeeded reads for this variant, so only
                // this variant is silenced.
                sph.putBoolean(sub ? SharedPreferencesHelper.CHECKSUB_HELPDIALOG_NEVERSHOWAGAIN : SharedPreferencesHelper.CHECK_HELPDIALOG_NEVERSHOWAGAIN, true);
                sph.apply();
                dismiss();
            }
        });
    }
}
