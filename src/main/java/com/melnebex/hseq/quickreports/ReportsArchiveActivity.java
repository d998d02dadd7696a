/*
 * Lists saved reports, fetched by a query ordered by descending id, in a drag-sort list. A row tap
 * opens the report, or, in edit mode, a remove control deletes it after confirmation. Each
 * onResume builds a new adapter and a MatrixCursor from reportList in the same order, so cursor
 * row n and reportList.get(n) are the same report; MAdapter relies on this when it reads
 * reportList by position. The isEdit flag, toggled by the edit button, changes how rows look and
 * blocks opening. If the opened report returns RES_CODE_FINISH, this activity finishes too.
 */
package com.melnebex.hseq.quickreports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.ReportDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;

import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

public class ReportsArchiveActivity extends BaseHSEQActivity {
	
	/**
	 * A launched report activity can return this result code to make this screen close as well.
	 */
	public static final int RES_CODE_FINISH = 102;
	private final int REQ_CODE = 101;
	
	private List<Report> reportList;
	/**
	 * Shared by the edit button, row binding, row clicks and the delete confirmation; true while
	 * rows show their remove control.
	 */
	private boolean isEdit = false;
	private ReportDragSortCursorAdapter adapter;
	private Button editButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_archive_list);

		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		editButton = (Button) findViewById(R.id.buttonEdit);

		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label names what the next tap will do: "Done" while editing, "Edit"
				// otherwise.
				if (isEdit)
				{
					editButton.setText(R.string.Edit);
				}
				else
				{
					editButton.setText(R.string.Done);
				}
				adapter.notifyDataSetChanged();
				isEdit = !isEdit;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Three column names are paired with only two view ids, so "name" goes to the title and
		// "date" to the subtitle.
		String[] cols = new String[] {
				 "name",
				 "date",
				 "locationStr"
			 };
			int[] ids = new int[] {
				 R.id.title, R.id.subtitle
			 };
			// The adapter starts with a null cursor and gets its data from changeCursor below. It
			// is recreated on each resume, so reports added or deleted while another screen was
			// open show up.
			adapter =  new  MAdapter(this, R.layout.list_item_click_archive, null, cols, ids, 0);
			DragSortListView list = (DragSortListView)findViewById(android.R.id.list);
			list.setAdapter(adapter);
			
		reportList = Entity.query(Report.class).execute200OrderByIdDesc();
		// The cursor's first column is "_id" and its other columns match cols. The "name" column
		// is filled from report.getType().
		MatrixCursor c = new MatrixCursor(new String[] {"_id","name","date","locationStr"});
		for (Report report : reportList) {
			c.newRow()
			.add(report.getId())
			.add(report.getType())
			.add(report.getDate())
			.add(report.getLocationStr());
		}	
		adapter.changeCursor(c);
	}

	private class MAdapter extends ReportDragSortCursorAdapter {
		public MAdapter(Context mContext, int layout, Cursor c, String[] from,
				int[] to, int flags) {
			super(mContext, layout, c, from, to, flags);
			this.mContext = mContext;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = super.getView(position, convertView, parent);
			View removeView = rowView.findViewById(R.id.click_remove);
			View chevron = rowView.findViewById(R.id.chevron);
			final ImageView sentImageView = (ImageView)rowView.findViewById(R.id.sentImageView);
			// Tapping a row opens the report at the position bound here, using the request code so
			// onActivityResult can react to RES_CODE_FINISH.
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isEdit) return;
					Report report = reportList.get(position);
					Intent i = new Intent(ReportsArchiveActivity.this, QuickReportActivity.class);
					i.putExtra("report", report);
					startActivityForResult(i, REQ_CODE);
				}
			});

			// Edit mode shows the remove control, hides the chevron and makes the row unclickable.
			if (isEdit) {
				removeView.setVisibility(View.VISIBLE);
				chevron.setVisibility(View.GONE);
				rowView.setClickable(false);
			} else {
				removeView.setVisibility(View.GONE);
				chevron.setVisibility(View.VISIBLE);
				rowView.setClickable(true);
			}
			ImageView sync = (ImageView) rowView.findViewById(R.id.sync);

			final Report report = reportList.get(position);
			// With sync on, the icon reflects the upload state: 1 shows sync, 2 shows un_sync, and
			// any other value, such as 0, shows inprogress; the sent icon is hidden. With sync
			// off, only the sent icon is set, from isSent, and the sync view's visibility is left
			// as it is.
			if (AppConfiguration.SYNC) {
				sync.setVisibility(View.VISIBLE);
				if (report.getUpload() == 1)
					sync.setImageResource(R.drawable.sync);
				else if (report.getUpload() == 2) {
					sync.setImageResource(R.drawable.un_sync);
				} else {
					sync.setImageResource(R.drawable.inprogress);
				}
				sentImageView.setVisibility(View.GONE);
			} else {
				if (reportList.get(position).isSent()) {
					sentImageView.setImageDrawable(getResources().getDrawable(
							R.drawable.report_sent));
				} else {
					sentImageView.setImageDrawable(getResources().getDrawable(
							R.drawable.report_unsent));
				}
			}
			// In the confirmation dialog, the negative button deletes and the positive button
			// cancels.
			removeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(ReportsArchiveActivity.this)
							.setNegativeButton(R.string.delete,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// isEdit is checked again because edit mode may have
											// been switched off while the dialog was open. The
											// cursor row, the stored entity and the reportList
											// entry are removed at the same position, which keeps
											// list and cursor positions aligned.
											if (isEdit) {
												adapter.remove(position);
												adapter.notifyDataSetChanged();
												reportList.get(position)
														.delete();
												reportList.remove(position);
											}
										}
									})
							.setPositiveButton(R.string.Cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();

				}
			});
			return rowView;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SharedPreferencesHelper sh = new SharedPreferencesHelper(ReportsArchiveActivity.this);
		String language = sh.getValue(SharedPreferencesHelper.LANGUAGE);
		// A missing or empty stored language falls back to "en".
		if (language == null || !(language.length() > 0)) {
			language = "en";
		}
		LanguageUtil.setDefaultLocale(this, language);
		// Running onCreate again reinflates the layout with the new locale, and onResume rebuilds
		// the list in it.
		this.onCreate(null);
		this.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Finishes only for this screen's own request and only when the report returned
		// RES_CODE_FINISH; any other result leaves the archive open.
		if (requestCode == REQ_CODE && resultCode == RES_CODE_FINISH)
		{
			finish();
		}
	}

}
