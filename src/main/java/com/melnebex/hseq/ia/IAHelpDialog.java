/*
 * Untitled help dialog that the static showIfNeeded displays unless a stored preference says not
 * to. The never-again button sets that preference, so later calls to showIfNeeded skip the dialog.
 */
package com.melnebex.hseq.ia;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.SharedPreferencesHelper;

public class IAHelpDialog extends Dialog {

	private Context context;
	
	public IAHelpDialog(Context context) {
		super(context);
		
		this.context = context;
		
	}
	
	public static void showIfNeeded(Context context){
		
		// The flag defaults to false, so the dialog keeps appearing until the user chooses never
		// to see it again.
		boolean neverShowAgain = new SharedPreferencesHelper(context).getBoolean(SharedPreferencesHelper.IA_HELPDIALOG_NEVERSHOWAGAIN, false);
			
		if(!neverShowAgain){
			IAHelpDialog dialog = new IAHelpDialog(context);
			dialog.show();
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.ia_help_dialog);

		Button buttonOk = (Button) findViewById(R.id.buttonOk);
		Button buttonNeverShowAgain = (Button) findViewById(R.id.buttonNeverAgain);

		buttonOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IAHelpDialog.this.dismiss();
			}
		});


		
		buttonNeverShowAgain.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				// The flag is written and applied before dismissing; OK only closes the dialog and
				// stores nothing, so it reappears next time.
				SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
				sph.putBoolean(SharedPreferencesHelper.IA_HELPDIALOG_NEVERSHOWAGAIN, true);
				sph.apply();
				IAHelpDialog.this.dismiss();
				
			}
		});
		
	}


}
