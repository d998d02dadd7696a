/*
 * Runs the screen where one checklist report is filled in, saved and sent. onCreate takes the
 * report and its template from the Intent, or builds a new report from the template, then wires
 * the form and loads the checkpoint rows into SlowAdapter. saveIA copies the form, the receiver
 * and the signature paths into the shared ia object and saves it along with every checkpoint; most
 * actions call it before leaving the screen. Sending runs sentEmail, then loadProgress, then a
 * worker thread that saves, uploads through sendData and builds the PDF through generatePDF. That
 * thread reports to mHandler, which may then open an email. The fields ia, checkpointList,
 * signPathList and needSave are shared by all these paths.
 */
package com.melnebex.hseq.ia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.editor.model.IACheckpoint;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Checkpoints;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.roscopeco.ormdroid.Entity;

import harmony.java.awt.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.expenses.widgets.FixDatePickerDialog;
import no.melnebex.expenses.widgets.FixTimePickerDialog;
import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.HSEQUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;

/**
 * The sph preferences helper and hideKeyboard are not declared here, so they come from
 * BaseHSEQActivity. The fixed request codes are 1, 2, 3, 11 to 13 and 20. Extra signatures use
 * codes from 100 upward, so onActivityResult can tell the two groups apart by range alone.
 */
public class IAActivity extends BaseHSEQActivity {

	private ScrollView mainSection;
	private Button pushButton;
	private Button saveButton, clearButton, sendButton;
	private ImageButton helpButton;
	/**
	 * True while the main ScrollView is shown. The push button flips it after each toggle.
	 */
	private boolean isOpen = true;

	private LinearLayout ll_container;
	private EditText editTextDate;
	private EditText editTextName;
	private EditText editTextCompany;
	private EditText editTextLocation;
	private EditText editTextParti;
	private EditText editTextVariousInformation;
	private EditText editTextConclusion;

	private IA ia;
	private IAEditor iaEditor;
	/**
	 * SIGNATURE1, SIGNATURE2 and CHECKPOINTS are request codes for startActivityForResult. They
	 * stay below 100 so they never collide with the extra-signature codes.
	 */
	public static final int SIGNATURE1 = 1;
	public static final int SIGNATURE2 = 2;
	public static final int CHECKPOINTS = 3;
	private Spinner spinner_site, spinner_builder, locationSpinner, receiverOfEmailSpinner;
	private ImageView fv1, fv2;
	private TextView titleTV, isTotalTV, tv_site, tv_building, locationTV, dateTV, nameTV, companyTV, partiTV,
			conclusionTV, signatureTV;
	private ImageButton removeSign1, removeSign2, addSign1, addSign2, addMoreSign;
	private ListView listView;
	private SlowAdapter slowAdapter;

	/**
	 * Serves as both the request code and the file index for the next extra signature. It starts
	 * at 100 so its results fall into the requestCode >= 100 branch of onActivityResult. onCreate
	 * and the add-more button advance it past every index already in use.
	 */
	private int signIndex = 100;
	/**
	 * Holds the full paths of the second and extra signature images, in display order. saveIA
	 * joins them into signature2, and removing a signature row deletes its path from this list.
	 */
	private List<String> signPathList = new ArrayList<String>();

	/**
	 * Maps a signature index to its inflated row, so a remove button can find its row and take it
	 * out of ll_container.
	 */
	private Map<Integer, RelativeLayout> signView = new HashMap<Integer, RelativeLayout>();

	private AlertDialog mProgressDialog;

	/**
	 * Created on the UI thread in onCreate, so the worker threads' messages are handled on that
	 * thread, where the dialog and views can be touched.
	 */
	private Handler mHandler;
	/**
	 * Raw JSON of the receiver list, read from preferences when automatic mail is enabled.
	 * parseJson turns it into mailList.
	 */
	private String emailJson;

	/**
	 * Builds a fresh row on every getView call and ignores the recycled view. setListSize also
	 * calls getView to measure rows, so a row's height depends only on its checkpoint.
	 */
	protected class SlowAdapter extends BaseAdapter {

		private List<Checkpoint> allList = new ArrayList<Checkpoint>();
		private final LayoutInflater mInflater;

		private class ViewHolder {
			TextView title;

			ImageButton imageButton;
			LinearLayout ll_root;
			ImageView chevron;
		}

		/**
		 * Keeps the list it is given as the same object, not a copy, so edits made through
		 * checkpointList show up here. Whenever checkpointList is replaced, a new adapter is
		 * built.
		 */
		public SlowAdapter(List<Checkpoint> checkpoints) {
			this.allList = checkpoints;
			mInflater = (LayoutInflater) IAActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			return allList.size();
		}

