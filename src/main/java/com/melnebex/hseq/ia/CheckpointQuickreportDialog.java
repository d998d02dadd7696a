/*
 * Untitled dialog that asks a yes/no question with a status checkbox and, when Yes is pressed,
 * reports the checkbox state to a listener; No just closes it.
 */
package com.melnebex.hseq.ia;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import no.melnebex.hseq.kingspan.R;

public class CheckpointQuickreportDialog extends Dialog {

	private CheckBox cb_status;
	
	/**
	 * Starts true and changes only when the checkbox fires a change, so the value passed on is
	 * true unless the user toggles the box.
	 */
	private boolean checked = true;

	private QuickreportListener listener;
	
	private Context context;
	
	public CheckpointQuickreportDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	
	public void setListener(QuickreportListener listener){
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		

		setContentView(R.layout.checkpoint_quickreport_dialog);

		cb_status = (CheckBox) findViewById(R.id.cb_status);
		cb_status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checked = isChecked;
			}
		});
		
		Button buttonYes = (Button) findViewById(R.id.bt_yes);
		Button buttonNo = (Button) findViewById(R.id.bt_no);

		buttonNo.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {
				CheckpointQuickreportDialog.this.dismiss();
			}
		});
		
		buttonYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener is called without a null check, so setListener must be called
				// before the dialog is shown.
				CheckpointQuickreportDialog.this.dismiss();
				
				listener.onQuickreportSelected(checked);
				
			}
		});
		
	}
	
	public interface QuickreportListener {
		void onQuickreportSelected(boolean checkedState);
	}


}
