/*
 * Shows one checkpoint at a time from a list handed in by the caller. The user answers it with one
 * of four buttons, picks a cause, writes a comment, attaches a photo and steps back and forth
 * through the list. Each move copies the screen's edits into the current Checkpoint and stores it,
 * and leaving returns the whole list as the activity result. A No answer can start a quick report,
 * which is filled from the checkpoint, the parent IA and stored settings, serialized to JSON and
 * opened in QuickReportActivity. A LoadThread variant builds the same report off the main thread
 * and reports back through mHandler, which then uploads any images.
 */
package com.melnebex.hseq.ia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Checkpoints;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.melnebex.hseq.reports.models.DynamicReport;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Handles the answer, navigation, help and image clicks itself through onClick; the back, comment
 * and quick report views get their own anonymous listeners in onCreate.
 */
public class CheckpointActivity extends BaseHSEQActivity implements
		View.OnClickListener {

	private TextView titleTV;
	
	private TextView checkpointTitleTV;
	
    private ImageButton buttonYes;
	
    private ImageButton buttonNo;
	
    private ImageButton buttonYesNo;

    private ImageButton buttonNa;
	
    private ImageButton buttonPre;
	
    private ImageButton buttonNext;
	
    private ImageButton imageButton;
	
    private ImageButton buttonHelp;
	
    private ImageView imageView;
	
    private EditText commentET;
	
    private LinearLayout linearLayoutCause;

    private LinearLayout linearLayoutComments;

	private FrameLayout imageFrame;
	
	/**
	 * Parcel from the launching intent; its list and starting index seed checkpointList and index.
	 */
	private Checkpoints checkpoints;
	
	private Spinner spinner;
	
	/**
	 * Size of the list at launch, used to show "(n/total)" in the title.
	 */
	private int total;
	
	/**
	 * Zero-based position of current in checkpointList; Next and Previous move it by one and
	 * checkPreNextButtons keys the button states off it.
	 */
	private int index;
	
	private IA ai;
	
	private String iaTitle;
	
	private String iaDate;
	
	private Report report;
	
	/**
	 * The same list object is handed back in back(), so answers saved into its entries reach the
	 * caller.
	 */
	private List<Checkpoint> checkpointList;
	
	/**
	 * The checkpoint on screen; every edit, image path and save goes to this object until Next or
	 * Previous replaces it.
	 */
	private Checkpoint current;

    /**
     * Server id parsed from the add response in getData; mHandler passes it to the upload as a
     * string.
     */
    private int rId;

    /**
     * Report fields for index 3, filled by dbId and reused by postString to add one form field per
     * item.
     */
    private List<ReportItem> reportItemList;
	
	/**
	 * Dismissed from mHandler and the upload callbacks when it is set.
	 */
	private AlertDialog mProgressDialog;

    private int aiType;

    /**
     * Request codes for startActivityForResult; onActivityResult tells the returning activity
     * apart by these values.
     */
    private final int CAPTURE_IMAGE = 1;
	
	private final int SELECT_IMAGE = 2;
	
	private final int PHOTORESOULT = 5;
	
	private final int EDIT_PHOTO = 6;
	
	private final int GET_LARGETEXT1 = 11;

    private Button quickReportsButton;
	
	/**
	 * Created on the thread that builds the activity, so LoadThread's messages are handled there.
	 * Message 1 means the report was built and saved, 0 means it failed and 2 marks the report's
	 * upload state as 2.
	 */
	Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// On success, images are uploaded before the success dialog; only a successful upload
			// calls sendSuccess.
			if (msg.what == 1) {
				if (!StringUtils.isEmpty(report.getImagePath1())) {
					List<String> imageList = new ArrayList<String>();
					if (!StringUtils.isEmpty(report.getImagePath1())) {
						// Several image paths can sit in one field joined by "###"; for example
						// "a.jpg###b.jpg" becomes a two-item list. The copy into a new ArrayList
						// gives a resizable list.
						List<String> strList = Arrays.asList(report.getImagePath1().split("###"));
						imageList = new ArrayList<String>(strList);
					}
					// rId comes from getData, so it holds the server id only if LoadThread posted
					// the report first.
					NetworkService.getInstance().uploadFiles(imageList, CheckpointActivity.this, ""+rId, "quick","enclosure",new NetworkService.OnUploadFilesListener() {
						@Override
						public void onSuccess(String images) {
							sendSuccess();
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
						}

						@Override
						public void onError(String error) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
						}
					});

				} else {
					sendSuccess();
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
				}

			} else if (msg.what == 0) {
				// Shown when LoadThread caught any exception, including a failed post in getData.
				new SweetAlertDialog(CheckpointActivity.this, SweetAlertDialog.WARNING_TYPE)
						.setTitleText("Commit failed, please retry!")
						.setConfirmText(getResources().getString(R.string.OK))
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								sweetAlertDialog.dismiss();
							}
						})
						.show();
			} else if (msg.what == 2) {
				report.setUpload(2);
			}
			// For message 1 the dialog is left open, because the upload callbacks or the no-image
			// branch dismiss it once that work ends.
			if (mProgressDialog != null && msg.what != 1) {
				mProgressDialog.dismiss();
			}
		}
	};
	
	/**
	 * initUI dereferences current and ai, so the launching intent must carry both the
	 * "checkpoints" and the "ai" extras.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ai_checkpoint_activity);
		
		// Picks the starting checkpoint; for example an index of 2 in a 5-item list opens the
		// third item, and total becomes 5.
		if (getIntent().getExtras() != null && getIntent().getExtras().get("checkpoints") != null) {
			checkpoints = (Checkpoints)getIntent().getExtras().get("checkpoints");
			checkpointList = checkpoints.getCheckpoints();
			index = checkpoints.getIndex();
			total = checkpointList.size();
			current = checkpointList.get(index);
		}
		
		if (getIntent().getExtras() != null && getIntent().getExtras().get("ai") != null) {
			ai = (IA)getIntent().getExtras().get("ai");
		}

        if (getIntent().getExtras() != null && getIntent().getExtras().get("aiType") != null) {
            aiType = (Integer)getIntent().getExtras().get("aiType");
        }
		
		if (getIntent().getExtras() != null && getIntent().hasExtra("date")) {
			iaDate = getIntent().getStringExtra("date");
		}
		
		if (getIntent().getExtras() != null && getIntent().hasExtra("title")) {
			iaTitle = getIntent().getStringExtra("title");
		}
		
		// back() saves and sets the result before finish(), so the caller gets the updated list.
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
				finish();
			}
		});
		
		titleTV = (TextView)findViewById(R.id.TextViewTitle);
		checkpointTitleTV = (TextView)findViewById(R.id.tvCheckpointTitle);
		linearLayoutCause = (LinearLayout)findViewById(R.id.LinearLayoutCause);
		linearLayoutComments = (LinearLayout)findViewById(R.id.LinearLayoutComments);
		imageFrame = (FrameLayout)findViewById(R.id.FrameLayout1);
		
		spinner = (Spinner)this.findViewById(R.id.spinnerCause);
		ArrayAdapter<CharSequence> spAdapter = 
				ArrayAdapter.createFromResource(this, R.array.Cause, android.R.layout.simple_spinner_item);
		spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spAdapter);
		
		commentET = (EditText)findViewById(R.id.editTextComments);
		// Comments are edited in LargeTextActivity rather than inline; the text comes back under
		// "value" with request code GET_LARGETEXT1.
		commentET.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CheckpointActivity.this, LargeTextActivity.class);
				intent.putExtra("title", getResources().getString(R.string.Comments));
				intent.putExtra("value", commentET.getText().toString());
				startActivityForResult(intent, GET_LARGETEXT1);
			}
		});

		buttonYes = (ImageButton)findViewById(R.id.checkpointYes);
		buttonYesNo = (ImageButton)findViewById(R.id.checkpointYesNo);
		buttonNo = (ImageButton)findViewById(R.id.checkpointNo);
		buttonNa = (ImageButton)findViewById(R.id.checkpointNa);
		buttonPre = (ImageButton)findViewById(R.id.ImageButtonPre);
		buttonNext = (ImageButton)findViewById(R.id.ImageButtonNext);
		imageButton = (ImageButton)findViewById(R.id.ImageButton1);
		buttonHelp = (ImageButton)findViewById(R.id.buttonHelp);
		
		buttonYes.setOnClickListener(this);
		buttonYesNo.setOnClickListener(this);
		buttonNo.setOnClickListener(this);
		buttonNa.setOnClickListener(this);
		buttonPre.setOnClickListener(this);
		buttonNext.setOnClickListener(this);
		imageButton.setOnClickListener(this);
		buttonHelp.setOnClickListener(this);

        imageView = (ImageView)findViewById(R.id.imageView1);
        imageView.setOnClickListener(this);

        quickReportsButton = (Button)this.findViewById(R.id.buttonQuickReports);
        // Each pick builds a fresh Report, replacing any earlier one. The dialog's closed flag
        // becomes the report status "Closed" or "Open", which postString later sends as
        // HrReport[status].
        quickReportsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckpointQuickreportDialog quickReportDialog = new CheckpointQuickreportDialog(v.getContext());
                quickReportDialog.setListener(new CheckpointQuickreportDialog.QuickreportListener() {
                    @Override
                    public void onQuickreportSelected(boolean isClosed) {
                        report = new Report();
                        report.setAttr2(isClosed ? "Closed" : "Open");
                        sendReportToHseqreports();
                    }});
                quickReportDialog.show();
            };
        });

		// init display image layout
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Sizes the thumbnail to a third of the screen width less 30 px; on a 1080 px wide screen
		// that is 360 - 30 = 330, a 330 x 330 px square.
		int width = dm.widthPixels/3;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width-30, width-30);
		imageView.setLayoutParams(lp);

		// initUI needs the views looked up above, so it must run after them.
		initUI();
		
		hideKeyboard();
	}
	
	/**
	 * Redraws the whole screen from current and index. It runs at start and after each Next or
	 * Previous, and keeps no state of its own.
	 */
	private void initUI(){
		
		// A header row only labels a group, so it shows no answer buttons, photo, cause or
		// comments, only its title and optional help.
		if(current.isHeader()){
			buttonYes.setVisibility(View.GONE);
			buttonYesNo.setVisibility(View.GONE);
			buttonNo.setVisibility(View.GONE);
			buttonNa.setVisibility(View.GONE);
			imageFrame.setVisibility(View.GONE);
			linearLayoutCause.setVisibility(View.GONE);
			linearLayoutComments.setVisibility(View.GONE);
            quickReportsButton.setVisibility(View.GONE);
		}
		else{
			buttonYes.setVisibility(View.VISIBLE);
            buttonYesNo.setVisibility(View.GONE);
			buttonNo.setVisibility(View.VISIBLE);
			buttonNa.setVisibility(View.VISIBLE);
			imageFrame.setVisibility(View.VISIBLE);
			linearLayoutCause.setVisibility(View.VISIBLE);
			linearLayoutComments.setVisibility(View.VISIBLE);
            // The YesNo button is hidden here on every non-header row, even though a saved answer
            // of 4 still gets its selected drawable below.
            quickReportsButton.setVisibility(
                    AppConfiguration.CREATE_QUICKRPORT_FROMSJAIA?View.VISIBLE:View.GONE);
		}
		if(current.getTooltip()!=null && current.getTooltip().length()>0){
			buttonHelp.setVisibility(View.VISIBLE);
		} else{
			buttonHelp.setVisibility(View.GONE);
		}
		checkpointTitleTV.setText(current.getTitle());
		commentET.setText(current.getComment());
		spinner.setSelection(current.getCpIndex());
        // Whatever the branches above chose, the quick report button ends up visible only when the
        // saved answer is 2 (No).
        quickReportsButton.setVisibility(View.GONE);
		// Answer codes are 1 Yes, 2 No, 3 N/A and 4 YesNo, matching onClick. Any other value, such
		// as 0 for unanswered, shows no button as selected. The cause row is shown only for No.
		if(current.getCheckpoint()==1){
			buttonYes.setImageResource(R.drawable.yes_selected);
            buttonYesNo.setImageResource(R.drawable.yesno);
            buttonNo.setImageResource(R.drawable.no);
			buttonNa.setImageResource(R.drawable.na);
			linearLayoutCause.setVisibility(View.GONE);
		}
		else if(current.getCheckpoint()==2){
            buttonYes.setImageResource(R.drawable.yes);
            buttonYesNo.setImageResource(R.drawable.yesno);
            buttonNo.setImageResource(R.drawable.no_selected);
            quickReportsButton.setVisibility(View.VISIBLE);
			buttonNa.setImageResource(R.drawable.na);
			linearLayoutCause.setVisibility(View.VISIBLE);
		}
		else if(current.getCheckpoint()==3){
            buttonYes.setImageResource(R.drawable.yes);
            buttonYesNo.setImageResource(R.drawable.yesno);
            buttonNo.setImageResource(R.drawable.no);
			buttonNa.setImageResource(R.drawable.na_selected);
			linearLayoutCause.setVisibility(View.GONE);
		}
		else if(current.getCheckpoint()==4){
            buttonYes.setImageResource(R.drawable.yes);
            buttonYesNo.setImageResource(R.drawable.yesno_selected);
            buttonNo.setImageResource(R.drawable.no);
            buttonNa.setImageResource(R.drawable.na);
            linearLayoutCause.setVisibility(View.GONE);
        }
        else{
            buttonYes.setImageResource(R.drawable.yes);
            buttonYesNo.setImageResource(R.drawable.yesno);
            buttonNo.setImageResource(R.drawable.no);
            buttonNa.setImageResource(R.drawable.na);
            linearLayoutCause.setVisibility(View.GONE);
        }

		// Builds a title such as "Site check (3/10)" when index is 2 and total is 10.
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(ai.title)
				.append(" (")
				.append(index+1)
				.append("/")
				.append(total)
				.append(")");
		titleTV.setText(sbBuffer.toString());
		
		// An image path is a bare file name; the files path and ".jpg" are added here, so
		// "ai_7_12" becomes <files path>ai_7_12.jpg.
		if(current.getImagePath() != null && current.getImagePath().length() > 0){
			imageView.setVisibility(View.VISIBLE);
			imageButton.setVisibility(View.GONE);
			String filesPath = CommonUtil.getFilesPath(this);
			String path = filesPath + current.getImagePath() + ".jpg";
			File file = new File(path);
			
			try {
				// A missing or unreadable file decodes to null, which clears the image view.
				imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
			} catch (Exception e) {
				Log.d("getBitmap", e.getMessage());
			}
		}
		else{
			imageView.setVisibility(View.GONE);
			imageView.setImageBitmap(null);
			imageButton.setVisibility(View.VISIBLE);
		}
		// Must run after index changes, so the first and last items disable Previous and Next.
		checkPreNextButtons();
        // Any checkpoint with a positive id is marked non-transient whenever it is shown or left.
        // The same rule appears in back() and in both navigation branches.
        if (current.getId() > 0) current.setTransient(false);
	}
	
	/**
	 * Only the first back key event saves, so holding the key does not repeat back(). The
	 * superclass then handles the key as usual.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			back();
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Order matters: the on-screen edits go into current before it is stored, and only then is the
	 * result built.
	 */
	private void back(){
        if (current.getId() > 0) current.setTransient(false);
        saveEditView();
		current.save();
		Intent returnIntent = new Intent();
		// The returned parcel always carries index 0 and the full list, whatever item the user was
		// on.
		returnIntent.putExtra("checkpoints", new Checkpoints(checkpointList, 0));
		this.setResult(RESULT_OK, returnIntent);
	}
	
	/**
	 * With one item, index 0 disables both buttons. With three items, index 2 enables Previous and
	 * disables Next. Any middle index enables both.
	 */
	private void checkPreNextButtons(){
		if(index==0){
			buttonPre.setEnabled(false);
			buttonNext.setEnabled(checkpointList.size() > 1);
		}
		else if(index==(checkpointList.size()-1)){
			buttonPre.setEnabled(true);
			buttonNext.setEnabled(false);
		}
		else{
			buttonPre.setEnabled(true);
			buttonNext.setEnabled(true);
		}
	}

	/**
	 * Answer buttons set current's code and swap drawables at once, but nothing is stored until
	 * navigation or back() calls save().
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImageButton1:
			addImage();
			break;
		case R.id.ImageButtonNext:
			// Edits are saved into the old current, and it is stored, before index moves. After
			// that, current points to the new checkpoint.
			saveEditView();
			current.save();
			// After index++, the new current is stored at once, then removed and put back at the
			// same position, so the list keeps its order and size.
			index++;
			if(index < checkpointList.size()){
				current = checkpointList.get(index);
                if (current.getId() > 0) current.setTransient(false);
                current.save();
                checkpointList.remove(index);
				checkpointList.add(index, current);
				initUI();
			}
			break;
		case R.id.ImageButtonPre:
			saveEditView();
			current.save();
			index--;
			// Mirrors the Next branch one step back: the old current is saved first, then the
			// earlier item becomes current, is stored and the screen redrawn.
			if(index >= 0){
				current = checkpointList.get(index);
                if (current.getId() > 0) current.setTransient(false);
                current.save();
                checkpointList.remove(index);
                checkpointList.add(index, current);
				initUI();
			}
			break;
		case R.id.buttonHelp:
			Intent webIntent = new Intent(this, WebActivity.class);
			// The tooltip text is passed as HTML for WebActivity to render.
			webIntent.putExtra("html", current.tooltip);
			this.startActivity(webIntent);
			break;
		// Yes, N/A and YesNo hide the cause row and reset the spinner to its first entry, so no
		// stale cause is saved with them. Only No keeps the chosen cause.
		case R.id.checkpointYes:
            quickReportsButton.setVisibility(View.GONE);
			current.setCheckpoint(1);
			buttonYes.setImageResource(R.drawable.yes_selected);
            buttonYesNo.setImageResource(R.drawable.yesno);
            buttonNo.setImageResource(R.drawable.no);
			buttonNa.setImageResource(R.drawable.na);
			linearLayoutCause.setVisibility(View.GONE);
			spinner.setSelection(0);
			break;
		// No is the only answer that shows the cause row and the quick report button.
		case R.id.checkpointNo:
            quickReportsButton.setVisibility(View.VISIBLE);
			current.setCheckpoint(2);
			buttonYes.setImageResource(R.drawable.yes);
            buttonYesNo.setImageResource(R.drawable.yesno);
            buttonNo.setImageResource(R.drawable.no_selected);
			buttonNa.setImageResource(R.drawable.na);
			linearLayoutCause.setVisibility(View.VISIBLE);
			break;
		case R.id.checkpointNa:
            quickReportsButton.setVisibility(View.GONE);
			current.setCheckpoint(3);
			buttonYes.setImageResource(R.drawable.yes);
            buttonYesNo.setImageResource(R.drawable.yesno);
            buttonNo.setImageResource(R.drawable.no);
			buttonNa.setImageResource(R.drawable.na_selected);
			linearLayoutCause.setVisibility(View.GONE);
			spinner.setSelection(0);
			break;
		case R.id.checkpointYesNo:
            quickReportsButton.setVisibility(View.GONE);
            current.setCheckpoint(4);
            buttonYes.setImageResource(R.drawable.yes);
            buttonYesNo.setImageResource(R.drawable.yesno_selected);
            buttonNo.setImageResource(R.drawable.no);
            buttonNa.setImageResource(R.drawable.na);
            linearLayoutCause.setVisibility(View.GONE);
            spinner.setSelection(0);
            break;
		case R.id.imageView1:
			editImage();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Copies the spinner text, its position and the comment into current; the position lets initUI
	 * restore the spinner later.
	 */
	private void saveEditView(){
		current.setDesc(spinner.getSelectedItem().toString());
		current.setCpIndex(spinner.getSelectedItemPosition());
		current.setComment(commentET.getText().toString());
	}
	
	/**
	 * With an image, offers delete, edit in PhotoEditor or replace; without one, it goes straight
	 * to the add dialog.
	 */
	private void editImage() {
		if(current.getImagePath() != null && current.getImagePath().length() > 0){
			new AlertDialog.Builder(CheckpointActivity.this)
			.setNegativeButton(R.string.delete, 
				new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					imageButton.setVisibility(View.VISIBLE);
					imageView.setImageBitmap(null);
					// Clears the path on the list entry at index, which is the same object as
					// current, so the next save stores the image as removed. The JPEG file itself
					// stays on disk.
					checkpointList.get(index).setImagePath(null);
					imageView.setVisibility(View.GONE);
					// Blanks a stored preference whose key is PIC_PATH1 with the position
					// appended, for example PIC_PATH1 + "4" for index 4.
					sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "");
					sph.commit();

				}
			})
			.setNeutralButton(R.string.editImage, 
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String filesPath = CommonUtil.getFilesPath(CheckpointActivity.this);
					String path = filesPath + current.getImagePath() + ".jpg";
					
					// PhotoEditor gets the full path; its result comes back as EDIT_PHOTO and is
					// read from the "_edit" sibling file.
					Intent intents = new Intent(CheckpointActivity.this, PhotoEditor.class);
					intents.putExtra("filepath", path);
					startActivityForResult(intents, EDIT_PHOTO);
				}
			})
			.setPositiveButton(R.string.change, 
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					addImage();
				}
			})
			.show();
		}
		else{
			addImage();
		}
	}

	/**
	 * Offers gallery or camera; the result arrives in onActivityResult as SELECT_IMAGE or
	 * CAPTURE_IMAGE.
	 */
	private void addImage() {
		new AlertDialog.Builder(CheckpointActivity.this)
		.setNegativeButton(R.string.select_picture, 
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // The gallery result is read from data.getData() in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, SELECT_IMAGE);
				}
		})
		.setPositiveButton(R.string.take_picture, 
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Without a camera the user gets a toast and no capture starts.
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File file = new File(FileUtils.getFileDir(CheckpointActivity.this));
					File saveFile = new File(file.getPath(), "Pic.jpg");
					// The folder and an empty Pic.jpg are created before capture; the
					// CAPTURE_IMAGE branch later reads that same fixed file.
					if(!file.exists()) file.mkdirs();
					if(!saveFile.exists()){
						try {
							saveFile.createNewFile();
						} catch (IOException e) {
							Log.d("", e.getMessage());
						}
					}
					// Every capture targets the same Pic.jpg, so each new photo overwrites the
					// previous temporary one before it is copied to the checkpoint's own file.
					FileUtils.startActionCapture(CheckpointActivity.this, saveFile, CAPTURE_IMAGE);
				} else {
					Toast.makeText(getBaseContext(), "Camera is not available", Toast.LENGTH_LONG).show();
				}
			}
		})
		.show();
	}

	/**
	 * Starts a square crop of uri, written to .hseq/Temp.jpg under the files path, and handled as
	 * PHOTORESOULT.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		File file = new File(CommonUtil.getFilesPath(CheckpointActivity.this) + "/.hseq");
		File saveFile = new File(file.getPath(), "Temp.jpg");
		intent.putExtra("output", FileUtils.getUriForFile(this, saveFile));
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Output side is the screen width less 20 px; a 1080 px wide screen gives a 1060 x 1060
		// crop.
		int width = dm.widthPixels-20;
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", width);
		intent.putExtra("scale", true);
		startActivityForResult(intent, PHOTORESOULT);
	}
	
	/**
	 * Branches on the request code; edit and comment results return early, and the capture branch
	 * runs before the null-data check.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Handled whatever the result code is, so cancelling the editor still reloads and rewrites
		// the checkpoint's image.
		if(requestCode == EDIT_PHOTO) {
            // capture the bitmap of the editor
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inInputShareable = true;
            try {
                String filesPath = CommonUtil.getFilesPath(this);
                String path = filesPath + current.getImagePath() + ".jpg";
                // Prefers the editor's "_edit" copy; for example ai_7_12.jpg becomes
                // ai_7_12_edit.jpg. If that copy is absent, it falls back to the original.
                Bitmap bitmap = BitmapFactory.decodeFile(path.replace(".jpg", "_edit.jpg"), options);
                if (bitmap == null) bitmap = BitmapFactory.decodeFile(path, options);
                imageView.setImageBitmap(bitmap);
                // Rewrites the base JPEG from the shown bitmap and deletes the "_edit" copy, so
                // later loads need only the base name.
                saveBitmapForArchive(bitmap, current.getImagePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
		else if (requestCode == GET_LARGETEXT1 && resultCode == RESULT_OK) {
			commentET.setText(data.getExtras().get("value").toString());
			return;
		}
		
		// The capture branch uses the fixed Pic.jpg file, not data, so it runs before the null
		// check that guards the gallery and crop branches.
		if (requestCode == CAPTURE_IMAGE && resultCode == RESULT_OK)
		{
			try {
				File file = new File(FileUtils.getFileDir(this));
				File saveFile = new File(file.getPath(), "Pic.jpg");

                Bitmap cameraBitmap = DisplayUtils.getInstance().getBitmapFromCameraFile(saveFile);

				// Names the image after the IA id and the checkpoint's dbId; for example IA 7 and
				// dbId 12 give "ai_7_12". A new photo for that checkpoint overwrites the same
				// file.
				current.setImagePath("ai_" + ai.getId() + "_" + current.getDbId());
				saveBitmapForArchive(cameraBitmap, current.getImagePath());
				
				imageView.setImageBitmap(cameraBitmap);
				imageView.setVisibility(View.VISIBLE);
				imageButton.setVisibility(View.GONE);
			} catch (Exception e) {
				Log.d("", e.getMessage());
			}
		}
		
		// Gallery and crop results both need data, so a null data ends the method here.
		if (data == null) {
			return;
		}
		
		if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK) {
            Uri filePath = data.getData();

            Bitmap bitmap = DisplayUtils.getInstance().getBitmapFromGalleryUri(this, filePath);

            current.setImagePath("ai_" + ai.getId() + "_" + current.getDbId());
            saveBitmapForArchive(bitmap, current.getImagePath());
			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(View.VISIBLE);
			imageButton.setVisibility(View.GONE);
		}
		else if(requestCode == PHOTORESOULT) {
			// Only needs data to be non-null; it then reads the cropped Temp.jpg file that
			// startPhotoZoom asked for.
			try {
				File file = new File(CommonUtil.getFilesPath(CheckpointActivity.this) + "/.hseq");
				File saveFile = new File(file.getPath(), "Temp.jpg");
				
				Bitmap photo = BitmapFactory.decodeStream(new FileInputStream(saveFile));
				current.setImagePath("ai_" + ai.getId() + "_" + current.getDbId());
				saveBitmapForArchive(photo, current.getImagePath());
				imageView.setImageBitmap(photo);
				imageView.setVisibility(View.VISIBLE);
				imageButton.setVisibility(View.GONE);
			} catch (Exception e) {
				Log.d("", e.getMessage());
			}
		}
	}
	
	/**
	 * Writes bmp as a full-quality JPEG named filename plus ".jpg" in the files folder, making the
	 * folder if needed. Any failure, including a null bitmap, is caught and logged.
	 */
	private void saveBitmapForArchive(Bitmap bmp, String filename) {
		try {
			String filesPath = CommonUtil.getFilesPath(CheckpointActivity.this);
			File directory = new File(filesPath);
			if ( !directory.exists() ) {
				directory.mkdirs();
			}
			String path = directory.getPath() 
					+ File.separator
					+ filename
					+ ".jpg";
			// The old editor copy is removed first, so the EDIT_PHOTO reload does not pick up an
			// outdated "_edit" file over this new image.
			File editedPhoto = new File(path.replace(".jpg", "_edit.jpg"));
			editedPhoto.delete();
			
			FileOutputStream fOut = new FileOutputStream(new File(path)); 
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch(Exception e) {
			Log.e("Could not save", e.toString());
		}
	}
	
	/**
	 * Walks back from index to the nearest header row. For example, with [header "Fire", item,
	 * item] and index 2 it returns "Fire - ". An empty header title returns "", and no header
	 * before index also returns "".
	 */
	private String getHeadline() {
		int i = index;
		while (i >= 0) {
			Checkpoint it = checkpointList.get(i);
			if (it.isHeader()) {
				String headline = it.getTitle();
				return headline.length() > 0 ? headline + " - " : headline;
			} else {
				i--;
			}
		}
		return "";
	}
	
	/**
	 * Stores the report and returns its id.
	 */
	private int saveReport()
	{
		report.save();
		return report.getId();
	}

    /**
     * Runs on the UI thread: fills the new report and its items, stores it, then opens
     * QuickReportActivity with it. Nothing is sent to the server here.
     */
    public void sendReportToHseqreports(){
        report.setInProgress();

        //set the TypeId to 1649
        report.setType_id("1649");
        report.setIndexOfReport(3);
        report.setReceiverMailSettingId(ai.getSettingIdReceiver());
        report.setReceiverMailAddress(ai.getEmailAddressReceiver());
        report.setType(getResources().getString(R.string.form3));

        if (current.getImagePath() != null && current.getImagePath().length() > 0) {
            String filesPath = CommonUtil.getFilesPath(this);
            String path = filesPath + current.getImagePath() + ".jpg";
            report.setImagePath1(path);
        }

        // Loads the field list for report index 3, the same index given to setIndexOfReport above.
        reportItemList = DynamicReport.getReportItemListByIndex(this, 3);

        // Fills fields by dbId; any dbId not matched below keeps the value it was loaded with.
        for (int i = 0; i < reportItemList.size(); i++)
        {
            final ReportItem item = reportItemList.get(i);
            if (item.getDbId().equals("t1"))
            {
                SimpleDateFormat sdf = null;

                // A date-type field gets "dd.MM.yyyy" and any other type adds "HH:mm". The same
                // string becomes the report date.
                if (item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date) {
                    sdf = new SimpleDateFormat("dd.MM.yyyy");
                }
                else{
                    sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                }

                item.setValue(sdf.format(new Date()));

                report.setDate(item.getValue());
            }
            else if (item.getDbId().equals("t11"))
            {
                // Joins the two stored settings with one space between them.
                item.setValue(sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2));
            }
            else if (item.getDbId().equals("t2"))
            {
                item.setValue(ai.getLocation()!=null?ai.getLocation():"");
            } else if (item.getDbId().equals("t36")){
                item.setValue(ai.getTitle());
            } else if (item.getDbId().equals("t37")){
                item.setValue(ai.getCompany()!=null?ai.getCompany():"");
            } else if (item.getDbId().equals("t38")){
                item.setValue(ai.getDepartment()!=null?ai.getDepartment():"");
            } else if (item.getDbId().equals("t39")){
                item.setValue(ai.getVariousInformation()!=null?ai.getVariousInformation():"");
            } else if (item.getDbId().equals("t40")){
                // Prefixes the nearest header, so a checkpoint "Exits clear" under header "Fire"
                // gives "Fire - Exits clear".
                item.setValue(getHeadline() + current.getTitle());
            } else if (item.getDbId().equals("t41")){
                item.setValue(commentET.getText().toString());
            }
        }

        // The filled item list travels as JSON inside the report, so QuickReportActivity gets
        // every field value with it.
        String json = new Gson().toJson(reportItemList);
        report.setJson(json);

        saveReport();

        // The report must already be stored by saveReport, because it travels to
        // QuickReportActivity as an extra.
        Intent quickReportIntent = new Intent(CheckpointActivity.this, QuickReportActivity.class);
        quickReportIntent.putExtra("report", report);
        startActivity(quickReportIntent);
    }

    /**
     * Builds the same report as sendReportToHseqreports without opening a screen. It may post it
     * to the server, then tells mHandler the outcome.
     */
    private class LoadThread implements Runnable {
        public void run() {
            Message msg = new Message();
            try {
                // Works on the report field, so a Report must already be assigned before this
                // runs.
                report.setInProgress();

                report.setType_id("1649");
                report.setIndexOfReport(3);
                report.setReceiverMailSettingId(ai.getSettingIdReceiver());
                report.setReceiverMailAddress(ai.getEmailAddressReceiver());
                report.setType(getResources().getString(R.string.form3));

                if (current.getImagePath() != null && current.getImagePath().length() > 0) {
                    String filesPath = CommonUtil.getFilesPath(CheckpointActivity.this);

                    String path = filesPath + current.getImagePath() + ".jpg";
                    report.setImagePath1(path);
                }


                reportItemList = DynamicReport.getReportItemListByIndex(CheckpointActivity.this, 3);

                for (int i = 0; i < reportItemList.size(); i++)
                {
                    final ReportItem item = reportItemList.get(i);
                    if (item.getDbId().equals("t1"))
                    {
                        SimpleDateFormat sdf = null;

                        if (item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date) {
                            sdf = new SimpleDateFormat("dd.MM.yyyy");
                        }
                        else{
                            sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                        }

                        item.setValue(sdf.format(new Date()));

                        report.setDate(item.getValue());
                    }
                    else if (item.getDbId().equals("t11"))
                    {
                        item.setValue(sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2));
                    }
                    else if (item.getDbId().equals("t2"))
                    {
                        item.setValue(ai.getLocation()!=null?ai.getLocation():"");
                    } else if (item.getDbId().equals("t36")){
                        item.setValue(ai.getTitle());
                    } else if (item.getDbId().equals("t37")){
                        item.setValue(ai.getCompany()!=null?ai.getCompany():"");
                    } else if (item.getDbId().equals("t38")){
                        item.setValue(ai.getDepartment()!=null?ai.getDepartment():"");
                    } else if (item.getDbId().equals("t39")){
                        item.setValue(ai.getVariousInformation()!=null?ai.getVariousInformation():"");
                    } else if (item.getDbId().equals("t40")){
                        item.setValue(getHeadline() + current.getTitle());
                    } else if (item.getDbId().equals("t41")){
                        item.setValue(commentET.getText().toString());
                    }
                }

                String json = new Gson().toJson(reportItemList);
                report.setJson(json);

                saveReport();


                // When SEND_TO_DB is set, a failed post throws out of getData, so the catch below
                // turns it into message 0.
                if(AppConfiguration.SEND_TO_DB) getData();

                // Reached only if every step above succeeded; mHandler then uploads the report's
                // images under rId.
                msg.what = 1;
            } catch (Exception e) {
                msg.what = 0;
            }
            // Always posts exactly one message, either 1 or 0, so mHandler can close the progress
            // dialog either way.
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Stores the report again before confirming, so any state the upload set on it is saved as
     * well.
     */
    private void sendSuccess() {
        saveReport();
        new SweetAlertDialog(CheckpointActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText("The observation was created and sent. Please continue your inspection/audit")
                .setConfirmText(getResources().getString(R.string.OK))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Stores the report, posts it as a form and keeps the returned id in rId. Any failure,
     * including a non-numeric id, is wrapped and rethrown.
     */
    private void getData() throws Exception {
        saveReport();

        try {
            // The body comes from postString, so reportItemList must be filled before this call.
            String result = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/add", postString());
            Log.d("submit", result);
            ReturnModel obj = new Gson().fromJson(result, ReturnModel.class);
            // The returned id must parse as an int; otherwise parseInt throws, which the catch
            // rethrows.
            rId = Integer.parseInt(obj.getId());
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Builds a form-encoded body such as "uid=...&os=Android&...". Only values pass through
     * Uri.encode; names, including brackets, are added as they are.
     */
    private String postString() {
        StringBuffer ret = new StringBuffer();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Fixed fields come first: account, platform, hash and report header. Then come receiver
        // details, then one HrReport[dbId] field per report item.
        params.add(new BasicNameValuePair("uid", AppConfiguration.UID));
        params.add(new BasicNameValuePair("os", "Android"));

        params.add(new BasicNameValuePair("hr_hash", HttpsURLConnectionHelper.getKey(this)));
        params.add(new BasicNameValuePair("HrReport[uid]", AppConfiguration.UID));
        params.add(new BasicNameValuePair("HrReport[type_id]", report.getType_id()));
        params.add(new BasicNameValuePair("HrReport[status]", report.getAttr2()));
        params.add(new BasicNameValuePair("HrReport["+AppConfiguration.REPORTBY_ID+"]", sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2)));

        // receiver
        params.add(new BasicNameValuePair("HrReport[receiver_mail]", report.getReceiverMail()));
        params.add(new BasicNameValuePair("HrReport[setting_id]", report.getReceiverMailSettingId()));
        params.add(new BasicNameValuePair("HrReport[your_mail]", sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL)));

        // Sends each item under its dbId, for example HrReport[t41] with the comment text.
        for (int i = 0; i < reportItemList.size(); i++) {
            ReportItem reportItem = reportItemList.get(i);
            params.add(new BasicNameValuePair("HrReport["+reportItem.getDbId()+"]", reportItem.getValue()));
        }

        // An "&" goes before every pair except the first, so the body has no leading or trailing
        // separator.
        for(int i=0; i<params.size(); i++) {
            NameValuePair vp = params.get(i);
            if (i != 0) {
                ret.append("&");
            }
            ret.append(vp.getName());
            ret.append("=");
            // Uri.encode escapes spaces, ampersands and other reserved characters, so a comment
            // like "A & B" cannot split the form into extra fields.
            ret.append(Uri.encode(vp.getValue()));
        }
        return ret.toString();
    }

}