		@Override
		public Object getItem(int position) {

			return allList.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			final Checkpoint checkpoint = allList.get(position);
			View vi = mInflater.inflate(R.layout.list_checkpoint_item_click, parent, false);
			final ViewHolder holder = new ViewHolder();
			holder.title = vi.findViewById(R.id.title);
			holder.imageButton = vi.findViewById(R.id.checkpoint);
			holder.chevron = vi.findViewById(R.id.chevron);
			holder.ll_root = vi.findViewById(R.id.ll_root);
			vi.setTag(holder);
			holder.title.setText(checkpoint.getTitle());

			// Maps the stored state to an icon: 1 yes, 2 no, 3 n/a, 4 yes/no. State 0, and any
			// other value, shows the plain unselected icon.
			if (checkpoint.getCheckpoint() == 0) {
				holder.imageButton.setImageResource(R.drawable.yes);
			} else if (checkpoint.getCheckpoint() == 1) {
				holder.imageButton.setImageResource(R.drawable.yes_selected);
			} else if (checkpoint.getCheckpoint() == 2) {
				holder.imageButton.setImageResource(R.drawable.no_selected);
			} else if (checkpoint.getCheckpoint() == 3) {
				holder.imageButton.setImageResource(R.drawable.na_selected);
			} else if (checkpoint.getCheckpoint() == 4) {
				holder.imageButton.setImageResource(R.drawable.yesno_selected);
			} else {
				holder.imageButton.setImageResource(R.drawable.yes);
			}
			// Header rows are section titles. Their state button and chevron are hidden, they use
			// the band colour, and their title is white at size 16.
			if (checkpoint.isHeader()) {
				holder.imageButton.setVisibility(View.GONE);
				holder.chevron.setVisibility(View.GONE);
				holder.title.setTextColor(getResources().getColor(R.color.white));
				holder.ll_root.setBackgroundColor(getResources().getColor(R.color.bandColor));
				holder.title.setTextSize(16);
			}

			// Each tap advances the state and saves the checkpoint at once, so the choice survives
			// even if saveIA never runs. State 0 only appears before the first tap; after that the
			// cycle is 1, 4, 2, 3 and back to 1.
			holder.imageButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					int checked = checkpoint.getCheckpoint();

					// Cycles yes -> yes/no -> no -> n/a -> yes
					if (checked == 0) {
						holder.imageButton.setImageResource(R.drawable.yes_selected);
						checkpoint.setCheckpoint(1);
					} else if (checkpoint.getCheckpoint() == 1) {
						holder.imageButton.setImageResource(R.drawable.yesno_selected);
						checkpoint.setCheckpoint(4);
					} else if (checkpoint.getCheckpoint() == 4) {
						holder.imageButton.setImageResource(R.drawable.no_selected);
						checkpoint.setCheckpoint(2);
					} else if (checkpoint.getCheckpoint() == 2) {
						holder.imageButton.setImageResource(R.drawable.na_selected);
						checkpoint.setCheckpoint(3);
					} else if (checkpoint.getCheckpoint() == 3) {
						holder.imageButton.setImageResource(R.drawable.yes_selected);
						checkpoint.setCheckpoint(1);
					}

					// The sort is set to the row position, the same value saveIA writes, so
					// reloading by sort restores this order. The checkpoint is linked to the
					// current report id before it is saved.
					checkpoint.setSort(position);
					checkpoint.setAi_id(ia.getId());
					if (checkpoint.getId() > 0) {
						checkpoint.setTransient(false);
					}
					checkpoint.save();
					checkpointList.remove(position);
					checkpointList.add(position, checkpoint);
					// needSave is set so that back still calls saveIA, which refreshes the
					// report's completion flag.
					needSave = true;

				}
			});

			// Taps on header rows are ignored. For other rows saveIA runs first, so
			// CheckpointActivity receives the report with its current id and fields. It also gets
			// the whole list plus this row's position; the edited list comes back under
			// CHECKPOINTS.
			vi.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!checkpoint.isHeader()) {
						saveIA();
						Intent intent = new Intent(IAActivity.this, CheckpointActivity.class);
						intent.putExtra("checkpoints", new Checkpoints(checkpointList, position));
						intent.putExtra("ai", ia);
						intent.putExtra("iaEditor", iaEditor);
						intent.putExtra("date", editTextDate.getText().toString());
						intent.putExtra("title", titleTV.getText().toString());
						startActivityForResult(intent, CHECKPOINTS);
					}
				}
			});

			return vi;
		}
	}

	private boolean needSave = false;
	private List<Checkpoint> checkpointList = new ArrayList<Checkpoint>();
	private final int GET_LARGETEXT1 = 11;
	private final int GET_LARGETEXT2 = 12;
	private final int GET_LARGETEXT3 = 13;
	private List<Mails> mailList = new ArrayList<Mails>();

	/**
	 * Rebuilds mailList from the stored JSON array. When the array has entries, a blank entry goes
	 * first, so position 0 means no receiver; sentEmail rejects position 0 when automatic mail is
	 * on. Only entries whose modules text contains ",ia," are added, and entries with null modules
	 * are skipped. An empty array leaves mailList empty, without the blank entry.
	 */
	private void parseJson(String json) {
		mailList.clear();
		Gson gson = new Gson();
		JsonArray itemsArray = new JsonParser().parse(json).getAsJsonArray();
		if (itemsArray.size() > 0) {
			Mails item = new Mails();
			item.setEmail("");
			item.setSetting_id("");
			item.setFull_name("");
			mailList.add(item);
			for (int i = 0; i < itemsArray.size(); i++) {
				item = gson.fromJson(itemsArray.get(i), Mails.class);
				if (item.getModules() == null)
					continue;
				// The match includes the commas, so only a whole "ia" item between commas counts.
				if (item.getModules().indexOf(",ia,") > -1) {
					mailList.add(item);
				}
			}
		}
	}

	/**
	 * Builds the HTML for the version banner: version date and number, then the report comment,
	 * then the template's what's-new text. The two version blocks appear only when the template
	 * has a non-empty version number. StringBuffer.append writes the word null for a null comment.
	 */
	private String getVersionCommentHTML() {
		StringBuffer sb = new StringBuffer();
		if (iaEditor.getVersion_number() != null && iaEditor.getVersion_number().length() > 0) {
			sb.append("<b>" + this.getResources().getString(R.string.ia_version_date) + "</b>: "
					+ (iaEditor.getRevision_date() != null ? iaEditor.getRevision_date() : "") + "<br>");
			sb.append("<b>" + this.getResources().getString(R.string.ia_version_number) + "</b>: "
					+ (iaEditor.getVersion_number() != null ? iaEditor.getVersion_number() : "") + "<br><br>");
		}
		sb.append(ia.getComment());
		if (iaEditor.getVersion_number() != null && iaEditor.getVersion_number().length() > 0) {
			sb.append("<br><br>");
			String whatNew = HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getWhat_new();
			sb.append("<b>" + this.getResources().getString(R.string.ia_version_desc) + "</b>: "
					+ (whatNew != null ? whatNew : "") + "<br>");
		}
		return sb.toString();
	}

	/**
	 * The steps run in a fixed order. The handler and receiver data come first, then ia and
	 * iaEditor from the Intent. A new report needs iaEditor to be present. The views are wired
	 * after that, the stored values are loaded into them, and updateCheckpointList runs last
	 * because it needs listView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ai_activity);
		// what=1 means sent and uploaded, what=2 means saved offline, and anything else shows the
		// failure; the report is then not marked uploaded.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				mProgressDialog.dismiss();
				if (msg.what == 1) {
					ia.setUpload(1);
					saveIA();
					sendMailOrBackToHome();

				} else if (msg.what == 2) {
					ia.setUpload(0);
					saveIA();
					if (AppConfiguration.EMAIL_ENABLED) {
						sendEmail();
					} else {
						finish();
					}
				} else {
					Toast.makeText(IAActivity.this, R.string.failToDatabase, Toast.LENGTH_LONG).show();
				}
			}
		};
		// mailList has to be filled here, before the receiver spinner is set up and before saveIA
		// or sendData read it by spinner position.
		if (AppConfiguration.AUTOMAIL_ENABLED) {
			emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
			if (emailJson != null && emailJson.length() > 0)
				parseJson(emailJson);
		}
		// A report passed in is marked not transient, the same step saveIA takes before saving a
		// stored record.
		if (getIntent().getExtras() != null && getIntent().getExtras().get("ia") != null) {
			ia = (IA) getIntent().getExtras().get("ia");
			ia.setTransient(false);
		}

		if (getIntent().getExtras() != null && getIntent().getExtras().get("iaEditor") != null) {
			iaEditor = (IAEditor) getIntent().getExtras().get("iaEditor");
		}
		// With no report in the Intent, a new one takes its title, template id and comment from
		// the template label that matches the current language.
		if (ia == null) {

			ia = new IA();
			ia.setTitle(HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getValue());
			ia.setDbId(iaEditor.getId());
			ia.setComment(HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getComment());
			// The banner shows only when the template has a version number and the user has not
			// chosen never-show-again for that number. The preference key ends with the version
			// number, so a new version shows the banner again. Either way,
			// IAHelpDialog.showIfNeeded is called: after the banner is dismissed, or straight away
			// if no banner shows.
			if (iaEditor.getVersion_number() != null && iaEditor.getVersion_number().length() > 0) {

				if (!sph.getBoolean(SharedPreferencesHelper.IA_VERSION_NEVERSHOWAGAIN + "_" + iaEditor.getVersion_number(), false)) {
					final RelativeLayout rl_version = (RelativeLayout) findViewById(R.id.rl_version);
					rl_version.setVisibility(View.VISIBLE);
					TextView tv_version_title = (TextView) findViewById(R.id.tv_version_title);
					tv_version_title.setText(ia.getTitle() != null ? ia.getTitle() : "");
					WebView wv_version = (WebView) findViewById(R.id.wv_version);
					try {
						wv_version.getSettings().setDefaultTextEncodingName("utf-8");
						wv_version.loadData(getVersionCommentHTML(), "text/html; charset=utf-8", null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					final Button button_ok = (Button) findViewById(R.id.buttonOk);
					button_ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							rl_version.setVisibility(View.GONE);
							IAHelpDialog.showIfNeeded(IAActivity.this);
						}
					});
					final Button button_neverShowAgain = (Button) findViewById(R.id.buttonNeverAgain);
					button_neverShowAgain.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							rl_version.setVisibility(View.GONE);
							sph.putBoolean(SharedPreferencesHelper.IA_VERSION_NEVERSHOWAGAIN + "_" + iaEditor.getVersion_number(), true);
							sph.apply();
							IAHelpDialog.showIfNeeded(IAActivity.this);
						}
					});
				} else {
					IAHelpDialog.showIfNeeded(this);
				}
			} else {
				IAHelpDialog.showIfNeeded(this);
			}
		}

		// attr1 is fixed to "type_1" for every report. The same value is set again after the
		// signatures load.
		ia.setAttr1("type_1");
		mainSection =  findViewById(R.id.scroll);
		// Leaving by the back button saves only if something changed since the last save.
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (needSave)
					saveIA();
				finish();
			}
		});

		ll_container = (LinearLayout) findViewById(R.id.ll_container);
		titleTV = (TextView) findViewById(R.id.TextViewTitle);
		titleTV.setText(ia.getTitle() != null ? ia.getTitle() : "");
		pushButton = (Button) findViewById(R.id.buttonPush);
		// Collapsing hides the main section and places the button below the top bar. Expanding
		// shows the section and centres the button vertically. The new layout params replace the
		// old ones, so the two rules never pile up.
		pushButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				if (isOpen) {
					pushButton.setBackgroundResource(R.drawable.push_down);
					mainSection.setVisibility(View.GONE);
					lp.addRule(RelativeLayout.BELOW, R.id.Top);
					pushButton.setLayoutParams(lp);
				} else {
					pushButton.setBackgroundResource(R.drawable.push_up);
					mainSection.setVisibility(View.VISIBLE);
					lp.addRule(RelativeLayout.CENTER_VERTICAL);
					pushButton.setLayoutParams(lp);
				}
				isOpen = !isOpen;
			}
		});
		saveButton = (Button) findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				saveIA();
				Toast.makeText(IAActivity.this, R.string.SaveSuccess, Toast.LENGTH_LONG).show();
			}
		});

		clearButton = (Button) findViewById(R.id.buttonClear);
		// The button labelled Yes is the negative button, and it does the clearing; No does
		// nothing. Clearing resets every checkpoint's state, description, comment and image path
		// in memory only. The adapter is rebuilt and the list resized, and needSave makes the
		// change persist on the next save.
		clearButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(IAActivity.this).setTitle(R.string.clear_warning_message)
						.setNegativeButton(R.string.Yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								for (int i = 0; i < checkpointList.size(); i++) {
									Checkpoint item = checkpointList.get(i);
									item.setCheckpoint(0);
									item.setDesc(null);
									item.setComment(null);
									item.setImagePath(null);
									checkpointList.remove(i);
									checkpointList.add(i, item);
								}
								slowAdapter = new SlowAdapter(checkpointList);
								listView.setAdapter(slowAdapter);

								setListSize();
								needSave = true;
							}
						}).setPositiveButton(R.string.No, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();

			}
		});

		helpButton = (ImageButton) findViewById(R.id.buttonHelp);
		// The help button is shown only when the report has a non-empty comment, which WebActivity
		// then shows as HTML.
		if (ia.getComment() != null && ia.getComment().length() > 0) {
			helpButton.setVisibility(View.VISIBLE);
		}

		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(IAActivity.this, WebActivity.class);
				intent.putExtra("html", ia.getComment());
				startActivity(intent);
			}
		});
		if (AppConfiguration.CHECK_IASJA_ENABLED) {
			if (AppConfiguration.CHECK_CONNECTED_DROPDOWN) {

			}
		}

		editTextDate = (EditText) this.findViewById(R.id.editTextDate);
		// TYPE_NULL keeps the soft keyboard from opening, so the date can only be set through the
		// pickers that showDateDialog opens.
		editTextDate.setInputType(InputType.TYPE_NULL);
		editTextDate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDateDialog(editTextDate);
				needSave = true;
			}
		});

		editTextName = (EditText) this.findViewById(R.id.editTextNameOfPerson);
		editTextName.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				needSave = true;
			}

		});

		editTextParti = (EditText) this.findViewById(R.id.editTextPartiSJA);
		editTextVariousInformation = (EditText) this.findViewById(R.id.editTextVariousInformation);
		editTextVariousInformation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				needSave = true;
			}

		});

		// A view holds one click listener, so this one is the one that runs. It opens
		// LargeTextActivity with the current text, and the edited text comes back under
		// GET_LARGETEXT3.
		editTextVariousInformation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(IAActivity.this, LargeTextActivity.class);
				intent.putExtra("title", getResources().getString(R.string.IA16));
				intent.putExtra("value", editTextVariousInformation.getText().toString());
				startActivityForResult(intent, GET_LARGETEXT3);
				needSave = true;
			}
		});
		editTextParti.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				needSave = true;
			}

		});

		// This listener is the one that runs for the participants field, and its result comes back
		// under GET_LARGETEXT1.
		editTextParti.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(IAActivity.this, LargeTextActivity.class);
				intent.putExtra("title", getResources().getString(R.string.IA15));
				intent.putExtra("value", editTextParti.getText().toString());
				startActivityForResult(intent, GET_LARGETEXT1);
				needSave = true;
			}
		});

		// For a stored report, the receiver is chosen by the report's saved setting id; for a new
		// one, by the default receiver in preferences. An index of -1 means not found and leaves
		// the spinner on its first item.
		if (AppConfiguration.AUTOMAIL_ENABLED) {
			receiverOfEmailSpinner = (Spinner) findViewById(R.id.spinner_receiver);
			HSEQReportsUtils.getReceiverList(sph, 1);
			List<String> receiverNameList = HSEQReportsUtils.getReceiverFullNameList(sph, 1);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
					receiverNameList.toArray(new String[receiverNameList.size()]));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			receiverOfEmailSpinner.setAdapter(adapter);
			int selectindex = -1;
			if (ia != null && ia.getId() > 0) {
				selectindex = HSEQReportsUtils.getReceiverIndexBySettingId(ia.getSettingIdReceiver(), sph, 1);
			} else {
				selectindex = HSEQReportsUtils.getReceiverIndexBySettingId(
						sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER_IA), sph, 1);
			}
			if (selectindex > -1)
				receiverOfEmailSpinner.setSelection(selectindex);
		} else {
			findViewById(R.id.ll_receiver).setVisibility(View.GONE);
		}

		editTextCompany = (EditText) this.findViewById(R.id.editTextProjectName);
		editTextCompany.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				needSave = true;
			}
		});

		locationSpinner = (Spinner) findViewById(R.id.spinner_Location);
		locationSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				hideKeyboard();
				needSave = true;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Location choices come from the "t2" option list. A new report copies the default
		// location id from preferences into ia and selects it in the spinner. A stored report
		// selects its own location id.
		List<String> optionValues = HSEQReportsUtils.getTitleList("t2", sph);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				optionValues.toArray(new String[optionValues.size()]));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		locationSpinner.setAdapter(adapter);
		int selectindex = -1;
		if (ia != null && ia.getId() > 0) {
			selectindex = HSEQReportsUtils.getIndexByDbOptionId("t2", ia.getLocation(), sph);
		} else {
			if (ia != null)
				ia.setLocation(sph.getValue(SharedPreferencesHelper.SETTINGLOCATION));
			selectindex = HSEQReportsUtils.getIndexByDbOptionId("t2",
					sph.getValue(SharedPreferencesHelper.SETTINGLOCATION), sph);
		}
		if (selectindex > -1)
			locationSpinner.setSelection(selectindex);

		editTextConclusion = (EditText) this.findViewById(R.id.editTextConclusion);

		// On a touch, the cursor moves to the end of the text and the parent is asked not to
		// intercept the gesture, so the enclosing ScrollView does not steal it. On ACTION_UP the
		// parent may intercept again. Returning false lets the normal touch and click handling go
		// on.
		editTextConclusion.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (v.getId() == R.id.editTextConclusion) {
					Selection.setSelection(editTextConclusion.getText(), editTextConclusion.getText().length());
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				return false;
			}
		});

		// Opens the full-screen text editor for the conclusion. The result comes back under
		// GET_LARGETEXT2.
		editTextConclusion.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(IAActivity.this, LargeTextActivity.class);
				intent.putExtra("title", "General Comments / Notes");
				intent.putExtra("value", editTextConclusion.getText().toString());
				startActivityForResult(intent, GET_LARGETEXT2);

				needSave = true;
			}
		});

		dateTV = (TextView) findViewById(R.id.tvDate);
		nameTV = (TextView) findViewById(R.id.tvNameOfPerson);
		companyTV = (TextView) findViewById(R.id.tvProjectName);
		locationTV = (TextView) findViewById(R.id.tvLocation);

		partiTV = (TextView) findViewById(R.id.tvPartiSJA);
		isTotalTV = (TextView) findViewById(R.id.tvIsTotal);
		conclusionTV = (TextView) findViewById(R.id.tvConclusion);
		signatureTV = (TextView) findViewById(R.id.tvSJASignatrue);

		fv1 = (ImageView) findViewById(R.id.signature1);
		fv1.setDrawingCacheEnabled(true);
		fv2 = (ImageView) findViewById(R.id.signature2);
		fv2.setDrawingCacheEnabled(true);
		// Sizes both signature views to the screen width before any bitmap is put into them.
		setSignsSize();

		removeSign1 = (ImageButton) findViewById(R.id.buttonClear1);
		removeSign2 = (ImageButton) findViewById(R.id.buttonClear2);
		addSign1 = (ImageButton) findViewById(R.id.buttonAdd1);
		addSign2 = (ImageButton) findViewById(R.id.buttonAdd2);

		// Clears the first signature from the view and from ia. The file itself is left in place,
		// and the change persists on the next save.
		removeSign1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				needSave = true;
				fv1.setImageBitmap(null);
				ia.setSignature1(null);
			}
		});

		// Removes the second signature's path from signPathList, so the next saveIA leaves it out
		// of signature2.
		removeSign2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				needSave = true;
				fv2.setImageBitmap(null);
				signPathList.remove(CommonUtil.getFilesPath(IAActivity.this) + "ai2" + ia.getId() + ".jpg");
			}
		});

		// saveIA runs first so the file name "ai1<id>.jpg" uses the report's saved id.
		addSign1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				needSave = true;
				saveIA();
				Intent intent = new Intent(IAActivity.this, SignActivity.class);
				intent.putExtra("signatureName", "ai1" + ia.getId() + ".jpg");
				startActivityForResult(intent, SIGNATURE1);
			}
		});

		addSign2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				needSave = true;
				saveIA();
				Intent intent = new Intent(IAActivity.this, SignActivity.class);
				intent.putExtra("signatureName", "ai2" + ia.getId() + ".jpg");
				startActivityForResult(intent, SIGNATURE2);
			}
		});

		addMoreSign = (ImageButton) this.findViewById(R.id.buttonAddMore);
		// Saves first so the id in the file name is final. Then it skips any index whose path is
		// already kept, launches SignActivity with that index as the request code, and advances
		// signIndex. Example: signIndex 102, with ia_102_<id>.jpg already in the list, gives
		// request code 103 and leaves signIndex at 104.
		addMoreSign.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				needSave = true;
				saveIA();
				// Skips an index whose file a kept signature still uses, so that file is not overwritten.
				while (signPathList.contains(CommonUtil.getFilesPath(IAActivity.this) + "ia_" + signIndex + "_" + ia.getId() + ".jpg"))
					signIndex++;
				Intent intent = new Intent(IAActivity.this, SignActivity.class);
				intent.putExtra("signatureName", "ia_" + signIndex + "_" + ia.getId() + ".jpg");
				startActivityForResult(intent, signIndex);
				signIndex++;
			}
		});

		hideKeyboard();

		// A new report takes the user's name from SETTING1 and SETTING2 joined by a space, and the
		// current time in the US or the day-first pattern, both ending in 24-hour HH:mm.
		if (ia.getId() == 0) {
			String setting1 = sph.getValue(SharedPreferencesHelper.SETTING1);
			String setting2 = sph.getValue(SharedPreferencesHelper.SETTING2);
			ia.setName(setting1 + " " + setting2);
			editTextName.setText(ia.getName());
			SimpleDateFormat dateFormat;
			if (AppConfiguration.USA_DATEFORMAT) {
				dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			} else {
				dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			}

			editTextDate.setText(dateFormat.format(new Date()));

		} else {
			// A stored report refills every form field from ia. signature1 holds a bare file name,
			// so the files path is added in front before the image is decoded.
			editTextDate.setText(ia.getDate());
			editTextName.setText(ia.getName());
			editTextParti.setText(ia.getParti());
			editTextVariousInformation.setText(ia.getVariousInformation());
			editTextCompany.setText(ia.getCompany());
			editTextConclusion.setText(ia.getConclusion());
			String path = CommonUtil.getFilesPath(IAActivity.this);
			if (ia.getSignature1() != null && ia.getSignature1().length() > 0) {
				String signPath = path + ia.getSignature1();
				File imageFile = new File(signPath);
				try {
					fv1.setImageBitmap(BitmapFactory.decodeStream(imageFile.toURL().openStream()));
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}
			if (ia.getSignature2() != null && ia.getSignature2().length() > 0) {
				String signPath = path + ia.getSignature2();
				File imageFile = new File(signPath);
				try {
					fv2.setImageBitmap(BitmapFactory.decodeStream(imageFile.toURL().openStream()));
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}
		}

		// signature2 holds full paths joined by "###", as saveIA writes them. Each one gets a row,
		// an index taken from signIndex, and a place in signPathList, so a later save keeps it.
		// After the loop, signIndex is past every index used here.
		if (ia.getSignature2() != null && ia.getSignature2().length() > 0) {
			String[] files = ia.getSignature2().split("###");
			for (int i = 0; i < files.length; i++) {
				final String path = files[i];
				final File imageFile = new File(path);
				final RelativeLayout sign = (RelativeLayout) (LayoutInflater.from(IAActivity.this)).inflate(R.layout.sja_sign, ll_container,
						false);
				signView.put(signIndex, sign);
				signPathList.add(path);
				ImageView fv = (ImageView) sign.findViewById(R.id.signature2);

				sign.setTag(signIndex);
				ll_container.addView(sign);
				final ImageButton removeButton = (ImageButton) sign.findViewById(R.id.buttonClear2);
				removeButton.setTag(signIndex);
				// The index is read back from the button's tag. Only one matching path is removed,
				// found by searching from the end, so a path listed twice loses a single copy.
				removeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int index = (Integer) removeButton.getTag();
						RelativeLayout sign = signView.get(index);
						signView.remove(index);
						if (sign != null) {
							ll_container.removeView(sign);
							for (int i = signPathList.size() - 1; i >= 0; i--) {
								if (signPathList.get(i).equals(path)) {
									signPathList.remove(i);
									break;
								}
							}
						}
					}
				});

				// Signature images are the screen width minus 16 pixels wide and a third of that
				// high. For example, 1080 px gives 1064 by 354.
				DisplayMetrics dm = getResources().getDisplayMetrics();
				try {
					fv.setImageBitmap(BitmapFactory.decodeStream(imageFile.toURL().openStream()));
					int width = dm.widthPixels - 16;
					int height = width / 3;
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
					lp.addRule(RelativeLayout.BELOW, R.id.buttonClear2);
					fv.setLayoutParams(lp);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}

				signIndex++;
			}

		}

		ia.setAttr1("type_1");

		sendButton = (Button) findViewById(R.id.buttonSend);
		sendButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sentEmail();
			}
		});

		// Rows handle their own taps in SlowAdapter, so this list-level listener does nothing.
		listView = (ListView) findViewById(R.id.ListView);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

		updateCheckpointList();
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * For a new report, one Checkpoint is built per template entry, with title and tooltip in the
	 * current language and sort numbers starting at 1. For a stored report, the list is loaded
	 * from the database by report id, ordered by sort. An item is put back at its index only when
	 * its id is positive. The adapter is then rebuilt and the list resized.
	 */
	private void updateCheckpointList() {

		if (ia.getId() == 0) {
			List<IACheckpoint> iaCheckpoints = iaEditor.getCheckpoints();
			for (int i = 0; i < iaCheckpoints.size(); i++) {
				IACheckpoint cp = iaCheckpoints.get(i);
				Checkpoint item = new Checkpoint();
				item.setAi_id(ia.getId());
				item.setKind(cp.getKind());
				item.setTitle(HSEQEditorUtils.getLanguageLabelByLabels(this, cp.getTexts()).getValue());
				item.setDbId(cp.getId());
				item.setTooltip(HSEQEditorUtils.getLanguageLabelByLabels(this, cp.getTexts()).getTooltip());
				item.setSort(i + 1);
				checkpointList.add(item);
			}
		} else {
			checkpointList = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.getId());
			for (int i = 0; i < checkpointList.size(); i++) {
				Checkpoint item = checkpointList.get(i);
				item.setTransient(false);
				checkpointList.remove(i);
				if (item != null && item.getId() > 0)
					checkpointList.add(i, item);
			}
			ia.setTransient(false);
		}
		slowAdapter = new SlowAdapter(checkpointList);
		listView.setAdapter(slowAdapter);

		setListSize();
	}

	/**
	 * The ListView sits inside a ScrollView, so its height is set to fit every row and never
	 * scrolls on its own. Each row is built through getView and measured unconstrained. Example:
	 * three rows of 120 px with 2 px dividers give 360 + 2 × 2 = 364.
	 */
	private void setListSize() {
		int totalHeight = 0;
		for (int i = 0; i < checkpointList.size(); i++) {
			View listItem = slowAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (checkpointList.size() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * The report is sent only if the date and the name are non-blank, a location is selected,
	 * signature1 is set, and, with automatic mail, a receiver other than the blank first entry is
	 * picked. Every checkpoint must also report isFinished. Otherwise a toast names the missing
	 * part, and nothing is saved or sent.
	 */
	private void sentEmail() {
		if (editTextDate.getText().toString() == null || editTextDate.getText().toString().trim().length() == 0
				|| editTextName.getText().toString() == null || editTextName.getText().toString().trim().length() == 0
				|| locationSpinner.getSelectedItemPosition() < 0 || ia.getSignature1() == null
				|| ia.getSignature1().equals("") || (AppConfiguration.AUTOMAIL_ENABLED && receiverOfEmailSpinner.getSelectedItemPosition() == 0)) {
			Toast.makeText(IAActivity.this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG)
					.show();
		} else {

			boolean checked = true;
			for (Checkpoint checkpoint : checkpointList) {
				if (!checkpoint.isFinished()) {
					checked = false;
					break;
				}
			}
			if (checked) {
				loadProgress();
			} else {
				Toast.makeText(IAActivity.this, getResources().getString(R.string.empty_ai_message), Toast.LENGTH_LONG)
						.show();
			}

		}
	}

	/**
	 * Builds the report JSON by hand and posts it to the add_ia endpoint. It reads the server id
	 * from the reply, then uploads the signature files and checkpoint photos under that id. Text
	 * fields pass through HSEQUtils.string2Json, and newlines become <Br/>. Any exception is
	 * wrapped and rethrown, so the caller sees one failure.
	 */
	private void sendData() throws Exception {

		try {

			StringBuffer json = new StringBuffer();
			json.append("{");
			json.append("\"uid\":\"");
			json.append(AppConfiguration.UID);
			json.append("\",");
			// The receiver is added only when the spinner position is inside mailList, so a list
			// shorter than the spinner simply drops these two fields.
			if(AppConfiguration.AUTOMAIL_ENABLED) {
				int index = receiverOfEmailSpinner.getSelectedItemPosition();
				if (mailList.size() > index) {
					Mails m = mailList.get(index);
					json.append("\"receiver_mail\":\"");
					json.append(m.getEmail());
					json.append("\",");
					json.append("\"setting_id\":\"");
					json.append(m.getSetting_id());
					json.append("\",");
				}
			}

			json.append("\"ia_date\":\"");
			json.append(Utils.getDBDateFormat(ia.getDate()));
			json.append("\",");

			json.append("\"company\":\"");
			json.append(HSEQUtils.string2Json(ia.getCompany()));
			json.append("\",");

			// Site and builder are sent only when both connected-dropdown flags are on.
			if (AppConfiguration.CHECK_IASJA_ENABLED) {
				if (AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
					json.append("\"construction_site\":\"");
					json.append(ia.getSite());
					json.append("\",");
					json.append("\"builder\":\"");
					json.append(ia.getBuilding());
					json.append("\",");
				}
			}
			json.append("\"location\":\"");
			json.append(HSEQUtils.string2Json(ia.getLocation()));
			json.append("\",");

			json.append("\"performed_by\":\"");
			json.append(HSEQUtils.string2Json(ia.getName()));
			json.append("\",");

			json.append("\"participants\":\"");
			json.append(HSEQUtils.string2Json(ia.getParti().replaceAll("\n", "<Br/>")));
			json.append("\",");

			json.append("\"various_info\":\"");
			json.append(HSEQUtils.string2Json(ia.getVariousInformation().replaceAll("\n", "<Br/>")));
			json.append("\",");

			json.append("\"conclusion\":\"");
			json.append(HSEQUtils.string2Json(ia.getConclusion().replaceAll("\n", "<Br/>")));
			json.append("\",");

			json.append("\"inspection\":\"");
			json.append(iaEditor.getId());
			json.append("\",");

			json.append("\"status\":\"");
			json.append("In Progress");
			json.append("\",");

			if (checkpointList.size() > 0)

			{
				json.append("\"checkpoints\": [");

				// Header rows are left out, so the array holds only real checkpoints, in list
				// order.
				List<Checkpoint> checkpointListToSend = new ArrayList<Checkpoint>();
				for (int i = 0; i < checkpointList.size(); i++) {
					Checkpoint item = checkpointList.get(i);
					if (!item.isHeader()) {
						checkpointListToSend.add(item);
					}
				}
				for (int i = 0; i < checkpointListToSend.size(); i++) {
					Checkpoint checkpoint = checkpointListToSend.get(i);
					if (i == 0) {
						json.append("{");
					} else {
						json.append(",{");
					}
					json.append("\"uid\":\"");
					json.append(AppConfiguration.UID);
					json.append("\",");

					// subuid is read from preferences for each checkpoint, and an empty value is
					// sent as "0".
					SharedPreferencesHelper preferenceHelper = new SharedPreferencesHelper(IAActivity.this);
					String subuid = preferenceHelper.getValue(SharedPreferencesHelper.USER_SUBUID);

					if (StringUtils.isEmpty(subuid))
						subuid = "0";

					json.append("\"subuid\":\"");
					json.append(subuid);
					json.append("\",");

					json.append("\"cp_id\":\"");
					json.append(checkpoint.getDbId());
					if (checkpoint.isHeader()) {
						json.append("\"");
					} else {
						json.append("\",");
						json.append("\"cp_value\":\"");
						json.append(checkpoint.getCheckpointDBValue());
						json.append("\",");
						json.append("\"cause\":\"");
						// A cause is sent only for the state 2 ("no") answer with a positive cause
						// index. Example: index 3 sends "cause3"; any other case sends an empty
						// string.
						if (checkpoint.getCheckpoint() == 2 && checkpoint.getCpIndex() > 0) {
							json.append("cause" + checkpoint.getCpIndex());
						} else {

							json.append("");
						}
						json.append("\",");
						json.append("\"comments\":\"");
						if (checkpoint.getComment() != null) {
							json.append(HSEQUtils.string2Json(checkpoint.getComment().replaceAll("\n", "<Br/>")));
						} else {
							json.append("");
						}
						json.append("\"");
					}
					json.append("}");
				}
				json.append("]");
			}
			json.append("}");
			String url = AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=add_ia";
			String ret = new HttpsURLConnectionHelper().getPostData(url, json.toString());
			Log.d("submit", ret);
			int idInDB = -1;
			if (ret != null) {
				// The id is read from the text after the last colon, minus the final character. A
				// reply of {"id":42} gives "42", so 42. The reply must end with exactly one
				// character after the number, or parseInt throws and the whole send reports
				// failure. A reply without "id" fails the send too, so no file goes out under -1.
				if (ret.contains("id"))
					idInDB = Integer.parseInt(ret.substring(ret.lastIndexOf(":") + 1, ret.length() - 1));
			}
			if (idInDB == -1)
				throw new Exception("no report id in " + ret);
			// Files are uploaded only when at least one signature is set. The checkpoint photo
			// uploads are also inside this block.
			if ((ia.getSignature1() != null && ia.getSignature1().length() > 0) || (ia.getSignature2() != null && ia.getSignature2().length() > 0)) {

				List<String[]> postParams = new ArrayList<String[]>();
				postParams.add(new String[] { "uid", AppConfiguration.UID });
				postParams.add(new String[] { "id", idInDB + "" });
				postParams.add(new String[] { "report", "ia" });
				postParams.add(new String[] { "sub_report", "sign" });
				String path = CommonUtil.getFilesPath(IAActivity.this);
				try {
					// signature1 is stored as a bare name, so the files path is added in front.
					// The extra signatures are already full paths. The uploads are named by
					// position: with id 42 and two extras, the names are ia_42_sign1.jpg,
					// ia_42_sign2.jpg and ia_42_sign3.jpg.
					if (ia.getSignature1() != null && ia.getSignature1().length() > 0) {
						String fileName = "ia_" + idInDB + "_sign1.jpg";
						String fullName = path + ia.getSignature1();
						byte[] bb = CommonUtil.inputStream2Byte(new FileInputStream(new File(fullName)));
						ret = new HttpsURLConnectionHelper().uploadFile(bb, fileName, postParams, "filename");
						Log.d("submit", ret);
					}
					if (ia.getSignature2() != null && ia.getSignature2().length() > 0) {
						String[] files = ia.getSignature2().split("###");
						for (int i = 0; i < files.length; i++) {
							String fullName = files[i];
							String fileName = "ia_" + idInDB + "_sign" + (i + 2) + ".jpg";
							byte[] bb = CommonUtil.inputStream2Byte(new FileInputStream(new File(fullName)));
							ret = new HttpsURLConnectionHelper().uploadFile(bb, fileName, postParams, "filename");
							Log.d("submit", ret);
						}
					}

					List<String[]> postParams2 = new ArrayList<String[]>();
					postParams2.add(new String[] { "uid", AppConfiguration.UID });
					postParams2.add(new String[] { "id", idInDB + "" });
					postParams2.add(new String[] { "report", "ia" });
					postParams2.add(new String[] { "sub_report", "checkpoint" });
					// A checkpoint's imagePath is stored without its extension, so ".jpg" is added
					// when reading the file. The upload is named by server id and template id, for
					// example ia_42_checkpoint_7.jpg.
					for (int i = 0; i < checkpointList.size(); i++) {
						Checkpoint checkpoint = checkpointList.get(i);
						if (checkpoint.getImagePath() == null || checkpoint.getImagePath().length() == 0)
							continue;
						String fileName = "ia_" + idInDB + "_checkpoint_" + checkpoint.getDbId() + ".jpg";
						String fullName = path + checkpoint.getImagePath() + ".jpg";
						byte[] bb = CommonUtil.inputStream2Byte(new FileInputStream(new File(fullName)));
						ret = new HttpsURLConnectionHelper().uploadFile(bb, fileName, postParams2, "filename");
						Log.d("submit", ret);
					}

				} catch (Exception ex) {
					Log.d("upload picture", ex.getMessage());
					throw ex;
				}

			}
		} catch (Exception ex) {
			// Any failure, a file upload too, is rethrown so LoadThread posts what=0 and the
			// failure is shown.
			throw new Exception(ex);
		}
	}

	/**
	 * Without a connection, and with database sending and sync both on, the user is offered an
	 * offline save. Without sync, a no-internet dialog ends the attempt. When SEND_TO_DB is off,
	 * no connection is needed, and only the save and the PDF step run in the thread.
	 */
	private void loadProgress() {

		if (!CommonUtil.isConnecting(this) && AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB) {
			offline();
			return;
		}
		if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB) {
			new AlertDialog.Builder(this).setTitle(R.string.failToDatabase).setMessage(R.string.noInternet)
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			return;
		}

		mProgressDialog = CommonUtil
				.loadProgressDialog(this,
						getResources()
								.getString(
										AppConfiguration.SEND_TO_DB ? no.melnebex.mellorautils.R.string.sentingToDatabase
												: no.melnebex.mellorautils.R.string.send));
		mProgressDialog.show();
		new Thread(new LoadThread()).start();
	}

	/** Without a connection, offers to save the report locally for later upload. */
	private void offline() {
		new AlertDialog.Builder(this).setTitle(R.string.offline_upload_title)
				.setMessage(getResources().getString(R.string.offline_upload_message))
				.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						loadOfflineProgress();
					}

				}).show();
	}

	/**
	 * Shows an untitled progress dialog. LoadOfflineThread dismisses it through mHandler when it
	 * finishes.
	 */
	private void loadOfflineProgress() {
		mProgressDialog = CommonUtil.loadProgressDialog(this, "");
		mProgressDialog.show();
		new Thread(new LoadOfflineThread()).start();
	}

	/**
	 * Saves the report and, with email enabled, builds the PDF, then posts what=2. mHandler then
	 * marks the report not uploaded, saves it again, and opens the email or closes the screen. A
	 * failure posts what=0.
	 */
	private class LoadOfflineThread implements Runnable {

		public void run() {

			Message msg = new Message();
			try {

				saveIA();
				if (AppConfiguration.EMAIL_ENABLED) {
					generatePDF();
				}
				msg.what = 2;
			} catch (Exception ex) {
				msg.what = 0;
			}
			mHandler.sendMessage(msg);

		}

	}

	/**
	 * Runs off the UI thread. The order matters: save first, so the upload sends the form as it
	 * stands, then upload, then build the PDF. Any exception posts what=0.
	 */
	private class LoadThread implements Runnable {

		public void run() {

			Message msg = new Message();
			try {
				saveIA();
				if (AppConfiguration.SEND_TO_DB) {
					sendData();
				}
				if (AppConfiguration.EMAIL_ENABLED) {
					generatePDF();
				}
				msg.what = 1;
			} catch (Exception ex) {
				msg.what = 0;
				ex.printStackTrace();
			}
			mHandler.sendMessage(msg);

		}

	}

	/**
	 * Sends the PDF through any app that handles ACTION_SEND_MULTIPLE. Recipients come from
	 * SETTING5, split on ";" when it contains one. getFileName rebuilds the same path generatePDF
	 * wrote, as long as the title and date text have not changed. Request code 20 makes
	 * onActivityResult show the success message when the chooser returns.
	 */
	private void sendEmail() {

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

		String subjectTxt = getResources().getString(R.string.subject_custom).replace("«APP NAME»",
				AppConfiguration.APP_NAME);

		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectTxt);
		String emails = sph.getValue(SharedPreferencesHelper.SETTING5);
		if (emails != null && emails.length() > 0) {
			if (emails.indexOf(";") > -1) {
				String[] receivers = emails.split(";");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, receivers);
			} else {
				String[] receivers = new String[] { emails };
				emailIntent.putExtra(Intent.EXTRA_EMAIL, receivers);
			}
		}

		emailIntent.putExtra(Intent.EXTRA_TEXT, getEmailBody());

		String path = getFileName();
		File file = new File(path);
		ArrayList<Uri> uris = new ArrayList<Uri>();

		Uri uri = FileUtils.getUriForFile(IAActivity.this, file);
		uris.add(uri);
		if (uris.size() > 0)
			emailIntent.putExtra(Intent.EXTRA_STREAM, uris);

		startActivityForResult(Intent.createChooser(emailIntent, "Email:"), 20);
	}

	/**
	 * Both branches show the database success message. With email enabled, the email chooser opens
	 * as well.
	 */
	private void sendMailOrBackToHome() {

		if (!AppConfiguration.EMAIL_ENABLED) {
			backAndShowMessage(getResources().getString(R.string.successToDatabase));

		} else {
			backAndShowMessage(getResources().getString(R.string.successToDatabase));
			sendEmail();
		}
	}

	/**
	 * Builds a plain-text body of "label : value" lines between the mail head and the footer text.
	 * The location id is turned back into its display text through the "t2" options.
	 */
	private String getEmailBody() {
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		xml.append("<HSEQ>\n");

		StringBuffer bodyStringBuffer = new StringBuffer();
		bodyStringBuffer.append(getResources().getString(R.string.mailHead));
		bodyStringBuffer.append("\n");
		bodyStringBuffer.append("\n");
		bodyStringBuffer.append(titleTV.getText().toString() + " - " + editTextDate.getText().toString());
		bodyStringBuffer.append("\n");
		bodyStringBuffer.append(getResources().getString(R.string.date));
		bodyStringBuffer.append(" : ");
		bodyStringBuffer.append(editTextDate.getText().toString());
		bodyStringBuffer.append("\n");

		bodyStringBuffer.append(getResources().getString(R.string.IA12));
		bodyStringBuffer.append(" : ");
		bodyStringBuffer.append(ia.getName());
		bodyStringBuffer.append("\n");

		if (AppConfiguration.CHECK_IASJA_ENABLED) {
			if (AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
				bodyStringBuffer.append(tv_site.getText().toString());
				bodyStringBuffer.append(" : ");
				bodyStringBuffer.append(spinner_site.getSelectedItem().toString());
				bodyStringBuffer.append("\n");
				bodyStringBuffer.append(tv_building.getText().toString());
				bodyStringBuffer.append(" : ");
				bodyStringBuffer.append(spinner_builder.getSelectedItem().toString());
				bodyStringBuffer.append("\n");
			}
		}

		bodyStringBuffer.append(getResources().getString(R.string.location));
		bodyStringBuffer.append(" : ");
		bodyStringBuffer.append(HSEQReportsUtils.getValueByDbId("t2", ia.getLocation(), sph));
		bodyStringBuffer.append("\n");

		bodyStringBuffer.append(getResources().getString(R.string.IA15));
		bodyStringBuffer.append(" : ");
		bodyStringBuffer.append(ia.getParti());
		bodyStringBuffer.append("\n");

		bodyStringBuffer.append(getResources().getString(R.string.IA17));
		bodyStringBuffer.append(" : ");
		bodyStringBuffer.append(ia.getConclusion());
		bodyStringBuffer.append("\n");

		bodyStringBuffer.append("\n");

		bodyStringBuffer.append(getResources().getString(R.string.bottomMail).replace("«APP NAME»",
				AppConfiguration.APP_NAME));

		return bodyStringBuffer.toString();
	}

	/**
	 * Code 20 is the email chooser returning. It shows the success message and returns before
	 * super runs. The three large-text codes each write the edited text back to their field and
	 * return.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 20) {
			backAndShowMessage(getResources().getString(R.string.successToDatabase));
			return;
		}
		// Signatures returned by SignActivity are read from the files path, where onCreate,
		// sendData and the list's sync and delete look for them too.
		String filepath = CommonUtil.getFilesPath(IAActivity.this);
		if (requestCode == GET_LARGETEXT1 && resultCode == Activity.RESULT_OK) {
			editTextParti.setText(data.getExtras().get("value").toString());
			return;
		}

		if (requestCode == GET_LARGETEXT2 && resultCode == Activity.RESULT_OK) {
			editTextConclusion.setText(data.getExtras().get("value").toString());
			return;
		}

		if (requestCode == GET_LARGETEXT3 && resultCode == Activity.RESULT_OK) {
			editTextVariousInformation.setText(data.getExtras().get("value").toString());
			return;
		}

		// signature1 keeps only the bare name "ai1<id>.jpg". onCreate and sendData add the files
		// path in front when they read it.
		if (requestCode == SIGNATURE1) {
			if (resultCode == Activity.RESULT_OK) {
				ia.setSignature1("ai1" + ia.getId() + ".jpg");
				String path = filepath + ia.getSignature1();
				File imageFile = new File(path);
				try {
					fv1.setImageBitmap(BitmapFactory.decodeStream(imageFile.toURL().openStream()));
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
				needSave = true;
			}
		} else if (requestCode == SIGNATURE2) {
			if (resultCode == Activity.RESULT_OK) {
				// Kept with the extra signatures, whose full paths saveIA joins into signature2; once,
				// when it is signed again.
				String path = filepath + "ai2" + ia.getId() + ".jpg";
				// The contains check keeps the path from being added twice when the second
				// signature is signed again.
				if (!signPathList.contains(path))
					signPathList.add(path);
				File imageFile = new File(path);
				try {
					fv2.setImageBitmap(BitmapFactory.decodeStream(imageFile.toURL().openStream()));
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
				needSave = true;
			}
		} else if (requestCode == CHECKPOINTS) {
			// CheckpointActivity returns the whole edited list. It replaces checkpointList, and
			// the adapter and list height are rebuilt around it.
			if (resultCode == Activity.RESULT_OK) {
				if (data.getExtras() != null && data.getExtras().get("checkpoints") != null) {
					Checkpoints checkpoints = (Checkpoints) data.getExtras().get("checkpoints");
					checkpointList = checkpoints.getCheckpoints();
					slowAdapter = new SlowAdapter(checkpointList);
					listView.setAdapter(slowAdapter);

					setListSize();

				}

			}
		} else if (requestCode >= 100) {
			if (resultCode == Activity.RESULT_OK) {
				final String path = filepath + "ia_" + requestCode + "_" + ia.getId() + ".jpg";
				signPathList.add(path);
				final RelativeLayout sign = (RelativeLayout) (LayoutInflater.from(IAActivity.this)).inflate(R.layout.sja_sign,
						ll_container, false);
				signView.put(requestCode, sign);

				ImageView fv = (ImageView) sign.findViewById(R.id.signature2);
				sign.setTag(resultCode);
				ll_container.addView(sign);
				ImageButton removeButton = (ImageButton) sign.findViewById(R.id.buttonClear2);
				// requestCode is captured by this listener, so each row removes its own map entry
				// and path.
				removeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						RelativeLayout sign = signView.get(requestCode);
						signView.remove(requestCode);
						if (sign != null) {
							ll_container.removeView(sign);
							for (int i = signPathList.size() - 1; i >= 0; i--) {
								if (signPathList.get(i).equals(path)) {
									signPathList.remove(i);
									break;
								}
							}
						}
					}
				});

				DisplayMetrics dm = getResources().getDisplayMetrics();

				final File imageFile = new File(path);
				try {
					fv.setImageBitmap(BitmapFactory.decodeStream(imageFile.toURL().openStream()));

					int width = dm.widthPixels - 16;
					int height = width / 3;
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
					lp.addRule(RelativeLayout.BELOW, R.id.buttonClear2);
					fv.setLayoutParams(lp);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
				saveIA();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The pickers open at the current date and time, not at the field's value. Setting the date
	 * writes the date only; setting the time then appends " HH:mm", zero-padded, so hour 7 and
	 * minute 5 give "07:05".
	 */
	private void showDateDialog(final EditText editText) {
		hideKeyboard();
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		int mMonth = cal.get(Calendar.MONTH);
		int mYear = cal.get(Calendar.YEAR);
		int mDay = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		// date picker dialog
		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

				Calendar cl = Calendar.getInstance();
				cl.set(Calendar.YEAR, year);
				cl.set(Calendar.MONTH, monthOfYear);
				cl.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				Date newDate = cl.getTime();
				editText.setText(Utils.formatDate("en", newDate));

				final String dateOnlyString = Utils.formatDate("en", newDate);
				TimePickerDialog t = new FixTimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {

						String h = Integer.toString(hour);
						if (h.length() == 1) {
							h = "0" + h;
						}
						String m = Integer.toString(minute);
						if (m.length() == 1) {
							m = "0" + m;
						}

						String dateStr = dateOnlyString + " " + h + ":" + m;
						editText.setText(dateStr);
					}
				}, hour, min, true);
				t.show();
			}
		};

		DatePickerDialog dpDialog = new FixDatePickerDialog(IAActivity.this, dateListener, mYear, mMonth, mDay);
		dpDialog.show();
	}

	/**
	 * Sizes the first two signature views to the screen width minus 16 pixels, with a height of
	 * one third. Rows for extra signatures are sized when they are created.
	 */
	@SuppressWarnings("deprecation")
	private void setSignsSize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels - 16;
		int height = width / 3;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.addRule(RelativeLayout.BELOW, R.id.buttonClear1);
		fv1.setLayoutParams(lp);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(width, height);
		lp2.addRule(RelativeLayout.BELOW, R.id.buttonClear2);
		fv2.setLayoutParams(lp2);
	}

	/**
	 * Runs again on a configuration change, so a rotation resizes the two signature views to the
	 * new screen width.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setSignsSize();
	}

	/**
	 * Only the first back event of a press saves; repeats from a held key pass straight through.
	 * Both branches then let the activity handle back as usual.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (needSave)
				saveIA();
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clears needSave, copies the form fields, the location id and the receiver into ia, and joins
	 * the signature paths. It saves ia once so it has an id, then saves every checkpoint under
	 * that id, and saves ia again with its completion flag. Returns the report id.
	 */
	private int saveIA() {

		try {

			// An exception while copying the fields is printed and the rest of the save goes on. A
			// failed location lookup therefore keeps the previous location.
			needSave = false;
			if (editTextDate != null) {
				ia.setDate(editTextDate.getText().toString());
			}
			if (editTextName != null) {
				ia.setName(editTextName.getText().toString());
			}
			if (this.editTextParti != null) {
				ia.setParti(editTextParti.getText().toString());
			}
			if (this.editTextVariousInformation != null) {
				ia.setVariousInformation(editTextVariousInformation.getText().toString());
			}
			ia.setCompany(editTextCompany.getText().toString());
			// The spinner position selects an option by index. For example, position 2 stores
			// options.get(2).getId().
			List<HSEQOption> options = HSEQReportsUtils.getOptionList("t2", sph);
			ia.setLocation(options.get(locationSpinner.getSelectedItemPosition()).getId());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (editTextConclusion != null) {
			ia.setConclusion(editTextConclusion.getText().toString());
		}

		// The receiver's index, setting id and address are copied from mailList at the spinner
		// position. With no receivers loaded, ia keeps its old values.
		if(AppConfiguration.AUTOMAIL_ENABLED) {
			if (mailList != null && mailList.size() > 0) {
				ia.setIndexOfReceiver(receiverOfEmailSpinner.getSelectedItemPosition());
				Mails m = mailList.get(receiverOfEmailSpinner.getSelectedItemPosition());
				ia.setSettingIdReceiver(m.getSetting_id());
				ia.setEmailAddressReceiver(m.getEmail());
			}
		}

		StringBuffer sb = new StringBuffer();

		// Extra signature paths are joined with "###" into signature2. The same separator is split
		// on in onCreate, sendData and generatePDF. An empty list clears signature2.
		for (int i = 0; i < signPathList.size(); i++) {
			if (sb.length() > 0) {
				sb.append("###");
			}
			sb.append(signPathList.get(i));
		}
		ia.setSignature2(sb.toString());
		// This first save comes before the checkpoint loop so ia.getId() is set when each
		// checkpoint is linked to it.
		ia.save();
		boolean isCompleted = ia.isCompleted();
		// The list is walked backwards, and each item is saved with its index as its sort, 0 to
		// n-1. The report is complete only if ia.isCompleted() was true to start with and no
		// non-header checkpoint is still in state 0.
		for (int i = checkpointList.size() - 1; i >= 0; i--) {
			Checkpoint checkpoint = checkpointList.get(i);
			if (checkpoint.getCheckpoint() == 0 && isCompleted && !checkpoint.isHeader()) {
				isCompleted = false;
			}
			checkpoint.setSort(i);
			checkpoint.setAi_id(ia.getId());
			if (checkpoint.getId() > 0) {
				checkpoint.setTransient(false);
			}
			checkpoint.save();
			checkpointList.remove(i);
			checkpointList.add(i, checkpoint);
		}
		if (isCompleted) {
			ia.setComplete(1);
		} else {
			ia.setComplete(0);
		}
		ia.setTransient(false);
		ia.save();
		return ia.getId();
	}

	/**
	 * These fonts are static, so every PDF shares them. generatePDF sets the colours of fontBlue,
	 * fontRed and boldRedFont10 each time it runs, and before that they have the base colour.
	 */
	private static final Font baseFont = FontFactory.getFont(FontFactory.TIMES_ROMAN, 12f, Font.NORMAL);
	private static final Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);
	static final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22, baseBoldFont.getStyle());
	static final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16, baseBoldFont.getStyle());
	static final Font boldFont15 = new Font(baseBoldFont.getFamily(), 15, baseBoldFont.getStyle());
	static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12, baseBoldFont.getStyle());
	static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
	static final Font boldRedFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
	static final Font font10 = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
	static final Font fontBlue = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
	static final Font fontRed = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
	static final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());
	static final Font font5 = new Font(baseFont.getFamily(), 5, baseFont.getStyle());

	/**
	 * The padding, in points, used for nearly every PDF table cell.
	 */
	private static int CELL_PADDING_WIDTH = 9;
	/**
	 * The page counter the Watermark events draw and advance. generatePDF resets it to 1 for each
	 * new document.
	 */
	private int pageNumberForPDF = 1;

	/**
	 * Writes an A4 PDF to getFileName(): title and logo, a header table, one table per checkpoint,
	 * the conclusion, the signatures, a footer, and then a numbered table of checkpoint photos.
	 * Only DocumentException and IOException are caught and logged. Any other exception leaves the
	 * method and fails the worker thread, which posts what=0.
	 */
	private void generatePDF() {

		Document document = new Document(PageSize.A4);
		try {

			PdfWriter wr = PdfWriter.getInstance(document, new FileOutputStream(getFileName()));
			wr.setPageEvent(new Watermark());
			pageNumberForPDF = 1;
			document.open();
			// The usable width is the page width less 72 points. On A4, 595 becomes 523, and every
			// table is locked to that width.
			float documentWidth = document.getPageSize().getWidth() - 72;
			// The title takes 25 parts of the width and the logo 7, so the logo gets about 22
			// percent.
			float[] pretitleWidth = { 25f, 7f };
			PdfPTable preTitleTable = new PdfPTable(pretitleWidth);
			preTitleTable.setTotalWidth(documentWidth);
			preTitleTable.setLockedWidth(true);

			Phrase preTitleTextphrase = new Phrase(titleTV.getText().toString(), new Font(baseBoldFont.getFamily(), 18,
					baseBoldFont.getStyle()));
			PdfPCell preTitleCell = new PdfPCell(preTitleTextphrase);
			preTitleCell.setBorder(0);
			preTitleCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			preTitleTable.addCell(preTitleCell);

			Image preTitleMelnebex = Image.getInstance(getImageStream(getResources(), R.drawable.logo300_normal).toByteArray());
			PdfPCell preTitleCellImage = new PdfPCell(preTitleMelnebex, true);
			preTitleCellImage.setPadding(CELL_PADDING_WIDTH);
			preTitleCellImage.setBorder(0);

			preTitleTable.addCell(preTitleCellImage);
			document.add(preTitleTable);

			// A two-column table. Cells with colspan 2 take a whole row, and the other cells take
			// one column each.
			PdfPTable headerTable = new PdfPTable(2);
			headerTable.setTotalWidth(documentWidth);
			headerTable.setLockedWidth(true);

			Phrase phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.Date).toString() + " : ", boldFont10));
			phrase.add(new Chunk(ia.getDate(), font10));
			PdfPCell cell = new PdfPCell(phrase);
			cell.setPadding(CELL_PADDING_WIDTH);
			headerTable.addCell(cell);

			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.IA12).toString() + " : ", boldFont10));

			phrase.add(new Chunk(ia.getName(), font10));
			cell = new PdfPCell(phrase);
			cell.setColspan(2);
			cell.setPadding(CELL_PADDING_WIDTH);
			headerTable.addCell(cell);

			if (AppConfiguration.CHECK_IASJA_ENABLED) {
				if (AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
					phrase = new Phrase();
					phrase.add(new Chunk(tv_site.getText().toString() + " : ", boldFont10));
					phrase.add(new Chunk(spinner_site.getSelectedItem().toString(), font10));
					cell = new PdfPCell(phrase);
					cell.setPadding(CELL_PADDING_WIDTH);
					headerTable.addCell(cell);

					phrase = new Phrase();
					phrase.add(new Chunk(tv_building.getText().toString() + " : ", boldFont10));
					phrase.add(new Chunk(spinner_builder.getSelectedItem().toString(), font10));
					cell = new PdfPCell(phrase);
					cell.setPadding(CELL_PADDING_WIDTH);
					headerTable.addCell(cell);
				}
			}

			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.location).toString() + " : ", boldFont10));

			String value = HSEQReportsUtils.getValueByDbId("t2", ia.getLocation(), sph);

			phrase.add(new Chunk(value, font10));
			cell = new PdfPCell(phrase);
			cell.setPadding(CELL_PADDING_WIDTH);
			headerTable.addCell(cell);

			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.receiver_of_email).toString() + " : ", boldFont10));

			String receiverFullName = HSEQReportsUtils.getFullNameBySettingId(ia.getSettingIdReceiver(), sph);

			phrase.add(new Chunk(receiverFullName, font10));
			cell = new PdfPCell(phrase);
			cell.setPadding(CELL_PADDING_WIDTH);
			headerTable.addCell(cell);

			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.IA16).toString() + " : ", boldFont10));
			phrase.add(new Chunk(ia.getVariousInformation() != null ? ia.getVariousInformation() : "", font10));
			cell = new PdfPCell(phrase);
			cell.setColspan(2);
			cell.setPadding(CELL_PADDING_WIDTH);
			headerTable.addCell(cell);

			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.IA15).toString() + " : ", boldFont10));

			phrase.add(new Chunk(ia.getParti() != null ? ia.getParti() : "", font10));
			cell = new PdfPCell(phrase);
			cell.setColspan(2);
			cell.setPadding(CELL_PADDING_WIDTH);
			headerTable.addCell(cell);

			document.add(headerTable);

			document.add(new Paragraph("  "));
			fontBlue.setColor(Color.BLUE);
			fontRed.setColor(Color.RED);
			boldRedFont10.setColor(Color.RED);
			// Counts the non-header checkpoints that have a photo, and marks each of their titles
			// with a blue [n]. The photo table at the end numbers photos again, in list order.
			int index = 0;
			for (int i = 0; i < checkpointList.size(); i++) {
				Checkpoint item = checkpointList.get(i);
				if (item.isHeader()) {
					PdfPTable checkpointTable = new PdfPTable(1);
					checkpointTable.setTotalWidth(documentWidth);
					checkpointTable.setLockedWidth(true);

					phrase = new Phrase();
					phrase.add(new Chunk(item.getTitle(), boldFont15));
					cell = new PdfPCell(phrase);
					cell.setPadding(CELL_PADDING_WIDTH);
					checkpointTable.addCell(cell);
					document.add(checkpointTable);
				} else {

					int checkpoint = item.getCheckpoint();
					// Each checkpoint is a two-column table: the title on the left and the status
					// icon on the right. Optional cause and comment rows follow, each as a label
					// cell and a value cell.
					PdfPTable checkpointTable = new PdfPTable(2);
					checkpointTable.setTotalWidth(documentWidth);
					checkpointTable.setLockedWidth(true);

					phrase = new Phrase();
					phrase.add(new Chunk(item.getTitle(), (checkpoint == 2 ? boldRedFont10 : boldFont10)));
					if (item.getImagePath() != null && item.getImagePath().length() > 0) {
						index++;
						phrase.add(new Chunk("  [" + index + "]", fontBlue));
					}
					cell = new PdfPCell(phrase);

					cell.setPadding(CELL_PADDING_WIDTH);
					checkpointTable.addCell(cell);

					// The status cell is eight columns at half the width: one blank column, one
					// icon column and a blank span of six. The icon therefore sits near the left.
					PdfPTable statusTable = new PdfPTable(8);
					statusTable.setTotalWidth(documentWidth / 2);
					statusTable.setLockedWidth(true);

					phrase = new Phrase();
					phrase.add(new Chunk(" ", boldFont10));
					cell = new PdfPCell(phrase);
					cell.setColspan(1);
					cell.setPadding(CELL_PADDING_WIDTH);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setBorder(0);
					statusTable.addCell(cell);

					if (checkpoint == 1) {

						Image image = Image.getInstance(getImageStream(getResources(), R.drawable.yes_selected).toByteArray());
						cell = new PdfPCell(image, true);

					} else if (checkpoint == 2) {
						Image image = Image.getInstance(getImageStream(getResources(), R.drawable.no_selected).toByteArray());
						cell = new PdfPCell(image, true);

					} else if (checkpoint == 3) {
						Image image = Image.getInstance(getImageStream(getResources(), R.drawable.na_selected).toByteArray());
						cell = new PdfPCell(image, true);
					} else if (checkpoint == 4) {
						Image image = Image.getInstance(getImageStream(getResources(), R.drawable.yesno_selected).toByteArray());
						cell = new PdfPCell(image, true);
					} else {
						cell = new PdfPCell(new Phrase(""));
					}
					cell.setBorder(0);
					statusTable.addCell(cell);

					cell = new PdfPCell(new Phrase(""));
					cell.setColspan(6);
					cell.setBorder(0);
					statusTable.addCell(cell);
					checkpointTable.addCell(statusTable);

					// A cause row is added only for a "no" answer with a description. A comment
					// row is added for any non-empty comment, and always for a "no" answer, even
					// an empty one. Both use red text for a "no" answer.
					if (item.getDesc() != null && item.getDesc().length() > 0 && checkpoint == 2) {
						phrase = new Phrase();
						phrase.add(new Chunk(getResources().getString(R.string.AI_Desc_Cause).toString(), (checkpoint == 2) ? boldRedFont10
								: boldFont10));
						cell = new PdfPCell(phrase);

						cell.setPadding(CELL_PADDING_WIDTH);
						checkpointTable.addCell(cell);
						phrase = new Phrase();
						phrase.add(new Chunk(item.getDesc(), ((checkpoint == 2) ? fontRed : font10)));
						cell = new PdfPCell(phrase);
						cell.setPadding(CELL_PADDING_WIDTH);
						checkpointTable.addCell(cell);
					}
					if ((item.getComment() != null && item.getComment().length() > 0) || checkpoint == 2) {
						phrase = new Phrase();
						phrase.add(new Chunk(getResources().getString(R.string.Comments).toString(), (checkpoint == 2) ? boldRedFont10 : boldFont10));
						cell = new PdfPCell(phrase);

						cell.setPadding(CELL_PADDING_WIDTH);
						checkpointTable.addCell(cell);
						phrase = new Phrase();
						phrase.add(new Chunk(item.getComment() == null ? "" : item.getComment(), ((checkpoint == 2) ? fontRed : font10)));
						cell = new PdfPCell(phrase);
						cell.setPadding(CELL_PADDING_WIDTH);
						checkpointTable.addCell(cell);
					}

					document.add(checkpointTable);

				}

			}

			document.add(new Paragraph("  "));
			PdfPTable footerPreTable = new PdfPTable(1);
			footerPreTable.setTotalWidth(documentWidth);
			footerPreTable.setLockedWidth(true);

			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.IA17).toString() + " : ", boldFont10));
			phrase.add(new Chunk("\n\n"));
			phrase.add(new Chunk(ia.getConclusion() != null ? ia.getConclusion() : "", font10));

			cell = new PdfPCell(phrase);
			cell.setPadding(CELL_PADDING_WIDTH);

			footerPreTable.addCell(cell);
			document.add(footerPreTable);

			// The number of extra signatures, counted from the "###"-joined signature2. It decides
			// whether the "other" labels and images appear.
			int others = 0;
			if ((ia.getSignature2() != null && ia.getSignature2().length() > 0)) {
				others = ia.getSignature2().split("###").length;
			}

			float[] columnWidthsSign = { 15f, 15f };
			PdfPTable signTable = new PdfPTable(columnWidthsSign);
			signTable.setTotalWidth(documentWidth);
			signTable.setLockedWidth(true);

			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.AI_Signature).toString(), font10));

			cell = new PdfPCell(phrase);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(0);
			signTable.addCell(cell);

			phrase = new Phrase();
			phrase.add(new Chunk((others > 0) ? getResources().getString(R.string.AI_SignatureOther).toString() : "", font10));

			cell = new PdfPCell(phrase);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(0);
			signTable.addCell(cell);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// signature1 is taken from the image shown in fv1, so it must show a bitmap when the
			// PDF is built. The image is re-encoded as PNG for iText.
			BitmapDrawable bitmapDrawable = (BitmapDrawable) fv1.getDrawable();
			Bitmap bitmap = bitmapDrawable.getBitmap();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			byte[] data = bos.toByteArray();
			Image png1 = Image.getInstance(data);

			cell = new PdfPCell(png1, true);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(0);
			signTable.addCell(cell);

			// The first extra signature sits beside signature1. With none, an empty image fills
			// the cell so the row stays complete.
			if (others > 0) {
				bos = new ByteArrayOutputStream();
				Drawable d = Drawable.createFromPath(ia.getSignature2().split("###")[0]);
				bitmapDrawable = (BitmapDrawable) d;
				bitmap = bitmapDrawable.getBitmap();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
				data = bos.toByteArray();
				Image image2 = Image.getInstance(data);
				cell = new PdfPCell(image2, true);
				cell.setPadding(CELL_PADDING_WIDTH);
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setBorder(0);
				signTable.addCell(cell);
			} else {
				Image imageEmpty = Image.getInstance(getImageStream(getResources(), R.drawable.empty).toByteArray());
				cell = new PdfPCell(imageEmpty, true);
				cell.setPadding(CELL_PADDING_WIDTH);
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setBorder(0);
				signTable.addCell(cell);
			}

			// The remaining extras fill the table two per row, starting at index 1: a label row,
			// then an image row. An odd count pads the last image row with an empty image.
			// Example: four extras put file 0 beside signature1, files 1 and 2 in the next pair of
			// rows, and file 3 beside an empty image.
			if (others > 1) {
				String[] files = ia.getSignature2().split("###");
				for (int i = 1; i < files.length; i += 2) {
					phrase = new Phrase();
					phrase.add(new Chunk(getResources().getString(R.string.AI_SignatureOther).toString(), font10));

					cell = new PdfPCell(phrase);
					cell.setPadding(CELL_PADDING_WIDTH);
					cell.setHorizontalAlignment(Element.ALIGN_LEFT);
					cell.setBorder(0);
					signTable.addCell(cell);

					phrase = new Phrase();
					phrase.add(new Chunk((i + 1) < files.length ? getResources().getString(R.string.AI_SignatureOther).toString() : "", font10));

					cell = new PdfPCell(phrase);
					cell.setPadding(CELL_PADDING_WIDTH);
					cell.setHorizontalAlignment(Element.ALIGN_LEFT);
					cell.setBorder(0);
					signTable.addCell(cell);

					bos = new ByteArrayOutputStream();
					Drawable d = Drawable.createFromPath(files[i]);
					bitmapDrawable = (BitmapDrawable) d;
					bitmap = bitmapDrawable.getBitmap();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
					data = bos.toByteArray();
					Image image2 = Image.getInstance(data);
					cell = new PdfPCell(image2, true);
					cell.setPadding(CELL_PADDING_WIDTH);
					cell.setHorizontalAlignment(Element.ALIGN_LEFT);
					cell.setBorder(0);
					signTable.addCell(cell);

					if ((i + 1) < files.length) {
						bos = new ByteArrayOutputStream();
						d = Drawable.createFromPath(files[i + 1]);
						bitmapDrawable = (BitmapDrawable) d;
						bitmap = bitmapDrawable.getBitmap();
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
						data = bos.toByteArray();
						Image image3 = Image.getInstance(data);
						cell = new PdfPCell(image3, true);
						cell.setPadding(CELL_PADDING_WIDTH);
						cell.setHorizontalAlignment(Element.ALIGN_LEFT);
						cell.setBorder(0);
						signTable.addCell(cell);
					} else {
						Image imageEmpty = Image.getInstance(getImageStream(getResources(), R.drawable.empty).toByteArray());
						cell = new PdfPCell(imageEmpty, true);

						cell.setPadding(CELL_PADDING_WIDTH);
						cell.setHorizontalAlignment(Element.ALIGN_LEFT);
						cell.setBorder(0);
						signTable.addCell(cell);
					}
				}
			}

			document.add(signTable);

			document.add(new Paragraph("  "));
			document.add(new Paragraph("  "));
			document.add(new Paragraph(getResources().getString(R.string.bottomPDF).replace("«APP NAME»", AppConfiguration.APP_NAME), font8));

			// Photos are listed only when at least one checkpoint has one. The number column takes
			// 0.4 parts of the width and the photo 2. Each photo is read from the files path with
			// ".jpg" added.
			if (index > 0) {
				document.add(new Paragraph("  "));
				document.add(new Paragraph("  "));
				float[] pictureWidths = { .4f, 2 };
				PdfPTable pictureTable = new PdfPTable(pictureWidths);
				int count = 0;
				for (int i = 0; i < checkpointList.size(); i++) {
					Checkpoint item = checkpointList.get(i);
					if (item.getImagePath() != null && item.getImagePath().length() > 0) {
						count++;
						phrase = new Phrase();
						phrase.add(new Chunk("   [" + count + "] : ", fontBlue));
						cell = new PdfPCell(phrase);
						cell.setPadding(CELL_PADDING_WIDTH);
						cell.setHorizontalAlignment(Element.ALIGN_LEFT);
						cell.setBorder(0);
						pictureTable.addCell(cell);

						Image png2 = Image.getInstance(CommonUtil.getFilesPath(IAActivity.this) + item.getImagePath() + ".jpg");
						cell = new PdfPCell(png2, true);
						cell.setPadding(3);
						cell.setBorder(0);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						pictureTable.addCell(cell);
					}
				}

				document.add(pictureTable);
			}

		} catch (DocumentException de) {
			Log.d("PDF", de.getMessage());
		}

		catch (IOException ioe) {
			Log.d("PDF", ioe.getMessage());
		}
		// The document is closed even after a logged DocumentException or IOException, so the file
		// that was written is finished.
		document.close();
	}

	/**
	 * The PDF goes in an "HSEQ Report" folder under the files path, which is created if missing.
	 * The name is built from the filtered title and the date text, and then the whole name is
	 * filtered again. The same inputs always give the same path, which is how sendEmail finds the
	 * file generatePDF wrote.
	 */
	private String getFileName() {
		String path = CommonUtil.getFilesPath(IAActivity.this) + "/HSEQ Report/";
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		String fileName = "IA " + CommonUtil.filterFileName(titleTV.getText().toString()) + " "
				+ editTextDate.getText().toString() + ".pdf";
		return path + CommonUtil.filenameFilter(fileName);
	}

	/**
	 * Builds a path in the same folder as getFileName, ending in ".xml". Here the whole name is
	 * not passed through filenameFilter.
	 */
	private String getXMLFileName() {
		String path = CommonUtil.getFilesPath(IAActivity.this) + "/HSEQ Report/";
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		String fileName = "IA " + CommonUtil.filterFileName(titleTV.getText().toString()) + " "
				+ editTextDate.getText().toString() + ".xml";
		return path + fileName;
	}

	/**
	 * Decodes a drawable resource and encodes it as PNG, the form iText's Image.getInstance takes
	 * here. PNG is lossless, so the quality value of 100 has no effect.
	 */
	private static ByteArrayOutputStream getImageStream(Resources res, int drawableId) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Bitmap bitmap = BitmapFactory.decodeResource(res, drawableId);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		return bos;
	}

	/**
	 * A page-event helper that adds a page number and two copies of the watermark logo at the end
	 * of every page. Both are drawn under the page content.
	 */
	class Watermark extends PdfPageEventHelper {
		@Override
		public void onEndPage(PdfWriter writer, Document document) {
			try {

				// The page number is drawn at x=290, y=18 in points, under the page content. The
				// counter rises once per finished page and is reset to 1 before document.open() in
				// generatePDF.
				ColumnText.showTextAligned(writer.getDirectContentUnder(), Element.ALIGN_CENTER,
						new Phrase(pageNumberForPDF + "", boldFont12), 290, 18, 0);

				pageNumberForPDF++;

				// A new watermark image is decoded for each page.
				Image image = Image.getInstance(getImageStream(getResources(), no.melnebex.mellorautils.R.drawable.logo_watermark).toByteArray());

				float width = image.getWidth();

				// The cast applies to the difference before the division by 2, so the logo is
				// centred to a whole point. Example: a 595-point page and a 200-point image give
				// (int)395 / 2 = 197.
				float x = (int) (document.getPageSize().getWidth() - width) / 2;

				// The two copies sit at heights 500 and 200 points from the bottom of the page, at
				// the same x.
				image.setAbsolutePosition(x, 500);
				image.setAlignment(Element.ALIGN_CENTER);
				writer.getDirectContentUnder().addImage(image);

				image = Image.getInstance(getImageStream(getResources(), no.melnebex.mellorautils.R.drawable.logo_watermark).toByteArray());
				image.setAbsolutePosition(x, 200);
				writer.getDirectContentUnder().addImage(image);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

}
