/*
 * Shows one quick-report form, built from a list of ReportItem entries, with optional photos and
 * signatures, and sends it to the backend, by mail, or both. onCreate loads the items from the
 * saved report's JSON or from DynamicReport, and initContent inflates one row per shown item,
 * recording its input view in reportItemFieldMap. saveItems copies view state back into the items
 * and, when sending, checks mandatory fields before sendReportToHseqreports starts a worker
 * thread. The workers report back through mHandler on the main thread: a post leads to the file
 * upload, then sendSuccess, then sendEmail, which builds the mail body, XML and PDF. report,
 * reportItemList and imagePathList are shared by all steps, and saveReport must run before
 * anything that puts the report id into a file name.
 */
package com.melnebex.hseq.reports;

import android.app.AlertDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.reports.models.DynamicReport;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.reports.models.ReportItem.FieldTypeEnum;
import com.melnebex.hseq.reports.models.ReportItem.SpinnerTypeEnum;
import com.melnebex.hseq.reports.models.ReportItem.TextFieldTypeEnum;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import harmony.java.awt.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import no.melnebex.BaseReportActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.expenses.widgets.FixDatePickerDialog;
import no.melnebex.expenses.widgets.FixTimePickerDialog;
import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;
import no.melnebex.utils.XMLUtils;
import no.melnebex.views.LCGridView;
import no.melnebex.views.tag.FlowTagLayout;
import no.melnebex.views.tag.HSEQTagEntity;
import no.melnebex.views.tag.OnTagSelectListener;
import no.melnebex.views.tag.TagAdapter;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QuickReportActivity extends BaseReportActivity {

	/**
	 * Set only when the form has a receiver-type spinner item; parseJson does nothing while this
	 * is null, and saveReport/postString read its position as an index into mailList.
	 */
	private Spinner spinnerReceiverMail;

	private TextView tv_title;

	private List<ReportItem> reportItemList = new ArrayList<ReportItem>();

	/**
	 * Maps a large-text request code (LARGE_TEXTFIELD_INDEX + item position) to the EditText that
	 * receives the text returned by LargeTextActivity.
	 */
	private Map<Integer, EditText> mapLargeEditText = new HashMap<Integer, EditText>();

	private LinearLayout ll_container;
	private ScrollView scrollView;

	/**
	 * Scroll offset taken before LargeTextActivity opens, restored when its result arrives so the
	 * form does not jump back to the top.
	 */
	private int scrollView_Y;

	/**
	 * Maps a signature request code (SIGN_INDEX + item position) to the ImageView that shows the
	 * signature image once SignActivity returns.
	 */
	private Map<Integer, ImageView> mapSign = new HashMap<Integer, ImageView>();

	/**
	 * Signature views in form order; generatePDF prints only the first two entries.
	 */
	private List<ImageView> listSign = new ArrayList<ImageView>();

	private Report report;

	/**
	 * Signature request codes start here and large-text codes at LARGE_TEXTFIELD_INDEX, so a
	 * signature at position 4 uses 104 and a large text at position 7 uses 1007; onActivityResult
	 * tells them apart by these ranges.
	 */
	private static final int SIGN_INDEX = 100;

	private static final int LARGE_TEXTFIELD_INDEX = 1000;

	/**
	 * Form number from the saved report or the "index" intent extra; it picks the title strings,
	 * the item list for a new report, the PDF caption for forms 3 and 6, and the signature date
	 * label for forms 1 and 4.
	 */
	private int index;

	/**
	 * Links each shown item to its input view and is filled only by initContent, so hidden items
	 * are absent. It is a HashMap, so saveItems, postString and clearReport visit entries in no
	 * fixed order.
	 */
	private Map<ReportItem, View> reportItemFieldMap = new HashMap<ReportItem, View>();

	private LCGridView gv_images;

	private QRImageAdapter qrImageAdapter;

	/**
	 * Attachment paths in grid order, always ending with one blank entry that the grid shows as
	 * the add-photo slot.
	 */
	private List<String> imagePathList = new ArrayList<String>();

	/**
	 * Grid position last tapped in editImage, read back when PhotoEditor returns.
	 */
	private int currentImageIndex = 0;

	private String reportTitle;

	/**
	 * Padding, in PDF points, applied to most cells of the generated PDF.
	 */
	private static int CELL_PADDING_WIDTH = 9;

	private final int CAPTURE_IMAGE = 1;

	private final int PICKER_EMAIL = 3;

	private final int SUCCESS_SEND_EMAIL = 4;

	private final int SELECT_IMAGE = 2;
	
	private final int EDIT_PHOTO = 6;
	
	private ImageButton buttonGPSDetect;

	private ImageButton buttonGPSClear;

	private EditText editTextAddress;

	private FrameLayout frameLayoutMap;

	private MapFragment mapFragment;

	private GoogleMap map;

	private final int REQ_CODE_EMAIL = 20;

	private int imageWidth;

	private Button clearButton;

	private Button sendButton;

	private boolean haveImage = false;

	private int imageNumber = 0;

	private List<Mails> mailList = new ArrayList<Mails>();

	private Map<String, HSEQField> editorMap = new HashMap<String, HSEQField>();

	private String emailJson;

    private LocationManager locationManager;
    
    private LocationListener locationListener;
    
    private View overlayMap;
    
    private Bitmap mapSnapshot;
    
    private AlertDialog mProgressDialog;
    
    /**
     * Record id returned by the server in postReport, -1 until a post succeeds; the upload call
     * and the map snapshot file name use it.
     */
    private int rId = -1;
    
    /**
     * Created on the main thread with the activity, so every worker result is handled there.
     * Codes: 1 post finished, 0 post or offline save failed, 2 offline save and PDF done, 3
     * receiver list fetched; any other code, such as 12, only dismisses the progress dialog.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // With no attachments, or without SEND_TO_DB (no record to attach them to), the report
            // is finished here. Otherwise sendSuccess and the dialog dismissal wait for the upload
            // callback, which is why the final dismiss at the bottom skips what == 1.
            if (msg.what == 1) {
            	if(!AppConfiguration.SEND_TO_DB || (StringUtils.isEmpty(report.getImagePath1())
        			   && mapSnapshot == null)){
            		sendSuccess();
            		if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
            	}else{
	            	List<String> imagePaths = new ArrayList<>();
	            	if (!StringUtils.isEmpty(report.getImagePath1())){
	            		// String.split drops trailing empty strings, so "a.jpg###" (the saved form
	            		// of the list a.jpg plus the blank add slot) yields only a.jpg and the
	            		// blank slot never reaches the upload.
	            		List<String> files = Arrays.asList(report.getImagePath1().split("###"));
	            		imagePaths = new ArrayList<>(files);
	            	}
	            	if(mapSnapshot != null){
	            		// The snapshot file is named after the server record id, so it is written
	            		// only after rId has been set by postReport.
	            		String path = CommonUtil.getFilesPath(QuickReportActivity.this) + rId + "_map.jpg"; 
	            		saveBitmap(mapSnapshot, path);
	            		imagePaths.add(path);
	            	}
	            	// The upload is keyed by the new record id as text, with the module "quick"
	            	// and the kind "enclosure"; only its callbacks end the progress dialog for
	            	// this path.
	            	NetworkService.getInstance().uploadFiles(imagePaths, QuickReportActivity.this, rId + "", "quick", "enclosure", new NetworkService.OnUploadFilesListener() {
						
						@Override
						public void onSuccess(String response) {
							sendSuccess();
			        		if (mProgressDialog != null) {
			                    mProgressDialog.dismiss();
			                }
						}
						
						// On failure sendSuccess is not called, so the report is neither marked
						// sent nor mailed and can be sent again.
						@Override
						public void onError(String error) {
			        		if (mProgressDialog != null) {
			                    mProgressDialog.dismiss();
			                }
						}
					});
            	}
            } else if (msg.what == 0) {
                // Reached when postReport throws in LoadThread or when saving or PDF generation
                // throws in LoadOfflineThread.
                Toast.makeText(QuickReportActivity.this, "Commit failed, please retry!", Toast.LENGTH_LONG).show();
            }else if(msg.what == 2){
            	// Upload state 2 is what an offline save records, as opposed to 1 set by
            	// sendSuccess after a completed post.
            	report.setUpload(2);
            	saveReport();
           	 
            	// Form 3 is never mailed; for it the activity closes with the database success
            	// message instead.
            	if(report.getIndexOfReport() != 3){
            		sendEmail();
            	}else{
       			   	backAndShowMessage(getResources().getString(R.string.successToDatabase));
            	}
            }else if(msg.what == 3){
            	// Runs after onCreate has returned, because handler messages are processed on the
            	// main thread, so the receiver spinner built by initContent exists by then.
            	parseJson(emailJson);
            }
            
            // Code 1 is excluded because its dialog is dismissed above only once the report is
            // finished or the upload has answered.
            if (mProgressDialog != null && msg.what != 1) {
				mProgressDialog.dismiss();
			}
        }
    };
    
	

	/**
	 * Runs the network post away from the main thread. With SEND_TO_DB off nothing is posted and
	 * code 1 follows at once, so the handler goes straight to sendSuccess and mail.
	 */
	private class LoadThread implements Runnable {

		@Override
		public void run() {
			Message m = new Message();
			try {
				if(AppConfiguration.SEND_TO_DB){
					postReport();
				}	
				m.what = 1;
			} catch (Exception e) {
				m.what = 0;
			}

			mHandler.sendMessage(m);
		}
	}
	
	/**
	 * Used when the device is offline but sync is enabled: the report is stored and the PDF
	 * written without any network call, then code 2 starts the mail step.
	 */
	private class LoadOfflineThread implements Runnable {

		@Override
		public void run() {
			Message m = new Message();
			try {
				saveReport();
				generatePDF();
				m.what = 2;
			} catch (Exception e) {
				m.what = 0;
			}

			mHandler.sendMessage(m);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// For the type id "1649_remove" the form is read-only, so back does not save; in every
			// case the default handling that follows closes the screen.
			if(!report.getType_id().equals("1649_remove")){
				saveItems(false);
				saveReport();

				Toast.makeText(this, R.string.SaveSuccess, Toast.LENGTH_LONG).show();
			}
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_quickreport);
        
        // The receiver list is fetched in the background and stored in preferences; initContent
        // reads whatever copy is stored, and the fresh list is applied later through code 3.
        if(AppConfiguration.AUTOMAIL_ENABLED){
			Thread thread = new Thread(new LoadEmailsThread());
			thread.start();
        }
        
        findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
            	
            	if(report.getType_id().equals("1649_remove")){
	       		 return;
		         }
            	
            	saveItems(false);
    			saveReport();
    			
    			Toast.makeText(QuickReportActivity.this, getString(R.string.SaveSuccess), Toast.LENGTH_SHORT).show();
            	finish();
            }
        });
        
        imageWidth = ((getResources().getDisplayMetrics().widthPixels)/3) - 30;
        
        sph = new SharedPreferencesHelper(this);

        String reportLanguage = sph.getValue(SharedPreferencesHelper.LANGUAGE);

        // The locale is set before any string resource is read below, so titles and labels follow
        // the chosen report language.
        if (reportLanguage != null && reportLanguage.length() >= 1) {
            LanguageUtil.setDefaultLocale(this, reportLanguage);
        }

        // A passed report takes priority and its stored form number wins; otherwise the "index"
        // extra must be present, because it is unboxed directly.
        if (getIntent().getExtras().get("report") != null) {
        	report = (Report) getIntent().getExtras().get("report");
        	report.setTransient(false);
            
            index = report.getIndexOfReport();
        } else {
            index = (Integer) getIntent().getExtras().get("index");
        }

        // Only a start without a "report" extra gets here; the new report has id 0, which later
        // selects the new-report defaults.
        if (report == null) {
            report = new Report();
        }
        

        // An "imagePath" extra replaces the attachment string, in the same "###"-joined form that
        // saveReport writes.
        if (getIntent().hasExtra("imagePath")) {
            report.setImagePath1(getIntent().getStringExtra("imagePath"));
        }
        
        // Editor field definitions keyed by dbId, read from the stored editor setting for this
        // form; they supply labels, options, hints and mandatory flags for the items.
        editorMap = HSEQEditorUtils.getHSEQFieldMap(report, sph.getValue("HSEQEditor"), index);

        tv_title = (TextView) findViewById(no.melnebex.mellorautils.R.id.formName);
        
        
        // Only forms 1 to 6 get a title; any other number leaves reportTitle null, which then
        // reaches the PDF title and file names as is.
        switch (index) {
        case 1:
            tv_title.setText(R.string.form1name);
            reportTitle = getResources().getString(R.string.form1);
            break;
        case 2:
            tv_title.setText(R.string.form2name);
            reportTitle = getResources().getString(R.string.form2);
            break;
        case 3:
            tv_title.setText(R.string.form3name);
            reportTitle = getResources().getString(R.string.form3);
            break;
        case 4:
            tv_title.setText(R.string.form4name);
            reportTitle = getResources().getString(R.string.form4);
            break;
        case 5:
            tv_title.setText(R.string.form5name);
            reportTitle = getResources().getString(R.string.form5);
            break;
        case 6:
            tv_title.setText(R.string.form6name);
            reportTitle = getResources().getString(R.string.form6);
            break;
        }

        gv_images = (LCGridView)findViewById(R.id.gv_images);
        gv_images.setSelector(new ColorDrawable(0));
        
        qrImageAdapter = new QRImageAdapter(this);
        
        
        // Restores the grid from the saved paths, for example "a.jpg###b.jpg" becomes a.jpg, b.jpg
        // and the blank add slot appended next.
        if (report.getImagePath1() != null && report.getImagePath1().length() > 0) {
            List<String> files = Arrays.asList(report.getImagePath1().split("###"));
            imagePathList  = new ArrayList<String>(files);
        }
        imagePathList.add("");
        qrImageAdapter.setData(imagePathList,true);
        gv_images.setAdapter(qrImageAdapter);
        
        // Every grid cell, the blank add slot included, opens the same action menu in editImage.
        gv_images.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editImage(position);
			}
		});
        
        
        clearButton = (Button) findViewById(R.id.buttonClear);

        clearButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The confirmation's Yes sits on the negative button and is the one that calls
                // clearReport; No just closes the dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(QuickReportActivity.this)//
                        .setTitle(no.melnebex.mellorautils.R.string.clear_warning_message)//
                        .setNegativeButton(R.string.Yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearReport();
                            }
                        })//
                        .setPositiveButton(R.string.No, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                dialog.show();
            }
        });

        Button saveButton = (Button) findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
            	
            	if(report.getType_id().equals("1649_remove")){
          		   return;
   		         }
            	
            	saveItems(false);
            	
            	saveReport();

            	Toast.makeText(QuickReportActivity.this, getString(R.string.SaveSuccess), Toast.LENGTH_SHORT).show();  	
            }
        });

        sendButton = (Button) findViewById(R.id.buttonSent);
        // Both buttons are disabled for the read-only type id, and each click handler checks it
        // again as well.
        if(report.getType_id().equals("1649_remove")){
        	saveButton.setEnabled(false);
        	sendButton.setEnabled(false);
        }
        sendButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
            	
            	if(report.getType_id().equals("1649_remove")){
          		   return;
   		         }
            	
            	// Unlike Save, this validates mandatory fields and, if they pass, goes on to
            	// sending; it does not call saveReport itself.
            	saveItems(true);
            }
        });

        // A positive id means the report was stored before, so its items come back from the stored
        // JSON; if that JSON is not an array the list stays empty.
        if (report.getId() > 0) {
            Gson gson = new Gson();
            JsonParser parser = new JsonParser();
            JsonElement jsonElement = parser.parse(report.getJson());
            if (jsonElement.isJsonArray()) {
                JsonArray jsonArray = jsonElement.getAsJsonArray();

                for (int i = 0; i < jsonArray.size(); i++) {
                    ReportItem reportItem = gson.fromJson(jsonArray.get(i), ReportItem.class);
                    reportItemList.add(reportItem);
                }
            }
        } else {
            // A new report gets the default items for this form, is marked in progress and takes
            // the visible title as its type.
            reportItemList = DynamicReport.getReportItemListByIndex(this, index);
            report.setInProgress();
            report.setIndexOfReport(index);
            report.setType(tv_title.getText().toString());
            // The field map is still empty here because initContent has not run, so this call only
            // resets the image counters.
            clearReport();
        }
        initContent();

        hideKeyboard();
    }

	/**
	 * Copies each registered view's state into its item and, when isChecked is true, stops at the
	 * first mandatory field found empty. Because the map has no fixed order, items not yet visited
	 * when it stops keep their previous values; only a full pass reaches sendReportToHseqreports.
	 */
	private void saveItems(boolean isChecked) {
		Iterator<Entry<ReportItem, View>> iter = reportItemFieldMap.entrySet().iterator();
		while (iter.hasNext()) {
		    Entry<ReportItem, View> entry = iter.next();
		    ReportItem reportItem = entry.getKey();
		    
			View view = entry.getValue();

			// GPS text is stored the same way as plain and large text.
			if (reportItem.getFieldType() == FieldTypeEnum.textfield || 
					reportItem.getFieldType() == FieldTypeEnum.largetext ||
					reportItem.getFieldType() == FieldTypeEnum.gps) {
				EditText et = (EditText) view;
				reportItem.setValue(et.getText().toString());
				// Only the date field with dbId "t1" sets the report date, which getFileName puts
				// into the PDF and XML file names.
				if ((reportItem.getTextfieldType() == TextFieldTypeEnum.date || reportItem.getTextfieldType() == TextFieldTypeEnum.datetime )
						&& reportItem.getDbId().equals("t1")) {
					report.setDate(et.getText().toString());
				}
			} else if (reportItem.getFieldType() == FieldTypeEnum.radiobutton_largetext) {
				// For this type only the nested explanation item gets a value here; the Good/Poor
				// index is already kept by the radio listener.
				ReportItem radiobutton_largetext = reportItem.getRadiobutton_largetext();

				EditText et = (EditText) reportItemFieldMap.get(radiobutton_largetext);
				radiobutton_largetext.setValue(et.getText().toString());
			} else if (reportItem.getFieldType() == FieldTypeEnum.spinner) {
				Spinner spinner = (Spinner) view;
				if (spinner == null) {
					continue;
				}

				// A spinner without an adapter returns null; otherwise its position is used
				// directly as an index into the option list for this dbId, and an out-of-range
				// position leaves the value unchanged.
				if(spinner.getSelectedItem() != null){
					List<HSEQOption> list = HSEQReportsUtils.getOptionList(reportItem.getDbId(), sph);
					if(list.size() > spinner.getSelectedItemPosition()){
						reportItem.setValue(list.get(spinner.getSelectedItemPosition()).getId());
					}
				}

				reportItem.setIndex(spinner.getSelectedItemPosition());

                // getSelectedItem is null while the receiver spinner has no adapter (no receiver
                // list yet); the receiver is then left as it is.
                if(reportItem.getSpinnerType() == SpinnerTypeEnum.receiver && spinner.getSelectedItem() != null){
                    report.setReceiverMail(spinner.getSelectedItem().toString());
                    report.setReceiverMailIndex(spinner.getSelectedItemPosition());
                }
			} else if (reportItem.getFieldType() == FieldTypeEnum.connected_spinner) {
				Spinner spinner = (Spinner) view;
				if (spinner == null) {
					continue;
				}

				// The stored value is the id of the reference option at the selected position, so
				// the index must be within that option list.
				reportItem.setIndex(spinner.getSelectedItemPosition());
				reportItem.setValue(HSEQReportsUtils.getRefOptionList(sph).get(reportItem.getIndex()).getId());
			} 

			// Mandatory text needs at least one character, and a mandatory spinner must not be on
			// position 0, the blank entry added by initSpinner. Radio, checkbox and signature
			// items are not checked.
			if(isChecked && reportItem.isMandatory() && 
				(reportItem.getFieldType() == FieldTypeEnum.textfield || 
					reportItem.getFieldType() == FieldTypeEnum.largetext) && 
				(reportItem.getValue() == null || reportItem.getValue().length() == 0)){
				Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
				return;
			}else if(isChecked && reportItem.isMandatory() && 
					(reportItem.getFieldType() == FieldTypeEnum.spinner || 
					reportItem.getFieldType() == FieldTypeEnum.connected_spinner) && 
					reportItem.getIndex() == 0){
				Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		if(isChecked){
			sendReportToHseqreports();
		} 
	}

	/**
	 * Builds the form. Each shown item first takes the editor's mandatory flag and hint, then gets
	 * a row layout for its field type, has its saved value restored and its input view registered,
	 * and last gets its star and title. Any exception stops the loop and is only printed, so later
	 * items get no rows.
	 */
	private void initContent() {
		try {
		    ll_container = (LinearLayout) findViewById(R.id.ll_content);
		    scrollView = (ScrollView)findViewById(com.yanzhenjie.album.R.id.scroll);
		    

		    // i is the position in reportItemList, hidden items included; signature and large-text
		    // request codes are built from it and decoded back to the same position.
		    for(int i=0; i<reportItemList.size(); i++){
		    	ReportItem reportItem = reportItemList.get(i);
		    	// Hidden items get no view, so saveItems and postString skip them, while getXML,
		    	// getEmailBody and generatePDF still list them.
		    	if(!reportItem.isShowInForm()){
		    		continue;
		    	}
		    	
		    	// Items without an editor entry keep their own title, hint and mandatory flag.
		    	HSEQField field = editorMap.get(reportItem.getDbId());

		    	// Only the strings "1" and "0" change the flag; any other value leaves the item's
		    	// own setting.
		    	if(field != null 
		    			&& "1".equals(field.getIs_mandatory())){
		    		reportItem.setMandatory(true);
				}else if(field != null 
		    			&& "0".equals(field.getIs_mandatory())){
					reportItem.setMandatory(false);
				}
		    	
		    	// help text of the field is shown as hint
		    	if(field != null 
		    			&& field.getLabelHelps() != null){
		    		// A label without a value becomes an empty hint, which the later length checks
		    		// treat as no hint.
		    		String hint = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabelHelps()).getValue();
		    		if(hint == null){
		    			hint = "";
		    		}
		    		reportItem.setHint(hint);
		    	}
		    	
		    	LinearLayout contentView;
		    	// The signature row shows the stored image and offers add and clear buttons; the
		    	// add button opens SignActivity with a request code that identifies this item.
		    	if(reportItem.getFieldType() == ReportItem.FieldTypeEnum.sign){
		    		contentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_sign, ll_container, false);
		    		final ImageView iv_signature = (ImageView)contentView.findViewById(R.id.signature);
		    		
		    		final int indexOfSign = i;

                    reportItem.setLargeEditFieldId(SIGN_INDEX + i);

                    mapSign.put(reportItem.getLargeEditFieldId(), iv_signature);
		    		listSign.add(iv_signature);

		    		// The stored value is a file name relative to the app files path; a missing or
		    		// unreadable file only logs and leaves the image empty.
		    		if(reportItem.getValue() != null && reportItem.getValue().length() > 0){
		    			String pathName = CommonUtil.getFilesPath(this) + reportItem.getValue();
		    			File file = new File(pathName);
		    			Bitmap bitmap = null;
		    			try {
		    				bitmap = BitmapFactory.decodeStream(file.toURL().openStream());
		    				iv_signature.setImageBitmap(bitmap);
		    			} catch (Exception e) {
		    				Log.d("getBitmap", e.getMessage());
		    			} 
		    		}


		    		ImageButton buttonAdd = (ImageButton)contentView.findViewById(R.id.buttonAdd);

		    		buttonAdd.setOnClickListener(new OnClickListener() {

		    			@Override
		    			public void onClick(View v) {
		    				Intent addSignActivity = new Intent(QuickReportActivity.this, SignActivity.class);

		    				// Saving first gives a new report its id, which goes into the
		    				// signature file name; for position 2 and report id 15 the name is
		    				// quickreport_2_15.jpg.
		    				saveReport();

		    				addSignActivity.putExtra("signatureName", "quickreport_" + indexOfSign + "_" + report.getId() + ".jpg");
		    				addSignActivity.putExtra("fromQuickReport", true);

		    				QuickReportActivity.this.startActivityForResult(addSignActivity, reportItem.getLargeEditFieldId());

		    			}
		    		});

		    		ImageButton buttonClear = (ImageButton)contentView.findViewById(R.id.buttonClear);

		    		buttonClear.setOnClickListener(new OnClickListener() {

		    			@Override
		    			public void onClick(View v) {
		    				// Clearing empties the view and the value only; the image file on disk
		    				// is left in place.
		    				iv_signature.setImageBitmap(null);
		    				reportItem.setValue(null);
		    			}
		    		});

		    		reportItemFieldMap.put(reportItem, iv_signature);
		    	}else if(reportItem.getFieldType() == ReportItem.FieldTypeEnum.label){
		    		contentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_label, ll_container, false);
		    	}else if(reportItem.getFieldType() == ReportItem.FieldTypeEnum.textfield){
		    		contentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_textfield, ll_container, false);
		    		
		    		// The first rule that applies fills the field: the saved value, the "date"
		    		// extra for the item titled "Date and time", the current date or date-time for
		    		// date types, and the stored setting for dbId "t3".
		    		final EditText editText = (EditText) contentView.findViewById(R.id.EditText);

		    		if(reportItem.getValue() != null 
		    				&& reportItem.getValue().length() > 0){
		    			editText.setText(reportItem.getValue());
		    		}else if(reportItem.getValue() != null
                            && reportItem.getValue().length() > 0){
                            editText.setText(reportItem.getValue());
                        } else if (reportItem.getTitle().equals("Date and time") && getIntent().hasExtra("date")){
		    			editText.setText(getIntent().getStringExtra("date"));
		    		}else if(reportItem.getTextfieldType() == TextFieldTypeEnum.date || reportItem.getTextfieldType() == TextFieldTypeEnum.datetime){
		    			// The US setting gives month/day/year, otherwise day.month.year; datetime
		    			// types add hours and minutes in 24-hour form.
		    			SimpleDateFormat formatter;
                        if(AppConfiguration.USA_DATEFORMAT){
                            formatter = new SimpleDateFormat(reportItem.getTextfieldType() == TextFieldTypeEnum.date ? "MM/dd/yyyy" : "MM/dd/yyyy HH:mm");
                        }else{
                            formatter = new SimpleDateFormat(reportItem.getTextfieldType() == TextFieldTypeEnum.date ? "dd.MM.yyyy" : "dd.MM.yyyy HH:mm");
                        }
		    			editText.setText(formatter.format(new Date()));
		    		}else if(reportItem.getDbId().equals("t3")){
		    			editText.setText(sph.getValue(SharedPreferencesHelper.SETTING9));
		    		}
                    
                    if(reportItem.getHint() != null
                        && reportItem.getHint().length() > 0){
                        editText.setHint(reportItem.getHint());
                    }	

                    // Date fields take no keyboard input, so a tap opens the picker and the text
                    // can only change through showDateDialog.
                    if(reportItem.getTextfieldType() == TextFieldTypeEnum.number){
                        editText.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
                    }else if(reportItem.getTextfieldType() == TextFieldTypeEnum.date
                            || reportItem.getTextfieldType() == TextFieldTypeEnum.datetime){
                        editText.setInputType(InputType.TYPE_NULL);
                        editText.setOnClickListener(new OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                showDateDialog(editText, reportItem.getTextfieldType());    
                            }
                        });
                    }else if(reportItem.getTextfieldType() == TextFieldTypeEnum.phone){
                        editText.setInputType(EditorInfo.TYPE_CLASS_PHONE);
                    }else{//Name and others
                        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    }
                    
		    		reportItemFieldMap.put(reportItem, editText);
		    	}else if(reportItem.getFieldType() == ReportItem.FieldTypeEnum.largetext){
		    		// The text is edited on a separate screen; TYPE_NULL keeps the keyboard away
		    		// so a tap opens LargeTextActivity instead.
		    		contentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_largetext, ll_container, false);

                    final int indexOfLargetext = i;
		    		
                    final EditText editText = (EditText) contentView.findViewById(R.id.EditText);

                    if(reportItem.getValue() != null 
                            && reportItem.getValue().length() > 0){
                        editText.setText(reportItem.getValue());
                    }else if(reportItem.getTitle().equals("Describe the incident") && getIntent().hasExtra("describe")){
                    	editText.setText(getIntent().getStringExtra("describe"));
                    }else if(reportItem.getTitle().equals("What did you do about it") && getIntent().hasExtra("actions")){
                    	editText.setText(getIntent().getStringExtra("actions"));
                    }
                    
                    if(reportItem.getHint() != null
                        && reportItem.getHint().length() > 0){
                        editText.setHint(reportItem.getHint());
                    }
                    
                    editText.setInputType(InputType.TYPE_NULL);
                    editText.setSingleLine(false);
                    editText.setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // The request code and the EditText mapping are registered at click
                            // time, so onActivityResult finds the right field even if another
                            // large text was opened before.
                            scrollView_Y = scrollView.getScrollY();
                            
		    					Intent largeTextIntent = new Intent(QuickReportActivity.this, LargeTextActivity.class);

                            // Without an editor entry for this dbId the item's own title is used,
                            // as for the row title.
                            largeTextIntent.putExtra("title", field != null ? HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, field.getLabels()).getValue() : reportItem.getTitle());
		    					largeTextIntent.putExtra("value", editText.getText().toString());

		    					reportItem.setLargeEditFieldId(LARGE_TEXTFIELD_INDEX + indexOfLargetext);

                            mapLargeEditText.put(reportItem.getLargeEditFieldId(), editText);

		    					startActivityForResult(largeTextIntent, reportItem.getLargeEditFieldId());
		    				}
		    			});
                    
		    		reportItemFieldMap.put(reportItem, editText);

		    	}else if(reportItem.getFieldType() == ReportItem.FieldTypeEnum.radiobutton){
                    contentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_radiobutton, ll_container, false);

		    		RadioGroup radioGroup = (RadioGroup)contentView.findViewById(R.id.RadioGroup);
		    		final RadioButton radioButtonYes = (RadioButton)contentView.findViewById(R.id.rb_yes);
		    		final RadioButton radioButtonNo= (RadioButton)contentView.findViewById(R.id.rb_no);
		    		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

		    			@Override
		    			public void onCheckedChanged(RadioGroup radioGroup, int radioButtonID) {
		    				// Index 0 is Yes and 1 is No; the value is the button's shown text,
		    				// which postString later matches against the option labels to find the
		    				// option id.
		    				switch (radioButtonID) {
		    				case R.id.rb_yes:
		    					reportItem.setIndex(0);

                                reportItem.setValue(radioButtonYes.getText().toString());
		    					break;
		    				case R.id.rb_no:
		    					reportItem.setIndex(1);

                                reportItem.setValue(radioButtonNo.getText().toString());
		    					break;
		    				}

		    			}
		    		});

                    // These calls come after the listener is attached, so restoring a selection
                    // also rewrites the value from the button text; an index other than 0 or 1
                    // leaves both buttons unchecked.
                    if (reportItem.getIndex() == 0) {
                        radioButtonYes.setChecked(true);
                        radioButtonNo.setChecked(false);
                    } else if (reportItem.getIndex() == 1) {
                        radioButtonYes.setChecked(false);
                        radioButtonNo.setChecked(true);
                    }

                    reportItemFieldMap.put(reportItem, radioGroup);
		    	}else if(reportItem.getFieldType() == ReportItem.FieldTypeEnum.radiobutton_largetext){
                    // Two items share this row: the radio group is registered under the item
                    // itself and the explanation EditText under its nested item, which saveItems,
                    // postString and clearReport look up separately.
                    contentView =  (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_radiobutton_largetext, ll_container, false);

                    final LinearLayout ll_largetext = (LinearLayout)contentView.findViewById(R.id.ll_largetext);
                    final EditText editText = (EditText) contentView.findViewById(R.id.EditText);

                    ReportItem largetextItem = reportItem.getRadiobutton_largetext();
                    editText.setText(largetextItem.getValue());
                    editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    reportItemFieldMap.put(largetextItem, editText); 

                    RadioGroup radioGroup = (RadioGroup)contentView.findViewById(R.id.RadioGroup);
                    radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int radioButtonID) {
                            switch (radioButtonID) {
                            case R.id.rb_yes:
                                reportItem.setIndex(0);
                                // Good hides the explanation; Poor shows it and empties it, so a
                                // fresh Poor answer starts without text.
                                ll_largetext.setVisibility(View.GONE);
                                break;
                            case R.id.rb_no:
                                reportItem.setIndex(1);
                                ll_largetext.setVisibility(View.VISIBLE);
                                editText.setText("");
                                break;
                            }

                        }
                    });

                    // These captions are also the strings postString compares with the option
                    // labels to pick the option id.
                    RadioButton radioButtonYes = (RadioButton)contentView.findViewById(R.id.rb_yes);
                    radioButtonYes.setText("Good");
                    RadioButton radioButtonNo = (RadioButton)contentView.findViewById(R.id.rb_no);
                    radioButtonNo.setText("Poor");

                    if (reportItem.getIndex() == 0) {
                        radioButtonYes.setChecked(true);
                        radioButtonNo.setChecked(false);

                        ll_largetext.setVisibility(View.GONE);
                    } else if (reportItem.getIndex() == 1) {
                        radioButtonYes.setChecked(false);
                        radioButtonNo.setChecked(true);
                        // Checking Poor above emptied the text; the saved explanation is put back.
                        editText.setText(largetextItem.getValue());

                        ll_largetext.setVisibility(View.VISIBLE);
                    }

                    reportItemFieldMap.put(reportItem, radioGroup); 
		    	}else if(reportItem.getFieldType() == ReportItem.FieldTypeEnum.spinner){
		    		contentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_spinner, ll_container, false);
                    
                    Spinner spinner = (Spinner)contentView.findViewById(R.id.spinner);
                    // The receiver spinner takes its list from the cached JSON and then a start
                    // index: a "receiver" extra (also stored on the report), the preferred
                    // receiver for a new report still on index 0, or the report's saved receiver.
                    if(reportItem.getSpinnerType() == ReportItem.SpinnerTypeEnum.receiver){
                        spinnerReceiverMail = spinner;
                        emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
                        if(emailJson != null && emailJson.length() > 0){
                            parseJson(emailJson);
                        }
                        
                        String emailSettingId = getIntent().getStringExtra("receiver");
                        
                        // This local index hides the form number field inside this block only.
                        int index = 0;
                        if(emailSettingId != null && emailSettingId.length() > 0){
                            report.setReceiverMailSettingId(emailSettingId);
                            
                            index = HSEQReportsUtils.getReceiverIndexBySettingId(report.getReceiverMailSettingId(), sph, 0);
                        }else if(reportItem.getIndex() == 0 && report.getId() == 0){
                            String defaultReceiverSettingId = sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER);
                            
                            index = HSEQReportsUtils.getReceiverIndexBySettingId(defaultReceiverSettingId, sph, 0);
                            
                        }else{
                        	index = HSEQReportsUtils.getReceiverIndexBySettingId(report.getReceiverMailSettingId(), sph, 0);
                        }
                        
                        // A negative result from the lookup leaves the spinner at its current
                        // position.
                        if(index > -1){
                            spinnerReceiverMail.setSelection(index);
                        }
                    }else{
                        // Plain spinners take the editor's options with a blank first entry, then
                        // select the option matching the saved value or, for a new report, the
                        // stored default.
                        initSpinner(field, spinner);
                        
                        
                        int indexOfSpinner = -1;
                        // "t2" and "t3" take their defaults from two stored settings when the
                        // report is new and the item is still on index 0; any other dbId always
                        // follows the saved value.
                        if(reportItem.getDbId().equals("t2")){
                            if(reportItem.getIndex() == 0 && report.getId() == 0){
                                String default_location = sph.getValue(SharedPreferencesHelper.SETTINGLOCATION);
                                
                                indexOfSpinner = HSEQReportsUtils.getIndexByDbOptionId("t2", default_location, sph);
                            }else{
                            	indexOfSpinner = HSEQReportsUtils.getIndexByDbOptionId("t2", reportItem.getValue(), sph);
                            }
                            
                            if(indexOfSpinner > -1){
                                spinner.setSelection(indexOfSpinner);
                            }
                        }else if(reportItem.getDbId().equals("t3")){
                            if(reportItem.getIndex() == 0 && report.getId() == 0){
                                String default_location = sph.getValue(SharedPreferencesHelper.SETTING9);
                                
                                indexOfSpinner = HSEQReportsUtils.getIndexByDbOptionId("t3", default_location, sph);
                            }else{
                            	indexOfSpinner = HSEQReportsUtils.getIndexByDbOptionId("t3", reportItem.getValue(), sph);
                            }
                            
                            if(indexOfSpinner > -1){
                                spinner.setSelection(indexOfSpinner);
                            }
                        }else{
                            indexOfSpinner = HSEQReportsUtils.getIndexByDbOptionId(reportItem.getDbId(), reportItem.getValue(), sph);
                            
                            if(indexOfSpinner > -1){
                                spinner.setSelection(indexOfSpinner);
                            }
                        }
                    }

                    reportItemFieldMap.put(reportItem, spinner);                	
		    	}else if(reportItem.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner){
                    contentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_connected_spinner, ll_container, false);

                    Spinner spinner = (Spinner) contentView.findViewById(R.id.spinner);

                    initSpinner(field, spinner);
                    
                    // Extras can preset all three levels, each only when the level above is given;
                    // the lookups map the passed ids to spinner positions.
                    if(getIntent().hasExtra("project_reference")){
                    	String ref = getIntent().getStringExtra("project_reference");
                    	reportItem.setIndex(HSEQReportsUtils.getRefIndexByDbId(ref, sph));
                    	
                    	if(getIntent().hasExtra("construction_site")){
                    		String site = getIntent().getStringExtra("construction_site");

                    		reportItem.setIndex_second(HSEQReportsUtils.getSiteIndexByDbId(ref, site, sph));
                    		
                        	if(getIntent().hasExtra("builder")){
                        		String builder = getIntent().getStringExtra("builder");
                        		
                        		reportItem.setIndex_third(HSEQReportsUtils.getBuilderIndexByDbId(ref, site, builder, sph));
                        	}
                    	}
                    }
                    
                    // The saved level-1 index is applied only if it fits the adapter, which holds
                    // the options plus the blank entry.
                    if(reportItem.getIndex() < spinner.getCount()){
                        spinner.setSelection(reportItem.getIndex());
                    }

                    // Additional layer.
                    Spinner spinner2 = (Spinner) contentView.findViewById(R.id.spinner2);
                    final TextView tv_title2 = (TextView)contentView.findViewById(R.id.tv_title2);
                    if(tv_title2 != null 
                            && field != null 
                            && field.getLabel2s() != null
                            && field.getLabels().size() > 0){
                        tv_title2.setText(HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, field.getLabel2s()).getValue());
                    }else{
                        tv_title2.setText(reportItem.getTitle());
                    }
                    // Level-1 changes rebuild level 2 from the children of option position - 1,
                    // because position 0 is the blank entry; for example position 3 lists the
                    // children of the third option, behind a blank entry.
                    spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (position == 0) {
                                String[] strings = new String[1];
                                strings[0] = "";
                                ArrayAdapter<String> adapters = new ArrayAdapter<String>(QuickReportActivity.this,
                                        android.R.layout.simple_spinner_item, strings);

                                adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                spinner2.setAdapter(adapters);
                            } else {
                                // field and its options must exist here, because this adapter was
                                // built from them by initSpinner.
                                ArrayList<HSEQOption> level2TypesArrayList = field.getOptions().get(position - 1).getChildren();

                                String[] levelTypeStrings = new String[level2TypesArrayList.size() + 1];
                                levelTypeStrings[0] = "";
                                int index = 1;
                                for (HSEQOption hseqOption : level2TypesArrayList) {
                                    levelTypeStrings[index++] = HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this,
                                            hseqOption.getLabels()).getValue();
                                }
                                ArrayAdapter<String> typeAdapters = new ArrayAdapter<String>(QuickReportActivity.this,
                                        android.R.layout.simple_spinner_item, levelTypeStrings);

                                typeAdapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                spinner2.setAdapter(typeAdapters);
                                
                                if(levelTypeStrings.length >= 2 && position != reportItem.getIndex()){
                                    spinner2.setSelection(1);
                                }
                            }

                            // The saved level 1 (getIndex) keeps the saved lower levels; another
                            // level 1 starts levels 2 and 3 at their first real entries.
                            if(reportItem.getIndex_second() < spinner2.getCount()){
                                spinner2.setSelection(reportItem.getIndex_second());
                            }
                            
                            if(spinner2.getCount() >= 2 && position != reportItem.getIndex()){
                                reportItem.setIndex_second(1);
                                reportItem.setIndex_third(1);
                                spinner2.setSelection(reportItem.getIndex_second());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    
                    // Level 2 reads the level-1 spinner's current position to find its parent
                    // option, so the two spinners must stay in step.
                    final Spinner spinner3 = (Spinner) contentView.findViewById(R.id.spinner3);
                    spinner2.setOnItemSelectedListener(new OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The old index is read before it is overwritten, so the code can tell
                            // a new level-2 choice from a repeat of the saved one.
                            final int previous = reportItem.getIndex_second();
                            reportItem.setIndex_second(position);
                            
                            // A third level exists only for fields of type "dropdown3"; level 3
                            // follows the same blank-first scheme; only a changed level 2 resets
                            // it to 1.
                            if(field.getType().equals("dropdown3")){
                                if (position == 0) {
                                    String[] strings = new String[1];
                                    strings[0] = "";
                                    ArrayAdapter<String> adapters = new ArrayAdapter<String>(QuickReportActivity.this,
                                            android.R.layout.simple_spinner_item, strings);

                                    adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                    spinner3.setAdapter(adapters);
                                } else {
                                    // Level-3 options are the children of the chosen level-2 child
                                    // of the chosen level-1 option, each index reduced by one for
                                    // the blank entry.
                                    ArrayList<HSEQOption> level3TypesArrayList = field.getOptions().get(spinner.getSelectedItemPosition() - 1)
                                            .getChildren().get(position - 1).getChildren();

                                    String[] levelTypeStrings = new String[level3TypesArrayList.size() + 1];
                                    levelTypeStrings[0] = "";
                                    int index = 1;
                                    for (HSEQOption hseqOption : level3TypesArrayList) {
                                        levelTypeStrings[index++] = HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this,
                                                hseqOption.getLabels()).getValue();
                                    }
                                    ArrayAdapter<String> typeAdapters = new ArrayAdapter<String>(QuickReportActivity.this,
                                            android.R.layout.simple_spinner_item, levelTypeStrings);

                                    typeAdapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                    spinner3.setAdapter(typeAdapters);
                                    
                                    if(levelTypeStrings.length >= 2 && position != previous){
                                        spinner3.setSelection(1);
                                    }
                                }
                                
                                if(reportItem.getIndex_third() < spinner3.getCount()){
                                    spinner3.setSelection(reportItem.getIndex_third());
                                }
                                
                                if(spinner3.getCount() >= 2 && position != previous){
                                    reportItem.setIndex_third(1);
                                    spinner3.setSelection(reportItem.getIndex_third());
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                        
                    });
                    
                    
                    // This applies the saved level-2 index to spinner2's adapter as it is now; the
                    // level-1 listener applies it again after it has built the adapter.
                    final int indexOfSpinner = reportItem.getIndex_second();
                    
                    if(indexOfSpinner > -1){
                        spinner2.setSelection(indexOfSpinner);
                    }
                    
                    // Only fields of type "dropdown3" get a level-3 listener, saved selection and
                    // title; for other fields the third spinner is left untouched.
                    if(field.getType().equals("dropdown3")){
                        spinner3.setOnItemSelectedListener(new OnItemSelectedListener() {
                            
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // The level-3 choice is kept only in the item's third index;
                                // postString and the PDF read it from there.
                                reportItem.setIndex_third(position);
                            }
                            
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                                
                            }
                        });
                        
                        final int indexOfThirdSpinner = reportItem.getIndex_third();
                        
                        if(indexOfThirdSpinner > -1){
                            spinner3.setSelection(indexOfThirdSpinner);
                        }
                        
                        final TextView tv_title3 = (TextView)contentView.findViewById(R.id.tv_title3);
                        if(tv_title3 != null 
                                && field != null 
                                && field.getLabel3s() != null
                                && field.getLabels().size() > 0){
                            tv_title3.setText(HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, field.getLabel3s()).getValue());
                        }else{
                            tv_title3.setText(reportItem.getTitle());
                        }
                    }

                    // Only the level-1 spinner is registered; levels 2 and 3 exist only as the
                    // item's second and third indexes.
                    reportItemFieldMap.put(reportItem, spinner);
                    
                    
                }else if(reportItem.getFieldType() == ReportItem.FieldTypeEnum.checkbox){
		    		contentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_checkbox, ll_container, false);
                   
                    FlowTagLayout ftl_checkbox = (FlowTagLayout)contentView.findViewById(R.id.ftl_checkbox);
                    
                    final TagAdapter<HSEQTagEntity> tagAdapter = new TagAdapter<>(this);
                    ftl_checkbox.setTagCheckedMode(2);
                    ftl_checkbox.setAdapter(tagAdapter);

                    final List<HSEQTagEntity> dataSource = new ArrayList<HSEQTagEntity>();
                    // Each editor option becomes a tag; without an editor entry or options the
                    // group stays empty and the value cannot change.
                    if(field != null && field.getOptions() != null){
                        final ArrayList<HSEQOption> list = field.getOptions();

                        String reportItemDataString = reportItem.getValue();

                        for (int j = 0; j < list.size(); j++) {

                            HSEQOption hseqOption = list.get(j);

                            boolean isChecked = false;
                            // Ids are matched with their "##" delimiters on both sides, so a saved
                            // "##4##9##" checks options 4 and 9 but not 49.
                            if(reportItemDataString != null && reportItemDataString.indexOf("##" + hseqOption.getId() + "##") > -1){
                                isChecked = true;
                            }

                            dataSource.add(new HSEQTagEntity(HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, hseqOption.getLabels()).getValue(), 
                                    hseqOption.getId(),isChecked));
                        }
                    }

                    tagAdapter.onlyAddAll(dataSource);


                    ftl_checkbox.setOnTagSelectListener(new OnTagSelectListener() {
                        @Override
                        public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
                            // The value joins the chosen ids as "##4##9##", in the order of
                            // selectedList, and the readable titles are kept apart as "A, B" for
                            // the mail and PDF.
                            if (selectedList != null && selectedList.size() > 0) {
                                StringBuilder sb = new StringBuilder();

                                StringBuilder titles = new StringBuilder();
                                for (int index : selectedList) {
                                    HSEQTagEntity tag = dataSource.get(index);
                                    sb.append("##" + tag.getId());

                                    if (titles.length() > 0) {
                                        titles.append(", ");
                                    }
                                    titles.append(tag.getTitle());
                                }

                                if (sb.length() > 2)
                                    sb.append("##");
                                
                                reportItem.setCheckboxStrings(titles.toString());
                                reportItem.setValue(sb.toString());
                            } else {
                            	// Unchecking all tags stores empty strings, not null, for both
                            	// value and titles.
                            	reportItem.setCheckboxStrings("");
                            	reportItem.setValue("");
                            }

                        }
                    });

                    reportItemFieldMap.put(reportItem, ftl_checkbox);
		    	}else if(reportItem.getFieldType() == ReportItem.FieldTypeEnum.gps){
                    // The address text is registered like a text field, so its text becomes the
                    // item value and is posted under the item's dbId.
                    contentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_gps, ll_container, false);
		    				    		
                    editTextAddress = (EditText)contentView.findViewById(R.id.editTextGPS);
                    buttonGPSDetect = (ImageButton)contentView.findViewById(R.id.buttonGPSDetect);
                    buttonGPSClear = (ImageButton)contentView.findViewById(R.id.buttonGPSClear);
                    
                    editTextAddress = (EditText) contentView.findViewById(R.id.editTextGPS);
                    
                    overlayMap = contentView.findViewById(R.id.overlayMap);
                    frameLayoutMap = (FrameLayout) contentView.findViewById(R.id.mapContainer);
                    
                    reportItemFieldMap.put(reportItem, editTextAddress);
                    
                    // A sent report keeps its address read-only, because TYPE_NULL turns off
                    // keyboard input.
                    if(report == null || report.isSent()){
                    	editTextAddress.setInputType(InputType.TYPE_NULL);
                    }
		    	}else{
                    // Unknown field types get a plain text row but are not registered, so nothing
                    // typed there is saved or sent.
                    contentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_textfield, ll_container, false);
                }

		    	// The star follows the mandatory flag as adjusted by the editor above.
		    	if(reportItem.isMandatory()){
		    		TextView tv_star = (TextView)contentView.findViewById(R.id.tv_star);
		    		tv_star.setVisibility(View.VISIBLE);
		    	}
		    	
		    	TextView tv_title = (TextView)contentView.findViewById(R.id.tv_title);
		    	if(tv_title != null 
		    			&& field != null 
		    			&& field.getLabels() != null
		    			&& field.getLabels().size() > 0){
		    		tv_title.setText(HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue());
		    		
		    		// Text and large-text fields show the hint inside the field, so only other
		    		// types append it to the title, for example "Location(choose site)".
		    		if(reportItem.getFieldType() != ReportItem.FieldTypeEnum.textfield 
	    					&& reportItem.getFieldType() != ReportItem.FieldTypeEnum.largetext
	    					&& reportItem.getHint() != null
	    					&& reportItem.getHint().length() > 0){
	    				tv_title.setText(tv_title.getText().toString() + "(" + reportItem.getHint() + ")");
	    			}
		    	}else{
		    		tv_title.setText(reportItem.getTitle());
		    	}
		    	
		    	// Rows are added in list order, so the form order follows reportItemList.
		    	ll_container.addView(contentView);
		    }
		    
		    

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Fills a spinner with a blank entry followed by the localized option labels, so three options
     * give four entries and position n shows option n - 1. Without a field or options no adapter
     * is set and the spinner's selected item stays null.
     */
    private void initSpinner(HSEQField field, Spinner spinner) {
        if(field != null 
                &&  field.getOptions() != null){
            final ArrayList<HSEQOption> levelTypesArrayList = field.getOptions();
            String[] levelTypeStrings = new String[levelTypesArrayList.size()+1];
            levelTypeStrings[0] = "";
            int index = 1;
            for (HSEQOption hseqOption : levelTypesArrayList) {
                levelTypeStrings[index++] = HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, hseqOption.getLabels()).getValue();
            }
            ArrayAdapter<String> typeAdapters = new ArrayAdapter<String>(QuickReportActivity.this, android.R.layout.simple_spinner_item,levelTypeStrings);

            typeAdapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinner.setAdapter(typeAdapters);
        }
    }

	private void parseJson(String result) {
		// Without a receiver row there is nothing to fill; saveReport and postString then have no
		// receiver to read from.
		if(spinnerReceiverMail == null){
			return;
		}
		
		try {
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			JsonArray jsonArray = parser.parse(result).getAsJsonArray();
			// An empty array leaves the spinner and the current mailList unchanged.
			if(jsonArray.size() > 0){
				// The blank first entry keeps spinner positions equal to mailList indexes, with
				// position 0 meaning no receiver; that entry has no email or setting id.
				Mails noReceiver = new Mails();
				noReceiver.setFull_name("");
				mailList = new ArrayList<Mails>();
				mailList.add(noReceiver);
				
				for (int i = 0; i < jsonArray.size(); i++) {
					Mails mails = gson.fromJson(jsonArray.get(i), Mails.class);
					
					// Entries must list the quick module; with filtering by report type they must
					// also have no setting id or name this report's type. The commas make
					// ",12,15," match type 15 but not type 1.
					if(AppConfiguration.AUTO_MAIL_BY_REPORTTYPE){
						if((mails.getSetting_id() == null ||
								(mails.getReport_type() != null
								&& mails.getReport_type().indexOf("," + report.getType_id() + ",") > -1))
								&& mails.getModules() != null
								&& mails.getModules().indexOf(",quick,") > -1){
							mailList.add(mails);
						}
					}else{
						if(mails.getModules() != null
								&& mails.getModules().indexOf(",quick,") > -1){
							mailList.add(mails);
						}
					}
				}
				
				// The spinner shows full names, and its position is read back as an index into
				// mailList.
				String[] mailStrings = new String[mailList.size()];
				
				for (int i = 0; i < mailList.size(); i++) {
					mailStrings[i] = mailList.get(i).getFull_name();
				}

				ArrayAdapter<String> adapters = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mailStrings);

				adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				spinnerReceiverMail.setAdapter(adapters);
				
				// A stored report restores its saved receiver and a new one takes the preferred
				// receiver; the index is applied only if it fits mailList.
				int index = 0;
				if(report != null 
						&& report.getId() > 0){
					index = HSEQReportsUtils.getReceiverIndexBySettingId(report.getReceiverMailSettingId(), sph, 0);
				}else{
					String defaultReceiverSettingId = sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER);
					
					index = HSEQReportsUtils.getReceiverIndexBySettingId(defaultReceiverSettingId, sph, 0);
				}
				
				if(index > -1 && index < mailList.size()){
					spinnerReceiverMail.setSelection(index);
				}
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a menu for one grid cell and acts on the chosen row. Rows are fixed by position: 0
	 * pick from the gallery, 1 camera, 2 edit, 3 delete, so edit is offered only for a filled cell
	 * and delete only for the last filled one.
	 */
	private void editImage(final int index) {
		if(report.getType_id().equals("1649_remove")){
	 		   return;
	     }
		
		// Positions outside the list, blank slot included in its range, are ignored.
		if(index < 0 || index > imagePathList.size() - 1){
			return;
		}
		
		currentImageIndex = index;
		
		final String imagePath = imagePathList.get(index);
		
		List<String> adapterDataList = new ArrayList<String>();
		adapterDataList.add(getResources().getString(R.string.select_picture));
		adapterDataList.add(getResources().getString(R.string.take_picture));
		// For cells a.jpg, b.jpg and the blank slot, tapping b.jpg (size - 2) offers all four
		// rows, tapping a.jpg offers three and the blank slot two.
		if(!StringUtils.isEmpty(imagePathList.get(index))){
			adapterDataList.add(getResources().getString(R.string.editImage));
			if(index == imagePathList.size() - 2){
				adapterDataList.add(getResources().getString(R.string.delete));
			}
		}
		// dialog adapter
		ArrayAdapter<?> adapter = new ArrayAdapter<Object>(this,
				R.layout.item_poplist, adapterDataList.toArray(new String[adapterDataList.size()]));
		// show dialog
		DialogPlus.newDialog(this)
				.setAdapter(adapter)
				.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
						dialog.dismiss();
						
						// The report is saved before another screen opens, so its id is set for
						// the photo file name built in onActivityResult.
						saveReport();
						
						if (position == 0) {// select picture
			            	Intent pickIntent = new Intent(Intent.ACTION_PICK,
			                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			                pickIntent.setType("image/*");
			                startActivityForResult(pickIntent, SELECT_IMAGE);
			            }else if (position == 1) {//take picture
			            	// The camera writes to a fixed Pic.jpg in the app directory, which the
			            	// CAPTURE_IMAGE result reads back and copies to a per-report file.
			            	if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
								File appPath = new File(FileUtils.getFileDir(QuickReportActivity.this));
								File imgFile = new File(appPath.getPath(), "Pic.jpg");
								if (!appPath.exists()) {
									appPath.mkdirs();
								}

								if (!imgFile.exists()) {
									try {
										imgFile.createNewFile();
									} catch (IOException e) {
										Log.d("", e.getMessage());
									}
								}
								FileUtils.startActionCapture(QuickReportActivity.this, imgFile,
										CAPTURE_IMAGE);
							} else {
								Toast.makeText(getBaseContext(), "Camera is not available", Toast.LENGTH_LONG).show();
							}
			            }else if(position == 2){//edit photo
			            	Intent intent = new Intent(QuickReportActivity.this, PhotoEditor.class);
			            	// The editor gets the image path; its output is looked for as the same
			            	// path with "_edit.jpg" once EDIT_PHOTO returns.
			            	intent.putExtra("filepath", imagePath);
			            	startActivityForResult(intent, EDIT_PHOTO);
			            }else if(position == 3 && imagePathList.size() > 1){//delete
			            		// Delete is offered only on the last filled cell, so removing the
			            		// last two entries drops the blank slot and that photo before the
			            		// blank slot is added again; the file stays on disk.
			            		imagePathList.remove(imagePathList.size() - 1);
			            		imagePathList.remove(imagePathList.size() - 1);
			            		imagePathList.add("");
			            		qrImageAdapter.setData(imagePathList,true);
			            }
					}
				})
				.setExpanded(true).setMargin(10, 10, 10, 10)//
				.setPadding(10, 10, 10, 10).setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)//
				.create().show();
	}

	/**
	 * Picks the send path. Offline with database sending and sync, the user can store it for
	 * later; offline with database sending but no sync, an error dialog; otherwise, connected or
	 * without database sending, the report goes to LoadThread behind a progress dialog.
	 */
	public void sendReportToHseqreports() {
	    if (!CommonUtil.isConnecting(this) 
	            && AppConfiguration.SEND_TO_DB
	            && AppConfiguration.SYNC) {
	        offline();
	    }else if (!CommonUtil.isConnecting(this) 
	            && AppConfiguration.SEND_TO_DB) {
	        // no connection
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.failToDatabase)
	                //
	                .setMessage(R.string.noInternet)
	                //
	                .setNegativeButton("OK", new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
	                }).show();
	    } else {
	        // With SEND_TO_DB off the dialog only says "send", because LoadThread then skips the
	        // post and goes straight on to mail.
	        mProgressDialog = new ProgressDialog(this);
	        mProgressDialog.setMessage(getString(AppConfiguration.SEND_TO_DB ? R.string.sentingToDatabase : R.string.send));
	        mProgressDialog.show();
	        Thread thread = new Thread(new LoadThread());
	        thread.start();
	    }
	}
	
	/**
	 * Asks before saving offline; only OK starts LoadOfflineThread, and Cancel leaves the report
	 * unsaved.
	 */
	private void offline() {
		// no connection
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.offline_upload_title)
                .setMessage(getResources().getString(R.string.offline_upload_message))
                .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener(){
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        loadOfflineProgress();                          
                    }
                })
                .show();
	}
	
	/**
	 * The progress dialog is kept in mProgressDialog so the handler can dismiss it when code 2 or
	 * 0 arrives.
	 */
	private void loadOfflineProgress(){
        mProgressDialog = CommonUtil.loadProgressDialog(this, "");
        mProgressDialog.show();
        Thread thread = new Thread(new LoadOfflineThread());
        thread.start();
    }
	
	/**
	 * Marks the report sent with upload state 1 and saves it before mailing, so a crash in the
	 * mail step does not lose the sent state.
	 */
	private void sendSuccess() {
		report.setSent();
		report.setUpload(1);
		saveReport();
	 
		if(report.getIndexOfReport() != 3){
			sendEmail();
		}else{
	 		backAndShowMessage(getResources().getString(R.string.successToDatabase));
		}
	}

	/**
	 * Runs on LoadThread. It saves first so the stored JSON matches what is posted, then posts the
	 * form body and reads the new record id from the JSON response. Any failure, including an id
	 * that is not a number, is rethrown so LoadThread reports code 0.
	 */
	private void postReport() throws Exception {
	    saveReport();
	    
	    try {
	    	
	    	HttpsURLConnectionHelper httpsURLConnectionHelper = new HttpsURLConnectionHelper();
	    	
	        // The body is form-encoded text built by postString; the result is expected to be JSON
	        // matching ReturnModel.
	        String result = httpsURLConnectionHelper.getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/add", postString());
	        Log.d("submit", result);

	        Gson gson = new Gson();
            ReturnModel returnModel = gson.fromJson(result, ReturnModel.class);

            // rId is set on the worker thread before code 1 is sent, so the handler's upload and
            // snapshot name use the new id.
            rId =  Integer.parseInt(returnModel.getId());
	        
	    } catch (Exception e) {
	        throw new Exception(e);
	    }
	}

	/**
	 * Builds the form-encoded body. Each value is escaped with Uri.encode; a null value is sent
	 * empty.
	 */
	private String postString() {
	    StringBuffer buffer = new StringBuffer();
        // reportitem
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The uid, platform and a key from HttpsURLConnectionHelper come first; the report columns
        // follow as "HrReport[column]" names.
        params.add(new BasicNameValuePair("uid", AppConfiguration.UID));
        params.add(new BasicNameValuePair("os", "Android"));
        params.add(new BasicNameValuePair("hr_hash", HttpsURLConnectionHelper.getKey(this)));
        params.add(new BasicNameValuePair("HrReport[uid]", AppConfiguration.UID));
        params.add(new BasicNameValuePair("HrReport[type_id]", report.getType_id()));
        // A stored status is sent as it is; without one the report is posted as "Open".
        if(!StringUtils.isEmpty(report.getAttr2())){
        	params.add(new BasicNameValuePair("HrReport[status]", report.getAttr2()));
        }else{
	        params.add(new BasicNameValuePair("HrReport[status]", "Open"));
        }
        // The reporter column name comes from the configuration, and its value joins two stored
        // settings with a space.
        params.add(new BasicNameValuePair("HrReport[" + AppConfiguration.REPORTBY_ID + "]", sph.getValue(SharedPreferencesHelper.SETTING1) + " "
                + sph.getValue(SharedPreferencesHelper.SETTING2)));
        

        if(AppConfiguration.AUTOMAIL_ENABLED){
			// The receiver is chosen by spinner position in mailList; position 0 is the blank
			// entry, whose missing email and setting id are sent as empty values.
			int index = spinnerReceiverMail.getSelectedItemPosition();
			if (mailList != null && mailList.size() > 0
					&& index < mailList.size()) {
				Mails mails = mailList.get(index);

				params.add(new BasicNameValuePair("HrReport[receiver_mail]", mails.getEmail()));
				params.add(new BasicNameValuePair("HrReport[setting_id]", mails.getSetting_id()));
			}
			// The sender's own address is sent only when automatic mail is enabled.
			String yourMail = sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL);
			params.add(new BasicNameValuePair("HrReport[your_mail]", yourMail));
        }

		// Values are read from the views, not only from the items, so fields changed since the
		// last saveItems are still posted as shown.
		Iterator<Entry<ReportItem, View>> iter = reportItemFieldMap.entrySet().iterator();

		while (iter.hasNext()) {
			Entry<ReportItem, View> entry = iter.next();
			ReportItem reportItem = entry.getKey();
			View view = entry.getValue();

			if (reportItem.getFieldType() == FieldTypeEnum.textfield || 
					reportItem.getFieldType() == FieldTypeEnum.largetext ||
					reportItem.getFieldType() == FieldTypeEnum.gps) {
				EditText et = (EditText) view;
				
				String fieldValue = et.getText().toString();
				
				// Date and date-time text is converted to the database format by
				// Utils.getDBDateFormat before it is sent.
				if (reportItem.getTextfieldType() == TextFieldTypeEnum.date || reportItem.getTextfieldType() == TextFieldTypeEnum.datetime) {
                    fieldValue = Utils.getDBDateFormat(et.getText().toString());
				}
					
				params.add(new BasicNameValuePair("HrReport[" + reportItem.getDbId() + "]", fieldValue));
			} else if (reportItem.getFieldType() == FieldTypeEnum.checkbox){

                // Checkbox items send their "##id##" string as it is, or an empty value if never
                // touched.
                params.add(new BasicNameValuePair("HrReport["+reportItem.getDbId()+"]", reportItem.getValue()));
			} else if (reportItem.getFieldType() == FieldTypeEnum.sign) {
                if (reportItem.getValue() != null) {
                    String path = CommonUtil.getFilesPath(this) + reportItem.getValue();
                    
                    // Sent as a data URI; like every value it is escaped once when the body is
                    // joined.
                    params.add(new BasicNameValuePair("HrReport[" + reportItem.getDbId() + "]", "data:image/png;base64," + XMLUtils.getImageBase64Str(path)));
                }
			} else if (reportItem.getFieldType() == FieldTypeEnum.radiobutton) {
                RadioGroup radioGroup = (RadioGroup) view;

                // The value is the radio button's shown text; the first option whose localized
                // label equals it sends that option's id, and no match sends nothing for this
                // column.
                String selectString = reportItem.getValue();
                
                HSEQField field = editorMap.get(reportItem.getDbId());
                
                if(field != null 
    					&& selectString != null
    					&& selectString.length() > 0){
                	
	                ArrayList<HSEQOption> list = field.getOptions();
	                
	                if(list != null){
	                	for(int j=0; j<list.size(); j++){
	                    	HSEQOption hseqOption = list.get(j);
	                    	
	                    	String value = HSEQEditorUtils.getLanguageLabelByLabels(this, hseqOption.getLabels()).getValue();
	                    	
	                    	if(value.equals(selectString)){
	                    		
	                    		params.add(new BasicNameValuePair("HrReport[" + reportItem.getDbId() + "]", hseqOption.getId()));
	                    		
	                    		break;
	                    	}
	                    }
	                }
                }
			} else if (reportItem.getFieldType() == FieldTypeEnum.radiobutton_largetext) {
                RadioGroup radioGroup = (RadioGroup) view;

                // Any checked id other than Yes, including none checked (-1), counts as "Poor"
                // here.
                int radioId = radioGroup.getCheckedRadioButtonId();
                String selectString = radioId == R.id.rb_yes ? "Good" : "Poor";
                
                HSEQField field = editorMap.get(reportItem.getDbId());
                
                if(field != null 
            					&& selectString.length() > 0){
                	ArrayList<HSEQOption> list = field.getOptions();
                    
                    if(list != null){
                    	for(int j=0; j<list.size(); j++){
                        	HSEQOption hseqOption = list.get(j);
                        	
                        	String value = HSEQEditorUtils.getLanguageLabelByLabels(this, hseqOption.getLabels()).getValue();
                        	
                        	if(value.equals(selectString)){
                        		params.add(new BasicNameValuePair("HrReport[" + reportItem.getDbId() + "]", hseqOption.getId()));
                        		
                        		break;
                        	}
                        }
                    }
                }
                
                // The explanation is always sent, even when Good is selected and the text is
                // hidden.
                EditText editText = (EditText)reportItemFieldMap.get(reportItem.getRadiobutton_largetext());
                params.add(new BasicNameValuePair("HrReport[" + reportItem.getRadiobutton_largetext().getDbId() + "]", editText.getText().toString()));

            } else if(reportItem.getFieldType() == FieldTypeEnum.spinner
                    || reportItem.getFieldType() == FieldTypeEnum.connected_spinner){
                Spinner spinner = (Spinner) view;

                // The value is already the option id set by saveItems, so it is sent directly;
                // nothing is sent when it is empty or the field has no editor entry.
                String selectString = reportItem.getValue();
                
                HSEQField field = editorMap.get(reportItem.getDbId());
                
                if(field != null 
    					&& selectString != null
    					&& selectString.length() > 0){

			        params.add(new BasicNameValuePair("HrReport[" + reportItem.getDbId() + "]", selectString));
			        
			        if(reportItem.getFieldType() == FieldTypeEnum.connected_spinner){
				        ArrayList<HSEQOption> list = field.getOptions();
				        
				        if(list != null){
				        	for(int j=0; j<list.size(); j++){
				            	HSEQOption hseqOption = list.get(j);
				            	
				            	// Lower levels are taken from the selected level-1 option; with
				            	// second index 2 and third index 1 the columns get children[1] and
				            	// children[1].children[0].
				            	if(hseqOption != null && hseqOption.getId() != null && hseqOption.getId().equals(selectString)){
									try {
										// The second and third level indexes are reduced by one
										// because of the blank entry. Failures only skip these
										// columns.
										params.add(new BasicNameValuePair("HrReport[" + field.getColumn2().getColumn() + "]", hseqOption.getChildren().get(reportItem.getIndex_second()-1).getId()));
										//3 dropdown
										if(field.getType().equals("dropdown3")){
											params.add(new BasicNameValuePair("HrReport[" + field.getColumn3().getColumn() + "]", hseqOption.getChildren().get(reportItem.getIndex_second()-1).getChildren().get(reportItem.getIndex_third()-1).getId()));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									
				            		break;
				            	}
				            }
				        }
			        }
                }
            }
		}

        // Only values are escaped, names are not: a value "a b" becomes "a%20b", and a name such
        // as HrReport[t1] goes out with its brackets as written.
        for (int i = 0; i < params.size(); i++) {
            NameValuePair nameValuePair = params.get(i);

            if (i != 0) {
                buffer.append("&");
            }
            buffer.append(nameValuePair.getName()).append("=")
                    .append(nameValuePair.getValue() == null ? "" : Uri.encode(nameValuePair.getValue()));
        }

        return buffer.toString();
	}


	/**
	 * Resets only the registered views: text fields are emptied, plain radios set to No, Good/Poor
	 * set to Good (which hides and empties the explanation) and spinners to position 0. Items keep
	 * their values until the next saveItems, and signatures, checkboxes and GPS text are not
	 * touched.
	 */
	private void clearReport() {
        Iterator<Entry<ReportItem, View>> iter = reportItemFieldMap.entrySet().iterator();

        while (iter.hasNext()) {
            Entry<ReportItem, View> entry = iter.next();
            ReportItem reportItem = entry.getKey();
            View view = entry.getValue();

            if (reportItem.getFieldType() == FieldTypeEnum.textfield || reportItem.getFieldType() == FieldTypeEnum.largetext) {
                EditText et = (EditText) view;
                et.setText("");
            } else if (reportItem.getFieldType() == FieldTypeEnum.radiobutton) {
            	// clearCheck comes first so that check fires the listener, which rewrites the
            	// item's index and value to No.
            	RadioGroup radioGroup = (RadioGroup) view;
        		radioGroup.clearCheck();
        		radioGroup.check(R.id.rb_no);
            } else if (reportItem.getFieldType() == FieldTypeEnum.radiobutton_largetext) {
            	RadioGroup radioGroup = (RadioGroup) view;
            	radioGroup.clearCheck();
        		radioGroup.check(R.id.rb_yes);
            	
                EditText et = (EditText) reportItemFieldMap.get(reportItem.getRadiobutton_largetext());
                if (et != null) {
                    et.setText("");
                }
            } else if (reportItem.getFieldType() == FieldTypeEnum.spinner) {
            	Spinner spinner = (Spinner) view;
            	spinner.setSelection(0);
            } else if (reportItem.getFieldType() == FieldTypeEnum.spinner
                    || reportItem.getFieldType() == FieldTypeEnum.connected_spinner) {
            	// Plain spinners are caught by the branch above, so only connected spinners reach
            	// this one; moving level 1 to the blank entry makes its listener blank level 2.
            	Spinner spinner = (Spinner) view;
            	spinner.setSelection(0);
            }
        }

        haveImage = false;
        imageNumber = 0;
    }

    /**
     * Stores the report: item JSON, receiver details, then a first save that gives a new report
     * its id, then the joined attachment paths and a second save. It returns the id from the first
     * save, and callers that build file names rely on that id being set.
     */
    private int saveReport() {
        Gson gson = new Gson();
        // The whole list is stored, hidden items included, with the values as of the last
        // saveItems or listener update.
        String json = gson.toJson(reportItemList);
        report.setJson(json);

        // Receiver details are stored only when the spinner position fits mailList; position 0
        // stores the blank entry's empty details.
        if(AppConfiguration.AUTOMAIL_ENABLED){
            if (spinnerReceiverMail != null) {
                report.setReceiverMailIndex(spinnerReceiverMail.getSelectedItemPosition());
                if(mailList.size() > 0 && mailList.size() > spinnerReceiverMail.getSelectedItemPosition()){
                    Mails mails = mailList.get(spinnerReceiverMail.getSelectedItemPosition());
                    
                    report.setReceiverMailSettingId(mails.getSetting_id());
                    report.setReceiverMailAddress(mails.getEmail());
                }
            }
        }
        
        haveImage = false;
        imageNumber = 0;

        // For a new report this first save assigns the id read on the next line.
        report.save();
        int id = report.getId();

        // The list always holds at least the blank slot, so this runs every time: a.jpg plus the
        // blank slot joins to "a.jpg###", and the blank slot alone joins to "".
        if (imagePathList.size() > 0) {
        	haveImage = true;
        	StringBuffer sbBuffer = new StringBuffer();
        	for(int i=0; i< imagePathList.size(); i++){
        		if(sbBuffer.length() > 0){
        			sbBuffer.append("###");
        		}
        		sbBuffer.append(imagePathList.get(i));
        	}

        	report.setImagePath1(sbBuffer.toString());
		}
        
        // The second save stores the attachment string set above; without it the paths would only
        // be kept in memory.
        if (haveImage) {
            report.save();
        }
       
        return id;
    }

    /**
     * Writes the XML copy next to the PDF and returns it. Bilde1 is the first photo of the
     * "###"-joined full paths in imagePath1.
     */
    private String getXML() {
        // Builds the XML export. Each item becomes one field element, its title taken from the XML
        // title, else the editor label, else the item title. Signatures and the first photo are
        // embedded as base64, and the text is also written to the file named by
        // getFileName(".xml"); a write failure is only logged.
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "\n");
        buffer.append("<HSEQ>" + "\n");

        buffer.append("<Type>");
        buffer.append(reportTitle);
        buffer.append("</Type>" + "\n");

        for (int i = 0; i < reportItemList.size(); i++) {
            ReportItem reportItem = reportItemList.get(i);

            // Items are written in list order, hidden ones included, using their stored values
            // rather than view text.
            HSEQField field = editorMap.get(reportItem.getDbId());

            // A signature is written as base64 of its file; an unsigned one gives an empty
            // element.
            if (reportItem.getFieldType() == FieldTypeEnum.sign) {
                String path = CommonUtil.getFilesPath(this) + reportItem.getValue();
                String signTitle = reportItem.getTitle();
                String signXMl = "";
                if (reportItem.getValue() != null && reportItem.getValue().length() > 0) {
                	signXMl = XMLUtils.getImageBase64Str(path);
                }

                buffer.append(XMLUtils.getFieldXML(signTitle, signXMl));
            } else {
                String title = reportItem.getTitle();
                
                if(field != null 
    					&& field.getLabels() != null
    					&& field.getLabels().size() > 0){
                	title = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
                }
                
                if(reportItem.getXmlTitle() != null
    					&& reportItem.getXmlTitle().length() > 0){
                	title = reportItem.getXmlTitle();
                }
                
                buffer.append(XMLUtils.getFieldXML(title, reportItem.getValue()));
                
                // The reporter element follows the first item, unless that item is a signature;
                // its name is the localized "ReportBy" string in camel case, and the two stored
                // name parts are joined without a space.
                if (i == 0) {
                	String reportBy = getString(R.string.ReportBy);
                	reportBy = XMLUtils.toCamelCase(reportBy);
                    buffer.append("<" + reportBy +">");
                    buffer.append(sph.getValue(SharedPreferencesHelper.SETTING1) + sph.getValue(SharedPreferencesHelper.SETTING2));
                    buffer.append("</" + reportBy +">" + "\n");
                }
            }
        }

        // imagePath1 holds full paths, so the first path is used directly; imagePath2 and
        // imagePath3 hold bare names that get the files path and ".jpg" added.
        if (report.imagePath1 != null && report.imagePath1.length() > 0) {
        	String path = report.imagePath1.split("###")[0];
            String image1XMl = "";
            if (report.imagePath1 != null && report.imagePath1.length() > 0) {
            	image1XMl = XMLUtils.getImageBase64Str(path);
            }

            buffer.append(XMLUtils.getFieldXML("Bilde1", image1XMl));
        }
        if (report.imagePath2 != null && report.imagePath2.length() > 0) {
        	String path = CommonUtil.getFilesPath(this) + report.imagePath2 + ".jpg";
            String image2XMl = "";
            if (report.imagePath2 != null && report.imagePath2.length() > 0) {
            	image2XMl = XMLUtils.getImageBase64Str(path);
            }

            buffer.append(XMLUtils.getFieldXML("Bilde2", image2XMl));
        }
        if (report.imagePath3 != null && report.imagePath3.length() > 0) {
        	String path = CommonUtil.getFilesPath(this) + report.imagePath3 + ".jpg";
            String image3XMl = "";
            if (report.imagePath3 != null && report.imagePath3.length() > 0) {
            	image3XMl = XMLUtils.getImageBase64Str(path);
            }

            buffer.append(XMLUtils.getFieldXML("Bilde3", image3XMl));
        }

        buffer.append("</HSEQ>");

        // The file name comes from the title and report date, so each export overwrites the
        // previous file for the same date.
        try {
            File myFile = new File(getFileName(".xml"));
            PrintWriter out = new PrintWriter(myFile);
            out.print(buffer.toString());
            out.close();
        } catch (FileNotFoundException e) {
            Log.d("FileNotFoundException", e.getMessage());
        }

        return buffer.toString();
    }

    /**
     * Builds the mail text and, as side effects, writes the XML (when enabled) and regenerates the
     * PDF attached by sendEmail.
     */
    private String getEmailBody() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getResources().getString(R.string.mailHead) + "\n\n");
        buffer.append(reportTitle + "\n");

        // Signature items are left out of the mail text; every other item prints its resolved
        // title, " : " and a value chosen by type.
        for (int i = 0; i < reportItemList.size(); i++) {
            ReportItem reportItem = reportItemList.get(i);
            if (reportItem.getFieldType() != FieldTypeEnum.sign) {
                HSEQField field = editorMap.get(reportItem.getDbId());
                
                String title = reportItem.getTitle();
                if(field != null 
    					&& field.getLabels() != null 
    					&& field.getLabels().size() > 0){
                	title = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
                }
                
                buffer.append(title);
                
	            buffer.append(" : ");
	            
	            if (reportItem.getFieldType() == FieldTypeEnum.textfield || 
						reportItem.getFieldType() == FieldTypeEnum.largetext) {
					buffer.append(reportItem.getValue() != null ? reportItem.getValue() : "");
					buffer.append("\n");
				} else if (reportItem.getFieldType() == FieldTypeEnum.radiobutton) {
					buffer.append(reportItem.getValue() != null ? reportItem.getValue() : "");
					buffer.append("\n");
				} else if (reportItem.getFieldType() == FieldTypeEnum.radiobutton_largetext) {
				} else if (reportItem.getFieldType() == FieldTypeEnum.spinner) {//dropdown
					// The stored option id is turned back into its label for the mail.
					buffer.append(reportItem.getValue() != null ? HSEQReportsUtils.getValueByDbId(reportItem.getDbId(), reportItem.getValue(), sph) : "");
					buffer.append("\n");
				} else if (reportItem.getFieldType() == FieldTypeEnum.connected_spinner) {//dropdown2
					// Connected spinners print the visible level-1 text, then the level-2 and
					// level-3 lines; any exception there skips the remaining lower-level lines
					// without a message.
					Spinner spinner = (Spinner) reportItemFieldMap.get(reportItem);
					buffer.append(spinner.getSelectedItem().toString());
					buffer.append("\n");
					
					try {
						String title2 = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabel2s()).getValue();
						buffer.append(title2);
			            buffer.append(" : ");
			            buffer.append(reportItem.getSecondValue(field,this));
			            buffer.append("\n");
			            
			            if(field.getLabel3s() != null && field.getLabel3s().size() > 0){
			            	String title3 = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabel3s()).getValue();
							buffer.append(title3);
				            buffer.append(" : ");
				            buffer.append(reportItem.getThirdValue(field,this));
				            buffer.append("\n");
			            }
					} catch (Exception e) {
					}
				}else if (reportItem.getFieldType() == FieldTypeEnum.checkbox) {
					// Checkboxes print the readable titles kept by the tag listener, not the id
					// string.
					buffer.append(reportItem.getCheckboxStrings() != null ? reportItem.getCheckboxStrings() : "");
					buffer.append("\n");
				}else if (reportItem.getFieldType() == FieldTypeEnum.gps) {
					buffer.append(reportItem.getValue() != null ? reportItem.getValue() : "");
					buffer.append("\n");
                }
	            
	            // The reporter line follows the first item only when that item is not a signature,
	            // because this block runs only for non-signature items.
	            if (i == 0) {
	            	 buffer.append(getString(R.string.ReportBy));
		             buffer.append(" : ");
		             buffer.append(sph.getValue(SharedPreferencesHelper.SETTING1) + " "
	                             + sph.getValue(SharedPreferencesHelper.SETTING2));
		             buffer.append("\n");
	            }
            }
        }
        buffer.append("\n\n");
        buffer.append(getString(R.string.bottomMail).replace("«APP NAME»",
                AppConfiguration.APP_NAME));

        // Both files are written while the mail text is built, so they exist before sendEmail adds
        // their URIs to the intent.
        if(AppConfiguration.ENCLOSED_XML_TO_MAIL){
            getXML();
        }
        
        generatePDF();
        
        return buffer.toString();
    }

    /**
     * Sends a mail with the text, the PDF and optionally the XML through the system chooser. The
     * report is marked sent and saved first; the chooser's result returns under REQ_CODE_EMAIL,
     * which closes the screen.
     */
    private void sendEmail() {
        report.setSent();
        saveReport();

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");

        // The stored recipient setting may hold several addresses separated by ";", and each part
        // becomes one recipient.
        String sendTo = sph.getValue(SharedPreferencesHelper.SETTING4);
        
        if(sendTo != null && sendTo.length() > 0){
        	if(sendTo.indexOf(";") > -1){
        		intent.putExtra(Intent.EXTRA_EMAIL, sendTo.split(";"));
        	}else{
        		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {sendTo});
        	}
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.subject_custom)
                .replace("«APP NAME»", AppConfiguration.APP_NAME));

        ArrayList<Uri> uris = new ArrayList<Uri>();

        // getEmailBody also writes the PDF and XML, so it must run before the file URIs below are
        // added.
        intent.putExtra(Intent.EXTRA_TEXT, getEmailBody());

        // The PDF name is built the same way as when generatePDF wrote it, from the title and
        // report date.
        File file = new File(getFileName(".pdf"));
        Log.d("file", file.getAbsolutePath());
        uris.add(FileUtils.getUriForFile(QuickReportActivity.this, file));
        
        if(AppConfiguration.ENCLOSED_XML_TO_MAIL){
        	file = new File(getFileName(".xml"));
        	uris.add(FileUtils.getUriForFile(QuickReportActivity.this, file));
        }
        

        if (uris.size() > 0) {
            intent.putExtra(Intent.EXTRA_STREAM, uris);
        }

        // The chooser's result code is not checked; any return from it counts as finished.
        startActivityForResult(Intent.createChooser(intent, "Email:"), REQ_CODE_EMAIL);
    }

    /**
     * Returns a path in the app files directory, creating it if needed. The name is the filtered
     * "title date" plus the given extension, so the PDF and XML of one report share a base name.
     */
    private String getFileName(String type) {
		File form = new File(CommonUtil.getFilesPath(this));
		if (!form.exists()) {
			form.mkdirs();
		}
        
        String fileName = CommonUtil.filenameFilter(reportTitle + " " + report.getDate());
		return CommonUtil.getFilesPath(this) + fileName + type;
    }

    /**
     * Routes results by request code: mail chooser, large text (1000 and up), signature (100 to
     * 999), photo edit, then camera and gallery, which add a new photo. Every result that reaches
     * the end of the method is saved first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The mail result always ends the screen with the success message, whatever the chooser
        // returned.
        if(requestCode == REQ_CODE_EMAIL){
        	backAndShowMessage(getResources().getString(R.string.successToDatabase));
        	return;
        } else if(requestCode >= LARGE_TEXTFIELD_INDEX && resultCode == RESULT_OK){
		    // The scroll is posted so it runs after the layout pass that follows the returning
		    // text.
		    scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, scrollView_Y);
                }
            });
            
            // An unknown code finds no field and changes nothing; a cancelled large-text edit (not
            // RESULT_OK) skips this branch and only saves below.
            EditText editText = mapLargeEditText.get(requestCode);
            
            if(editText != null){
                editText.setText(data.getExtras().get("value").toString());
                editText.requestFocus();
            }
            return;
		} else if (requestCode >= SIGN_INDEX && requestCode < LARGE_TEXTFIELD_INDEX) {
            int indexOfSign = requestCode - SIGN_INDEX;
            // The code is the item's position in reportItemList, and the file name must match the
            // one built when the signature screen was opened. A cancelled signature changes nothing.
            if (resultCode == RESULT_OK && reportItemList.size() > indexOfSign) {
                ReportItem reportItem = reportItemList.get(indexOfSign);
                ImageView imageView = mapSign.get(requestCode);
                String path = CommonUtil.getFilesPath(this);
                reportItem.setValue("quickreport_" + indexOfSign + "_" + report.getId() + ".jpg");
                String pathName = path + reportItem.getValue();
                File file = new File(pathName);
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(file.toURL().openStream());
                    imageView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                } 

            }
            
            return;
        }else if(requestCode == EDIT_PHOTO){
        	// This runs for any result code, so a cancelled edit rewrites the original image from
        	// itself.
        	String imagePath = imagePathList.get(currentImageIndex);

        	BitmapFactory.Options opts = new BitmapFactory.Options();
        	opts.inPurgeable = true;
        	opts.inJustDecodeBounds = false;
        	opts.inPreferredConfig = Bitmap.Config.RGB_565;
        	opts.inInputShareable = true;
        	try {
            	// The editor's output is preferred, for example qr_0_15_edit.jpg for qr_0_15.jpg,
            	// and the original is used when that file cannot be decoded.
            	Bitmap bitmap = BitmapFactory.decodeFile(imagePath.replace(".jpg", "_edit.jpg"), opts);

            	if(bitmap == null){           	
                    bitmap = BitmapFactory.decodeFile(imagePath, opts);
                }   	

            	// Writing back to the original path lets saveBitmap delete the "_edit" file, so
            	// the next edit starts clean.
            	saveReport();
                saveBitmap(bitmap, imagePath);

                qrImageAdapter.setData(imagePathList,true);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

	    // Every result that reaches this point, the photo edit included, saves the report, so
	    // later photo names use a set report id.
	    saveReport();
        if (requestCode == CAPTURE_IMAGE && resultCode == RESULT_OK) {
            File appPath = new File(FileUtils.getFileDir(QuickReportActivity.this));
            File imgFile = new File(appPath.getPath(), "Pic.jpg");

            // The camera wrote to the fixed Pic.jpg; a file that cannot be decoded adds nothing.
            Bitmap bitmap = DisplayUtils.getInstance().getBitmapFromCameraFile(imgFile);

            if (bitmap != null) {
                // The name uses the list size, blank slot included, and the report id: a list of
                // one photo and the blank slot, with report id 15, gives qr_2_15.jpg.
                String path = CommonUtil.getFilesPath(this) + "qr_" + imagePathList.size() + "_" + report.getId() + ".jpg";
                
                // The blank slot is replaced by the new photo and appended again, so a.jpg and the
                // blank slot become a.jpg, the new photo and the blank slot.
                imagePathList.remove(imagePathList.size() - 1);
                imagePathList.add(path);
                imagePathList.add("");
                
                saveBitmap(bitmap, path);
                
                qrImageAdapter.setData(imagePathList,true);
            } 
        } else if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            // Gallery picks follow the same naming and list update as camera photos, but the list
            // is changed before the image is decoded.
            String path = CommonUtil.getFilesPath(this) + "qr_" + imagePathList.size() + "_" + report.getId() + ".jpg";

            imagePathList.remove(imagePathList.size() - 1);
            imagePathList.add(path);
            imagePathList.add("");

            Bitmap bitmap = DisplayUtils.getInstance().getBitmapFromGalleryUri(this, data.getData());

            saveReport();
            
            saveBitmap(bitmap, path);

            qrImageAdapter.setData(imagePathList, true);
        }
    }

    /**
     * Writes a bitmap as JPEG at quality 100 to the given path, creating the files directory if
     * needed. Any "_edit" copy of the same image is deleted first, so an old editor result is
     * never mistaken for a new one; failures are only logged.
     */
    private void saveBitmap(Bitmap bitmap, String path) {
		try {
			String dir = CommonUtil.getFilesPath(this);
			File form = new File(dir);
			if (!form.exists()) {
				form.mkdirs();
			}

			File editFile = new File(path.replace(".jpg", "_edit.jpg"));
			if(editFile.exists()){
				editFile.delete();
			}
				
			File file = new File(path);
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
			
		} catch (Exception e) {
			Log.e("Could not save", e.toString());
		}
	}


    /**
     * show dateTimePicker
     */
    private void showDateDialog(final EditText editText, final TextFieldTypeEnum dateTimeType) {

        // The keyboard is hidden first because the field has no text input; the picker starts at
        // today's date, and the current time is kept for the time picker.
        hideKeyboard();
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        int curMinute = calendar.get(Calendar.MINUTE);

        OnDateSetListener dateSetListener = new OnDateSetListener() {

            // The picker's zero-based month goes straight into Calendar, which uses the same
            // numbering.
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                Date selectDate = calendar.getTime();

                // formatDate("en", ...) follows USA_DATEFORMAT, like the form's default date.
                editText.setText(Utils.formatDate("en", selectDate));

                if (dateTimeType == TextFieldTypeEnum.datetime) {
                    // For date-time fields the date text is kept and a 24-hour time picker opens,
                    // starting at the current time.
                    final String dateOnlyString = Utils.formatDate("en", selectDate);
                    TimePickerDialog timePickerDialog = new FixTimePickerDialog(view.getContext(),
                            new TimePickerDialog.OnTimeSetListener() {

                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    String hour = Integer.toString(hourOfDay);
                                    String minuteStr = Integer.toString(minute);

                                    // Hours and minutes are padded to two digits, so 7 and 5 give
                                    // " 07:05" after the date.
                                    if (hour.length() == 1) {
                                        hour = "0" + hour;
                                    }
                                    if (minuteStr.length() == 1) {
                                        minuteStr = "0" + minuteStr;
                                    }
                                    String timeString = " " + hour + ":" + minuteStr;
                                    editText.setText(dateOnlyString + timeString);
                                }

                            }, curHour, curMinute, true);
                    timePickerDialog.show();
                }
            }
        };

        FixDatePickerDialog datePickerDialog = new FixDatePickerDialog(QuickReportActivity.this,
                dateSetListener, year, month, day);

        datePickerDialog.show();
    }
    
    /**
     * Writes the report PDF to getFileName(".pdf"). The layout, top to bottom: title with logo, a
     * two-column table of short fields, a one-column table of long text and checkboxes, fixed
     * caption boxes, a person table, a note, signatures with their captions, and last the map
     * snapshot and photos. Errors are printed and the document is always closed.
     */
    private void generatePDF(){
    	Document document = new Document(PageSize.A4);
		
		// The footer text gets the page number added after it, because the second argument is
		// true.
		HeaderFooter footer = new HeaderFooter(new Phrase("Page: ", baseFont), true);
        footer.setBorder(Rectangle.NO_BORDER);
        document.setFooter(footer);

        try {
            PdfWriter writer = PdfWriter.getInstance(document,
                    new FileOutputStream(getFileName(".pdf")));
            writer.setPageEvent(new BaseReportActivity.Watermark());
            pageNumberForPDF = 1;

            document.open();

            if (imageNumber == 0) {
                document.setPageCount(1);
            } else if (imageNumber <= 2) {
                document.setPageCount(2);
            } else if (imageNumber == 3) {
                document.setPageCount(3);
            }

            // A4 is 595 points wide, so the 72-point deduction leaves tables about 523 points
            // wide.
            float mainTableWid = document.getPageSize().getWidth() - 72;

            // The title takes 25 parts of the width and the logo 4.
            float[] header = { 25, 4 };

            final PdfPTable table1 = new PdfPTable(header);
            table1.setTotalWidth(mainTableWid);
            table1.setLockedWidth(true);

            Phrase title = new Phrase(reportTitle, boldFont22);
            PdfPCell cell = new PdfPCell(title);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table1.addCell(cell);

            Image logo;
            try {
                // The logo set in settings is used; if it cannot be loaded, the bundled drawable
                // is used instead.
                logo = Image.getInstance(sph.getSettingLogo());
            } catch (Exception e) {
                logo = Image.getInstance(getImageStream(getResources(), R.drawable.logo300_normal)
                        .toByteArray());
            }
            PdfPCell imagecell1 = new PdfPCell(logo, true);
            imagecell1.setPadding(CELL_PADDING_WIDTH);
            imagecell1.setBorder(Rectangle.NO_BORDER);
            table1.addCell(imagecell1);

            document.add(table1);
            
            // Short fields fill two cells per row in list order, so the table wraps after every
            // second cell.
            final PdfPTable table2 = new PdfPTable(2);
            table2.setTotalWidth(mainTableWid);
            table2.setLockedWidth(true);
            
            for (int i = 0; i < reportItemList.size(); i++) {
                ReportItem reportItem = reportItemList.get(i);
                // Text, spinner, connected spinner and GPS items go here; large text and
                // checkboxes go in the next table, and radio and signature items are not printed
                // as fields.
                if (reportItem.getFieldType() == FieldTypeEnum.textfield
                		|| reportItem.getFieldType() == FieldTypeEnum.spinner
                        || reportItem.getFieldType() == FieldTypeEnum.connected_spinner
                        || reportItem.getFieldType() == FieldTypeEnum.gps) {
                	
                	Phrase phrase = new Phrase();
                	
                	HSEQField field = editorMap.get(reportItem.getDbId());
                	
                	String itemTitle = reportItem.getTitle();
                    
                    if(field != null 
        					&& field.getLabels() != null
        					&& field.getLabels().size() > 0){
                    	itemTitle = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
                    }
                    
                    phrase.add(new Chunk(itemTitle + " : " ,boldFont10));
                    if(reportItem.getFieldType() == FieldTypeEnum.connected_spinner
                    		|| reportItem.getFieldType() == FieldTypeEnum.spinner){
                        // Spinners print their visible text, not the stored option id; one with
                        // no list (e.g. no receiver list yet) prints nothing.
                        Spinner spinner = (Spinner) reportItemFieldMap.get(reportItem);
                        phrase.add(new Chunk(spinner.getSelectedItem() != null ? spinner.getSelectedItem().toString() : "", font10));
                    }else{
                        // Text and GPS items print their stored value as of the last save.
                        phrase.add(new Chunk(reportItem.getValue(), font10));
                    }
                    cell = new PdfPCell(phrase);
                    
                    cell.setPadding(CELL_PADDING_WIDTH);
                    
                    table2.addCell(cell);
                    
                    // The reporter cell follows only when the first item in the list is one of the
                    // types printed here.
                    if(i == 0){
	                   	Phrase phrase2 = new Phrase();
	                   	phrase2.add(new Chunk(getString(R.string.ReportBy) + " : ", boldFont10));
	                   	String value = sph.getValue(SharedPreferencesHelper.SETTING1) + " "
	                                + sph.getValue(SharedPreferencesHelper.SETTING2);
	                   	
	                   	phrase2.add(new Chunk(value, font10));
	                   	
	                   	cell = new PdfPCell(phrase2);
	                   	cell.setPadding(CELL_PADDING_WIDTH);
	                   	table2.addCell(cell);
                    }
                    
                    try {
	                    // Connected spinners add one cell for level 2 and, if level-3 labels
	                    // exist, one for level 3; an exception skips the cells not yet added.
	                    if(reportItem.getFieldType() == FieldTypeEnum.connected_spinner){
		                    String title2 = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabel2s()).getValue();
		                    String value2 = reportItem.getSecondValue(field, this);
		                   	Phrase phrase2 = new Phrase();
		                   	phrase2.add(new Chunk(title2 + " : ", boldFont10));
		                   	phrase2.add(new Chunk(value2, font10));
		                   	cell = new PdfPCell(phrase2);
		                   	cell.setPadding(CELL_PADDING_WIDTH);
		                   	table2.addCell(cell);
		                   	
		                   	if(field.getLabel3s() != null && field.getLabel3s().size() > 0){
			                    String title3 = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabel3s()).getValue();
			                    String value3 = reportItem.getThirdValue(field, this);
			                   	Phrase phrase3 = new Phrase();
			                   	phrase3.add(new Chunk(title3 + " : ", boldFont10));
			                   	phrase3.add(new Chunk(value3, font10));
			                   	cell = new PdfPCell(phrase3);
			                   	cell.setPadding(CELL_PADDING_WIDTH);
			                   	table2.addCell(cell);
		                   	}
	                    }
                    }catch (Exception e) {
						e.printStackTrace();
					}
                }
            }
            // Only complete rows are printed, so an odd last cell gets an empty partner.
            table2.completeRow();
            document.add(table2);
            
            document.add(new Paragraph("  "));

            final PdfPTable table3 = new PdfPTable(1);
            table3.setTotalWidth(mainTableWid);
            table3.setLockedWidth(true);
            
            for (int i = 0; i < reportItemList.size(); i++) {
                ReportItem reportItem = reportItemList.get(i);
                // Long texts and checkbox titles each take a full-width cell, with the title, a
                // blank line and the value.
                if (reportItem.getFieldType() == FieldTypeEnum.largetext) {
                	
                	HSEQField field = editorMap.get(reportItem.getDbId());
                	
                	String itemTitle = reportItem.getTitle();
                    
                    if(field != null 
        					&& field.getLabels() != null
        					&& field.getLabels().size() > 0){
                    	itemTitle = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
                    }
                	
                    Phrase phrase = new Phrase();
                    phrase.add(new Chunk(itemTitle , boldFont10));
                    phrase.add(new Chunk("\n\n"));
                    phrase.add(new Chunk(reportItem.getValue(), font10));
                    cell = new PdfPCell(phrase);
                    
                    cell.setPadding(CELL_PADDING_WIDTH);
                    
                    table3.addCell(cell);
                }else if(reportItem.getFieldType() == FieldTypeEnum.checkbox){

                    HSEQField field = editorMap.get(reportItem.getDbId());
                    
                    String itemTitle = reportItem.getTitle();
                    
                    if(field != null 
        					&& field.getLabels() != null
        					&& field.getLabels().size() > 0){
                    	itemTitle = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
                    }
                    
                    Phrase phrase = new Phrase();
                    phrase.add(new Chunk(itemTitle , boldFont10));
                    phrase.add(new Chunk("\n\n"));
                    // An untouched checkbox field has no text yet.
                    phrase.add(new Chunk(reportItem.getCheckboxStrings() != null ? reportItem.getCheckboxStrings() : "", font10));
                    cell = new PdfPCell(phrase);
                    
                    cell.setPadding(CELL_PADDING_WIDTH);
                    
                    table3.addCell(cell);
                }
            }
            document.add(table3);

            document.add(new Paragraph(" "));
            Phrase stuffPhrase = new Phrase(getString(R.string.pdf10), boldFont12);
            document.add(stuffPhrase);

            PdfPTable stuffTable1 = new PdfPTable(2);
            stuffTable1.setTotalWidth(mainTableWid);
            stuffTable1.setLockedWidth(true);
            Phrase stuffPhrase1 = new Phrase();

            // Forms 3 and 6 use a different first caption; the newline chunks leave empty writing
            // space in each box.
            if (index == 3 || index == 6) {
                stuffPhrase1.add(new Chunk(getString(R.string.pdf12), boldFont10));
            } else {
                stuffPhrase1.add(new Chunk(getString(R.string.pdf1), boldFont10));
            }
            stuffPhrase1.add(new Chunk("\n\n\n\n\n\n\n\n"));
            cell = new PdfPCell(stuffPhrase1);
            // The first box spans both columns, the next two share one row and the last spans both
            // again.
            cell.setColspan(2);
            cell.setPadding(CELL_PADDING_WIDTH);
            stuffTable1.addCell(cell);

            Phrase stuffPhrase2 = new Phrase();
            stuffPhrase2.add(new Chunk(getString(R.string.pdf2), boldFont10));
            stuffPhrase2.add(new Chunk("\n\n\n\n"));
            cell = new PdfPCell(stuffPhrase2);
            cell.setPadding(CELL_PADDING_WIDTH);
            stuffTable1.addCell(cell);

            Phrase stuffPhrase3 = new Phrase();
            stuffPhrase3.add(new Chunk(getString(R.string.pdf3), boldFont10));
            stuffPhrase3.add(new Chunk("\n\n\n\n"));
            cell = new PdfPCell(stuffPhrase3);
            cell.setPadding(CELL_PADDING_WIDTH);
            stuffTable1.addCell(cell);

            Phrase stuffPhrase4 = new Phrase();
            stuffPhrase4.add(new Chunk(getString(R.string.pdf4), boldFont10));
            stuffPhrase4.add(new Chunk("\n\n\n\n\n\n\n\n"));
            cell = new PdfPCell(stuffPhrase4);
            cell.setColspan(2);
            cell.setPadding(CELL_PADDING_WIDTH);
            stuffTable1.addCell(cell);
            
            document.add(stuffTable1);
            document.add(new Paragraph("  "));

            // Five columns: label, line, gap, label, line; the two rows each fill all five cells,
            // with a spacer row spanning five between them.
            float[] multiplePersonHeader = { 2, 2, 0.5f, 2, 2 };

            final PdfPTable multiplePersonTable = new PdfPTable(multiplePersonHeader);
            // Cells added as plain phrases use this bottom border, so the "\n" cells draw the
            // lines to write on.
            multiplePersonTable.getDefaultCell().setBorder(Rectangle.BOTTOM);

            multiplePersonTable.setTotalWidth(mainTableWid);
            multiplePersonTable.setLockedWidth(true);
            multiplePersonTable.setHorizontalAlignment(Element.ALIGN_LEFT);

            cell = new PdfPCell(new Phrase(getResources().getString(R.string.pdf5), boldFont10));
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            multiplePersonTable.addCell(cell);
            multiplePersonTable.addCell(new Phrase("\n", font8));
            cell = new PdfPCell(new Phrase("  ", boldFont10));
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            multiplePersonTable.addCell(cell);
            cell = new PdfPCell(new Phrase(getResources().getString(R.string.pdf6), boldFont10));
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            multiplePersonTable.addCell(cell);
            multiplePersonTable.addCell(new Phrase("\n", font8));

            cell = new PdfPCell(new Phrase("  ", font5));
            cell.setColspan(5);
            cell.setBorder(Rectangle.NO_BORDER);
            multiplePersonTable.addCell(cell);

            cell = new PdfPCell(new Phrase(getResources().getString(R.string.pdf7), boldFont10));
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            multiplePersonTable.addCell(cell);
            multiplePersonTable.addCell(new Phrase("\n", font10));
            cell = new PdfPCell(new Phrase("  ", boldFont10));
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            multiplePersonTable.addCell(cell);

            cell = new PdfPCell(new Phrase(getResources().getString(R.string.pdf8), boldFont10));
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            multiplePersonTable.addCell(cell);
            multiplePersonTable.addCell(new Phrase("\n", font10));

            document.add(multiplePersonTable);
            
            document.add(new Paragraph("  "));
            
            // With the custom setting the configured footer text is printed with the app name
            // filled in; otherwise a fixed note is printed in red.
            if(AppConfiguration.CUSTOM_MAIL_PDF){
            	String pdf = getString(R.string.bottomPDF);
            	pdf = pdf.replace("«APP NAME»", AppConfiguration.APP_NAME);
            	document.add(new Paragraph(pdf, font10));
            }else{
                Font noteFont = new Font(baseBoldFont.getFamily(), 9, baseBoldFont.getStyle());
                noteFont.setColor(Color.RED);
	            document.add(new Paragraph(getResources().getString(R.string.pdf9), noteFont));
            }
            
            document.add(new Paragraph("  "));
            
            float[] sign = { 15, 15 };

            final PdfPTable signTable = new PdfPTable(sign);
            signTable.setTotalWidth(mainTableWid);
            signTable.setLockedWidth(true);

            // The first caption is the label of editor field "t16"; without that field it stays
            // empty.
            HSEQField field = editorMap.get("t16");
        	String location = "";
            if(field != null 
					&& field.getLabels() != null
					&& field.getLabels().size() > 0){
            	location = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
            }
			Phrase signPhrase = new Phrase();
			signPhrase.add(new Chunk(location, font10));
			cell = new PdfPCell(signPhrase);
			cell.setPadding(CELL_PADDING_WIDTH);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setBorder(Rectangle.NO_BORDER);
            signTable.addCell(cell);
            
            String date = "";
            // Only forms 1 and 4 get a date caption, from fields "t17" and "t18"; all others leave
            // it empty.
            if(index == 1 || index == 4){
                String fieldDbId = "";
                if(index == 1){
                    fieldDbId = "t17";
                }else if(index == 4){
                    fieldDbId = "t18";
                }
                
                field = editorMap.get(fieldDbId);
                if(field != null 
    					&& field.getLabels() != null
    					&& field.getLabels().size() > 0){
                	date = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
                }
            }
            signPhrase = new Phrase();
            signPhrase.add(new Chunk(date, font10));
            cell = new PdfPCell(signPhrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setBorder(Rectangle.NO_BORDER);
            signTable.addCell(cell);
            
            // Only the first two signatures are printed. One that was never signed (no drawable)
            // or was cleared (no bitmap) is drawn as the blank image.
            if (listSign.size() > 0) {

                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                BitmapDrawable bitmapDrawable = (BitmapDrawable) listSign.get(0).getDrawable();
                Bitmap bitmap = bitmapDrawable != null ? bitmapDrawable.getBitmap() : null;
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                } else {
                    stream = getImageStream(getResources(), R.drawable.empty);
                }

                Image image = Image.getInstance(stream.toByteArray());

                PdfPCell imagecell2 = new PdfPCell(image, true);
                imagecell2.setPadding(CELL_PADDING_WIDTH);
                imagecell2.setBorder(Rectangle.NO_BORDER);
                imagecell2.setHorizontalAlignment(Element.ALIGN_LEFT);
                signTable.addCell(imagecell2);
                
                if(listSign.size() == 2 && listSign.get(1).getDrawable() != null
                        && ((BitmapDrawable) listSign.get(1).getDrawable()).getBitmap() != null){
                    ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                    
                    bitmapDrawable = (BitmapDrawable) listSign.get(1).getDrawable();
                    bitmap = bitmapDrawable.getBitmap();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream2);
                    Image image2 = Image.getInstance(stream2.toByteArray());
                    imagecell2 = new PdfPCell(image2, true);
                    imagecell2.setPadding(CELL_PADDING_WIDTH);
                    imagecell2.setHorizontalAlignment(Element.ALIGN_LEFT);
                    imagecell2.setBorder(Rectangle.NO_BORDER);
                    signTable.addCell(imagecell2);
                }else{
                    Image image2 = Image.getInstance(getImageStream(getResources(), R.drawable.empty)
                            .toByteArray());
                    imagecell2 = new PdfPCell(image2, true);
                    imagecell2.setPadding(CELL_PADDING_WIDTH);
                    imagecell2.setHorizontalAlignment(Element.ALIGN_LEFT);
                    imagecell2.setBorder(Rectangle.NO_BORDER);
                    signTable.addCell(imagecell2);
                }
                // signTable, captions included, is added only inside this branch, so a form with
                // no signature items prints neither row.
                document.add(signTable);
            }

            document.add(new Paragraph("  "));
            
            if(mapSnapshot != null 
            		|| !StringUtils.isEmpty(report.getImagePath1())){
            	
            	document.add(new Paragraph(" \n\n"));
            	// Each image row is a blank margin cell, the image and another margin cell, in
            	// widths 0.2 : 2 : 0.2.
            	float[] imgWidth = { 0.2f, 2, 0.2f };

            	final PdfPTable imgTable = new PdfPTable(imgWidth);
            	// empty cell used as left and right margin of each image row
            	PdfPCell imagecell = new PdfPCell(new Phrase(" ", boldFont10));
            	imagecell.setBorder(Rectangle.NO_BORDER);
            	// The map snapshot, when present, comes before the photos.
            	if(mapSnapshot != null){
	            	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	
	            	mapSnapshot.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	            	
	            	Image image2 = Image.getInstance(stream.toByteArray());
	            	                	
	            	imgTable.addCell(imagecell);
	            	PdfPCell photoCell = new PdfPCell(image2, true);
	            	photoCell.setPadding(3f);
	            	photoCell.setBorder(Rectangle.NO_BORDER);
	            	photoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
	            	imgTable.addCell(photoCell);
	            	imgTable.addCell(imagecell);
            	}
            	
            	// Blank entries, such as the add slot, are skipped; every other path is read as an
            	// image file.
            	for(int i=0; i< imagePathList.size(); i++){
            		String path = imagePathList.get(i);
            		if(!StringUtils.isEmpty(path)){
            			// A path that cannot be read throws an IOException; the catch below only
            			// prints it, and the table built so far is not added.
            			Image image2 = Image.getInstance(path);
            			
            			imgTable.addCell(imagecell);
                    	PdfPCell photoCell = new PdfPCell(image2, true);
                    	photoCell.setPadding(3f);
                    	photoCell.setBorder(Rectangle.NO_BORDER);
                    	photoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    	imgTable.addCell(photoCell);
            			imgTable.addCell(imagecell);
            		}
            	}
            	document.add(imgTable);
            }
            
        } catch (DocumentException de) {
            // Errors are only printed, so callers such as LoadOfflineThread still report success
            // and go on to mail.
            System.err.println(de.getMessage());
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
        } finally {
            // Closing in finally writes out and closes the file even after an error.
            document.close();
        }
    }
    
    /**
     * Fetches the receiver list for this uid and stores the raw JSON in preferences, so the next
     * form can fill the receiver spinner without waiting; the handler then applies it with code 3.
     */
    private class LoadEmailsThread implements Runnable {

		@Override
		public void run() {
			Message m = new Message();
			try {
				HttpsURLConnectionHelper httpsURLConnectionHelper = new HttpsURLConnectionHelper();
				
				// The request goes to the configured domain with the uid and receiver type in the
				// query string and an empty body.
				emailJson = httpsURLConnectionHelper.getPostData(AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=get_emails&send_type=Receiver&uid=" + AppConfiguration.UID, "");
				
				sph.putValue(SharedPreferencesHelper.EMAILS_JSON, emailJson);
	            sph.commit();
	        
				// emailJson is written on this thread before the message is sent, and the handler
				// reads it on the main thread.
				m.what = 3;
			} catch (Exception e) {
				// On failure the cached list from an earlier fetch, if any, stays in use.
				m.what = 12;
			}

			mHandler.sendMessage(m);
		}
	}
}
