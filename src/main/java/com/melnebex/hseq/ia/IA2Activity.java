/*
 * Android screen for filling in one inspection report that is built from an editor template. It
 * shows header fields, two signatures and a checkpoint list, stores them with save() calls, and
 * can send the report to a server and by email. onCreate takes the report (ia) and the template
 * (iaEditor) from the intent extras, fills the views, and then builds the checkpoint list that
 * SlowAdapter shows. saveIA copies the view values into ia and persists it along with every
 * checkpoint, and needSave marks unsaved edits. Sending runs sentEmail, then loadProgress, then a
 * worker thread, which posts a code to mHandler. The handler stores the upload flag and continues
 * with sendEmail, which attaches the PDF that generatePDF wrote.
 */
package com.melnebex.hseq.ia;

import android.annotation.SuppressLint;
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.editor.HSEQEditorUtils;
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
import java.util.List;
import java.util.Locale;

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
import no.melnebex.utils.Utils;

@SuppressLint({"ShowToast", "HandlerLeak"})
public class IA2Activity extends BaseHSEQActivity {
    // Page counter that Watermark.onEndPage prints and then advances. generatePDF sets it back to
    // 1 before opening the document, so each PDF is numbered from 1.
    private int pageNumberForPDF = 1;
    // The fonts are static and all derive from Times Roman 12, keeping its family and style and
    // changing only the size. fontBlue, fontRed and boldRedFont10 start without a colour and get
    // it inside generatePDF. Because they are static, that colour then holds for every instance of
    // the activity.
    private static final Font baseFont = FontFactory.getFont(FontFactory.TIMES_ROMAN, 12, Font.NORMAL);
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
    // Padding in points used by most PDF cells. The image cells in the picture list at the end of
    // the PDF use 3 instead.
    private static int CELL_PADDING_WIDTH = 9;
    // Receivers read from the cached email JSON by parseJson. When any exist, index 0 is a blank
    // entry, so receiver spinner position 0 means that no receiver is chosen. saveIA and sendData
    // both read this list at the spinner's current position.
    private List<Mails> mailList = new ArrayList<>();
    private String emailJson;
    private ScrollView mainSection;
    private ImageButton helpButton;
    private TextView titleTV, dateTV, nameTV, companyTV, locationTV, isTotalTV, conclusionTV, signatureTV, partiTV;
    private EditText editTextName, editTextCompany, editTextDepartment, editTextConclusion, editTextParti, editTextDate;
    private ImageView fv1, fv2;
    // Request codes for startActivityForResult. Together with GET_LARGETEXT1 and GET_LARGETEXT2
    // (11 and 12) and the chooser's 20, they are all different, and onActivityResult relies on
    // that to tell results apart.
    public static final int SIGNATURE1 = 1;
    public static final int SIGNATURE2 = 2;
    public static final int CHECKPOINTS = 3;
    private Spinner receiverOfEmailSpinner;
    private Spinner spinner_department;
    private Spinner spinner_site;
    private Spinner spinner_builder;
    private TextView tv_site;
    private TextView tv_building;
    private Button saveButton, clearButton, pushButton, sendButton;
    private ImageButton removeSign1, removeSign2, addSign1, addSign2;
    private RadioGroup radioGroup;
    private Spinner locationSpinner;
    // True while the form section is visible. The push button flips it after each change of
    // layout.
    private boolean isOpen = true;
    private final int GET_LARGETEXT1 = 11;
    private final int GET_LARGETEXT2 = 12;
    private RadioButton radioButtonYes;
    private RadioButton radioButtonNo;
    private SlowAdapter slowAdapter;
    private List<Checkpoint> checkpointList = new ArrayList<>();
    private ListView listView;
    private IA ia;
    private IAEditor iaEditor;
    // Set by the edit listeners and by checkpoint taps. saveIA clears it once it goes past its
    // early return, and the back paths use it to decide whether to save.
    private boolean needSave = false;
    // Created in loadProgress or loadOfflineProgress before the worker thread starts, and
    // dismissed in handleMessage. It must therefore exist before any message arrives.
    private AlertDialog mProgressDialog;
    // Created while the activity is constructed on the UI thread, so handleMessage runs there even
    // though worker threads post to it. msg.what 1 is an online send that succeeded and 2 is an
    // offline save. 0 is a failure: it only dismisses the progress dialog and leaves the screen
    // open.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mProgressDialog.dismiss();
            if (msg.what == 1) {
                // The upload flag is stored by the saveIA call that follows. It is 1 after a
                // successful send and 0 after an offline save.
                ia.setUpload(1);
                saveIA();
                sendMailOrBackToHome();
            } else if (msg.what == 2) {
                ia.setUpload(0);
                saveIA();
                // After an offline save, email goes out only when email is on; otherwise the
                // screen closes.
                if (AppConfiguration.EMAIL_ENABLED) {
                    sendEmail();
                } else {
                    finish();
                }
            }
        }
    };

    // Gson maps each array element to Mails. An element is kept only when its modules string
    // contains ",ia," with both commas, so ",sja,ia," passes and ",iasja," does not. The blank
    // first entry is added whenever the array is non-empty, even if no element passes the filter.
    // Input that is not a JSON array throws from getAsJsonArray.
    private void parseJson(String jsonList) {
        mailList.clear();
        Gson gson = new Gson();
        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(jsonList).getAsJsonArray();
        if (array.size() > 0) {
            Mails blank = new Mails();
            blank.setEmail("");
            blank.setSetting_id("");
            blank.setFull_name("");
            mailList.add(blank);
            for (int i = 0; i < array.size(); i++) {
                Mails m = gson.fromJson(array.get(i), Mails.class);
                if (m.getModules() != null && m.getModules().indexOf(",ia,") > -1) {
                    mailList.add(m);
                }
            }
        }
    }

    // HTML for the version panel. The version date and number lines, and the closing "what's new"
    // line, are added only when the template has a non-empty version number. The report comment
    // sits between them. The "what's new" text comes from the labels that match the current
    // language and is empty when absent.
    private String getVersionCommentHTML() {
        StringBuffer sb = new StringBuffer();
        if (iaEditor.getVersion_number() != null && iaEditor.getVersion_number().length() > 0) {
            sb.append("<b>" + getResources().getString(R.string.ia_version_date) + "</b>" + ": "
                    + (iaEditor.getRevision_date() != null ? iaEditor.getRevision_date() : "") + "<br>");
            sb.append("<b>" + getResources().getString(R.string.ia_version_number) + "</b>" + ": "
                    + (iaEditor.getVersion_number() != null ? iaEditor.getVersion_number() : "") + "<br><br>");
        }
        String v_desc = "";
        sb.append(ia.getComment());
        if (iaEditor.getVersion_number() != null && iaEditor.getVersion_number().length() > 0) {
            sb.append("<br><br>");
            String whatNew = HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getWhat_new();
            v_desc = whatNew != null ? whatNew : "";
            sb.append("<b>" + getResources().getString(R.string.ia_version_desc) + "</b>" + ": " + v_desc + "<br>");
        }
        return sb.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai2_activity);
        // With automatic mail on, the cached receiver list is parsed first. mailList is then ready
        // before the receiver spinner and saveIA use it.
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
            if (emailJson != null && emailJson.length() > 0) {
                parseJson(emailJson);
            }
        }

        // A stored report arrives as the "ia" extra. setTransient(false) marks it as already
        // persisted before it is edited and saved again.
        if (getIntent().getExtras() != null && getIntent().getExtras().get("ia") != null) {
            ia = (IA) getIntent().getExtras().get("ia");
            ia.setTransient(false);
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().get("iaEditor") != null) {
            iaEditor = (IAEditor) getIntent().getExtras().get("iaEditor");
        }
        // Without an "ia" extra, a new report is built from the template, so iaEditor must be
        // present in that case. The title and comment come from the labels matching the current
        // language, and dbId comes from the template id.
        if (ia == null) {
            ia = new IA();
            ia.setTitle(HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getValue());
            ia.setDbId(iaEditor.getId());
            ia.setComment(HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getComment());
            if (iaEditor.getVersion_number() != null && iaEditor.getVersion_number().length() > 0) {
                // The version panel shows once per version number, because the preference key is
                // IA_VERSION_NEVERSHOWAGAIN, then "_", then the version. Version "2.1" uses the
                // key ending in "_2.1", so a new number shows the panel again. Both buttons hide
                // it and then call IAHelpDialog.showIfNeeded. Only "never again" stores the flag.
                if (!sph.getBoolean(SharedPreferencesHelper.IA_VERSION_NEVERSHOWAGAIN + "_" + iaEditor.getVersion_number(), false)) {
                    final RelativeLayout rl_version = (RelativeLayout) findViewById(R.id.rl_version);
                    rl_version.setVisibility(View.VISIBLE);
                    TextView tv_title = (TextView) findViewById(R.id.tv_version_title);
                    tv_title.setText(ia.getTitle() != null ? ia.getTitle() : "");
                    WebView wv_version = (WebView) findViewById(R.id.wv_version);
                    try {
                        wv_version.getSettings().setDefaultTextEncodingName("utf-8");
                        // loadData is given an explicit utf-8 charset so that non-ASCII label text
                        // renders correctly. A failure here is only logged, and the panel stays up
                        // without content.
                        wv_version.loadData(getVersionCommentHTML(), "text/html; charset=utf-8", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ((Button) findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rl_version.setVisibility(View.GONE);
                            IAHelpDialog.showIfNeeded(IA2Activity.this);
                        }
                    });
                    ((Button) findViewById(R.id.buttonNeverAgain)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rl_version.setVisibility(View.GONE);
                            sph.putBoolean(SharedPreferencesHelper.IA_VERSION_NEVERSHOWAGAIN + "_" + iaEditor.getVersion_number(), true);
                            sph.apply();
                            IAHelpDialog.showIfNeeded(IA2Activity.this);
                        }
                    });
                } else {
                    IAHelpDialog.showIfNeeded(this);
                }
            } else {
                IAHelpDialog.showIfNeeded(this);
            }
        }
        // Every report opened here gets attr1 "type_2", whether new or stored. It is set again
        // after the fields are filled.
        ia.setAttr1("type_2");

        mainSection = (ScrollView) findViewById(com.yanzhenjie.album.R.id.scroll);
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button writes to the database only when something changed, then closes
                // the screen.
                if (needSave) {
                    saveIA();
                }
                finish();
            }
        });

        titleTV = (TextView) findViewById(R.id.TextViewTitle);
        String title = ia.getTitle() != null ? ia.getTitle() : "";
        titleTV.setText(title);

        pushButton = (Button) findViewById(R.id.buttonPush);
        pushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout.LayoutParams layoutParams;
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Collapsing hides the scroll section, anchors the button below the top bar and
                // shows push_down. Expanding shows the section again, centres the button
                // vertically and shows push_up. Fresh layout params are built on each tap, so
                // rules from the previous state do not carry over.
                if (isOpen) {
                    pushButton.setBackgroundResource(R.drawable.push_down);
                    mainSection.setVisibility(View.GONE);
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.Top);
                    pushButton.setLayoutParams(layoutParams);
                } else {
                    pushButton.setBackgroundResource(R.drawable.push_up);
                    mainSection.setVisibility(View.VISIBLE);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    pushButton.setLayoutParams(layoutParams);
                }
                isOpen = !isOpen;
            }
        });
        saveButton = (Button) findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveIA();
                Toast.makeText(IA2Activity.this, R.string.SaveSuccess, Toast.LENGTH_LONG).show();
            }
        });
        clearButton = (Button) findViewById(R.id.buttonClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "Yes" is wired to the negative button. It resets every checkpoint to 0 and
                // clears desc, comment and image path, in memory only. A new adapter redraws the
                // rows, and needSave lets the next saveIA write the cleared state. "No" leaves
                // everything as it is.
                new AlertDialog.Builder(IA2Activity.this).setTitle(no.melnebex.mellorautils.R.string.clear_warning_message)
                        .setNegativeButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            @SuppressWarnings("unchecked")
                            public void onClick(DialogInterface dialog, int whichButton) {
                                for (int i = 0; i < checkpointList.size(); i++) {
                                    Checkpoint checkpoint = checkpointList.get(i);
                                    checkpoint.setCheckpoint(0);
                                    checkpoint.setDesc(null);
                                    checkpoint.setComment(null);
                                    checkpoint.setImagePath(null);
                                    checkpointList.remove(i);
                                    checkpointList.add(i, checkpoint);
                                }
                                slowAdapter = new SlowAdapter(checkpointList);
                                listView.setAdapter(slowAdapter);
                                setListSize();
                                needSave = true;
                            }
                        }).setPositiveButton(R.string.No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
            }
        });

        helpButton = (ImageButton) findViewById(R.id.buttonHelp);
        // The help button is made visible only when the report has a comment. It opens that
        // comment as HTML in WebActivity.
        if (ia.getComment() != null && ia.getComment().length() > 0) {
            helpButton.setVisibility(View.VISIBLE);
        }

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(IA2Activity.this, WebActivity.class);
                intent.putExtra("html", ia.getComment());
                startActivity(intent);
            }
        });
        editTextDate = (EditText) findViewById(R.id.editTextDate);
        // TYPE_NULL keeps the soft keyboard closed on the date field, so a tap just opens the date
        // and time dialogs.
        editTextDate.setInputType(InputType.TYPE_NULL);
        editTextDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDateDialog(editTextDate);
                needSave = true;
            }
        });
        editTextName = (EditText) findViewById(R.id.editTextNameOfPerson);
        editTextName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                needSave = true;
            }
        });
        spinner_department = (Spinner) findViewById(R.id.spinner_department);
        spinner_department.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
                needSave = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Department options come from option table "t38". A stored report selects its saved
        // department by id, and a new report keeps the spinner's first item.
        List<String> department = HSEQReportsUtils.getTitleList("t38", sph);
        ArrayAdapter dpAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, department.toArray(new String[department.size()]));
        dpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_department.setAdapter(dpAdapter);
        int indexSelectItem = -1;
        if (ia != null && ia.getId() > 0) {
            indexSelectItem = HSEQReportsUtils.getIndexByDbOptionId("t38", ia.getDepartment(), sph);
        }
        if (indexSelectItem > -1) {
            spinner_department.setSelection(indexSelectItem);
        }

        locationSpinner = (Spinner) findViewById(R.id.spinner_Location);
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
                needSave = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Location options come from table "t2". For a new report, ia's location id comes from
        // SETTING9, but the spinner selection is looked up from SETTINGLOCATION. saveIA later
        // overwrites ia's location with the option at the spinner's position.
        List<String> location = HSEQReportsUtils.getTitleList("t2", sph);
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, location.toArray(new String[location.size()]));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(adapter);
        indexSelectItem = -1;
        if (ia != null && ia.getId() > 0) {
            indexSelectItem = HSEQReportsUtils.getIndexByDbOptionId("t2", ia.getLocation(), sph);
        } else {
            if (ia != null) {
                ia.setLocation(sph.getValue(SharedPreferencesHelper.SETTING9));
            }
            indexSelectItem = HSEQReportsUtils.getIndexByDbOptionId("t2", sph.getValue(SharedPreferencesHelper.SETTINGLOCATION), sph);
        }
        if (indexSelectItem > -1) {
            locationSpinner.setSelection(indexSelectItem);
        }

        editTextParti = (EditText) findViewById(R.id.editTextPartiSJA);
        editTextParti.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                needSave = true;
            }
        });
        editTextParti.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is edited in LargeTextActivity, and the result comes back under
                // GET_LARGETEXT1, where onActivityResult writes it into the field.
                Intent intent = new Intent(IA2Activity.this, LargeTextActivity.class);
                intent.putExtra("title", "Andre som deltar");
                intent.putExtra("value", editTextParti.getText().toString());
                startActivityForResult(intent, GET_LARGETEXT1);
                needSave = true;
            }
        });
        // The receiver spinner is filled by HSEQReportsUtils with type 1. A stored report selects
        // its saved setting id, and a new one selects the default from PREFERENCE_RECEIVER_IA.
        // With automatic mail off, the receiver row is hidden and receiverOfEmailSpinner stays
        // null, which is why every later use checks AUTOMAIL_ENABLED first.
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            receiverOfEmailSpinner = (Spinner) findViewById(R.id.spinner_receiver);
            HSEQReportsUtils.getReceiverList(sph, 1);
            List<String> receiver = HSEQReportsUtils.getReceiverFullNameList(sph, 1);
            ArrayAdapter adapter1 = new ArrayAdapter(this, android.R.layout.simple_spinner_item, receiver.toArray(new String[receiver.size()]));
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            receiverOfEmailSpinner.setAdapter(adapter1);
            indexSelectItem = -1;
            if (ia != null && ia.getId() > 0) {
                indexSelectItem = HSEQReportsUtils.getReceiverIndexBySettingId(ia.getSettingIdReceiver(), sph, 1);
            } else {
                indexSelectItem = HSEQReportsUtils.getReceiverIndexBySettingId(sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER_IA), sph, 1);
            }
            if (indexSelectItem > -1) {
                receiverOfEmailSpinner.setSelection(indexSelectItem);
            }
        } else {
            findViewById(R.id.ll_receiver).setVisibility(View.GONE);
        }
        editTextCompany = (EditText) findViewById(R.id.editTextProjectName);
        editTextCompany.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                needSave = true;
            }
        });
        editTextDepartment = (EditText) findViewById(R.id.editTextDepartment);
        editTextDepartment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                needSave = true;
            }
        });
        editTextConclusion = (EditText) findViewById(R.id.editTextConclusion);
        // On touch the cursor moves to the end of the text, and the parent stops intercepting
        // touches until ACTION_UP, so the enclosing scroll view does not take the gesture.
        // Returning false lets the click listener below still fire.
        editTextConclusion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motion) {
                if (view.getId() == R.id.editTextConclusion) {
                    Selection.setSelection(editTextConclusion.getText(), editTextConclusion.getText().length());
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (motion.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });
        editTextConclusion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(IA2Activity.this, LargeTextActivity.class);
                intent.putExtra("title", "Information and Notes");
                intent.putExtra("value", editTextConclusion.getText().toString());
                // The notes come back under GET_LARGETEXT2 and replace the field text.
                startActivityForResult(intent, GET_LARGETEXT2);
                needSave = true;
            }
        });
        radioButtonYes = (RadioButton) findViewById(R.id.YesRadioButton);
        radioButtonNo = (RadioButton) findViewById(R.id.NoRadioButton);

        dateTV = (TextView) findViewById(no.melnebex.mellorautils.R.id.tvDate);
        nameTV = (TextView) findViewById(R.id.tvNameOfPerson);
        companyTV = (TextView) findViewById(R.id.tvProjectName);
        locationTV = (TextView) findViewById(R.id.tvLocation);
        partiTV = (TextView) findViewById(R.id.tvPartiSJA);
        isTotalTV = (TextView) findViewById(R.id.tvIsTotal);
        conclusionTV = (TextView) findViewById(R.id.tvConclusion);
        signatureTV = (TextView) findViewById(R.id.tvSJASignatrue);
        fv1 = (ImageView) findViewById(R.id.signature1);
        // Drawing cache is enabled on both signature views.
        fv1.setDrawingCacheEnabled(true);
        fv2 = (ImageView) findViewById(R.id.signature2);
        fv2.setDrawingCacheEnabled(true);
        // Signature views are sized from the screen width. onConfigurationChanged repeats this.
        setSignsSize();

        removeSign1 = (ImageButton) findViewById(R.id.buttonClear1);
        removeSign2 = (ImageButton) findViewById(R.id.buttonClear2);
        addSign1 = (ImageButton) findViewById(R.id.buttonAdd1);
        addSign2 = (ImageButton) findViewById(R.id.buttonAdd2);
        // Removing a signature clears the shown image and the file name stored in ia. The next
        // saveIA writes that empty name.
        removeSign1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                needSave = true;
                fv1.setImageBitmap(null);
                ia.setSignature1(null);
            }
        });
        removeSign2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                needSave = true;
                fv2.setImageBitmap(null);
                ia.setSignature2(null);
            }
        });
        addSign1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // needSave is set before saveIA so that even an untouched new report is written
                // and gets its id. That id is part of the file name: id 42 gives "ai142.jpg".
                // onActivityResult builds the same name when SignActivity returns RESULT_OK.
                needSave = true;
                saveIA();
                Intent intent = new Intent(IA2Activity.this, SignActivity.class);
                intent.putExtra("signatureName", "ai1" + ia.getId() + ".jpg");
                startActivityForResult(intent, SIGNATURE1);
            }
        });
        addSign2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same sequence as the first signature with the "ai2" prefix, so id 42 gives
                // "ai242.jpg".
                needSave = true;
                saveIA();
                Intent intent = new Intent(IA2Activity.this, SignActivity.class);
                intent.putExtra("signatureName", "ai2" + ia.getId() + ".jpg");
                startActivityForResult(intent, SIGNATURE2);
            }
        });
        hideKeyboard();
        // A new report has id 0. It gets the name from SETTING1 and SETTING2 joined by a space, no
        // radio choice, and the current date and time in "MM/dd/yyyy HH:mm" or "dd.MM.yyyy HH:mm",
        // chosen by USA_DATEFORMAT.
        if (ia.getId() == 0) {
            String firstName = sph.getValue(SharedPreferencesHelper.SETTING1);
            String lastName = sph.getValue(SharedPreferencesHelper.SETTING2);
            ia.setName(firstName + " " + lastName);
            editTextName.setText(ia.getName());
            radioButtonYes.setChecked(false);
            radioButtonNo.setChecked(false);
            sph.getValue(SharedPreferencesHelper.LANGUAGE);

            SimpleDateFormat dateFormat = null;
            if (AppConfiguration.USA_DATEFORMAT) {
                dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            } else {
                dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            }
            Date date = new Date();
            String saveDate = dateFormat.format(date);
            editTextDate.setText(saveDate);
        } else {
            // For a saved report, the text fields are restored. Each stored signature is then
            // loaded from the files directory, and a missing or unreadable file shows none.
            editTextDate.setText(ia.getDate());
            editTextName.setText(ia.getName());
            editTextParti.setText(ia.getParti());
            editTextCompany.setText(ia.getCompany());
            editTextConclusion.setText(ia.getConclusion());
            String path = CommonUtil.getFilesPath(this);
            String fullPath = null;
            // An empty or missing file name skips the load. decodeFile returns null for a file it
            // cannot read, which leaves the view empty.
            if (ia.getSignature1() != null && ia.getSignature1().length() > 0) {
                fullPath = path + ia.getSignature1();
                File file = new File(fullPath);
                try {
                    fv1.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
            }
            if (ia.getSignature2() != null && ia.getSignature2().length() > 0) {
                fullPath = path + ia.getSignature2();
                File file = new File(fullPath);
                try {
                    fv2.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
            }
        }
        ia.setAttr1("type_2");
        sendButton = (Button) findViewById(R.id.buttonSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sentEmail checks the required fields and checkpoints before anything is saved or
                // sent.
                sentEmail();
            }
        });
        listView = (ListView) findViewById(R.id.ListView);
        // Row clicks are handled by the listeners that SlowAdapter sets on each row view, so this
        // listener does nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
            }
        });

        // The checkpoint list is built last because it needs listView and the adapter set up.
        updateCheckpointList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Fills checkpointList, attaches a new SlowAdapter over that same list, and resizes the
    // ListView to fit every row.
    private void updateCheckpointList() {
        // New report: build checkpoints from the editor; saved report: load them from db
        if (ia.getId() == 0) {
            // For a new report, ai_id is 0 here because ia has no id yet. sort starts at 1, and
            // dbId links each row to its template checkpoint. saveIA later rewrites ai_id and
            // sort.
            for (int i = 0; i < iaEditor.getCheckpoints().size(); i++) {
                IACheckpoint iaEditorCheckpoint = iaEditor.getCheckpoints().get(i);
                Checkpoint checkpoint = new Checkpoint();
                checkpoint.setAi_id(ia.getId());
                checkpoint.setKind(iaEditorCheckpoint.getKind());
                checkpoint.setTitle(HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditorCheckpoint.getTexts()).getValue());
                checkpoint.setDbId(iaEditorCheckpoint.getId());
                checkpoint.setTooltip(HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditorCheckpoint.getTexts()).getTooltip());
                checkpoint.setSort(i + 1);
                checkpointList.add(checkpoint);
            }
        } else {
            // Checkpoints stored for this report are loaded in sort order. Each one is marked as
            // persisted so later saves keep the same rows.
            checkpointList = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.getId());
            for (int i = 0; i < checkpointList.size(); i++) {
                Checkpoint cp = checkpointList.get(i);
                cp.setTransient(false);
                checkpointList.remove(i);
                if (cp != null && cp.getId() > 0) {
                    checkpointList.add(i, cp);
                }
            }
            ia.setTransient(false);
        }
        slowAdapter = new SlowAdapter(checkpointList);
        listView.setAdapter(slowAdapter);
        setListSize();
    }

    // The ListView sits inside a scroll view, so its height is set to show every row without
    // scrolling of its own. Each row is built and measured unconstrained, and the divider height
    // is added once between rows. Rows of 100, 120 and 100 px with a 2 px divider give 320 + 2 × 2
    // = 324 px. The row count is taken from the template's checkpoint list.
    private void setListSize() {
        int totalHeight = 0;
        for (int i = 0; i < iaEditor.getCheckpoints().size(); i++) {
            View listItem = slowAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (iaEditor.getCheckpoints().size() - 1));
        listView.setLayoutParams(params);
    }

    // Refuses with a toast when date, name or team is blank. With automatic mail on, it also
    // refuses when the receiver spinner is at position 0, the blank entry. Then every checkpoint
    // must report isFinished. Only after both checks does loadProgress start the send.
    private void sentEmail() {
        if (editTextDate.getText().toString() == null || editTextDate.getText().toString().trim().length() == 0
                || editTextName.getText().toString() == null || editTextName.getText().toString().trim().length() == 0
                || editTextCompany.getText().toString() == null || editTextCompany.getText().toString().trim().length() == 0
                || (AppConfiguration.AUTOMAIL_ENABLED && (receiverOfEmailSpinner.getSelectedItemPosition() == 0))) {
            Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
            return;
        } else {
            for (Checkpoint checkpoint : checkpointList) {
                if (!checkpoint.isFinished()) {
                    Toast.makeText(this, getResources().getString(R.string.empty_ai_message), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            loadProgress();
        }
    }

    // Builds the request JSON by hand. Free-text fields go through string2Json, and their newlines
    // become "<Br/>". The uid, ids, site and building values are appended without that escaping.
    // Any exception, including a failed image upload, is logged here and rethrown, so LoadThread
    // reports what 0.
    private void sendData() throws Exception {
        try {//to Server
            StringBuffer jsonTxt = new StringBuffer();
            jsonTxt.append("{");
            // Prep these data before sending values to DB
            jsonTxt.append("\"uid\":\"");
            jsonTxt.append(AppConfiguration.UID);
            jsonTxt.append("\",");
            if (AppConfiguration.AUTOMAIL_ENABLED) {
                // The receiver fields are written only when the spinner position exists in
                // mailList. The size check keeps get() inside the list.
                int selectedIndex = receiverOfEmailSpinner.getSelectedItemPosition();
                if (mailList.size() > selectedIndex) {
                    Mails mail = mailList.get(selectedIndex);
                    jsonTxt.append("\"receiver_mail\":\"");
                    jsonTxt.append(mail.getEmail());
                    jsonTxt.append("\",");
                    jsonTxt.append("\"setting_id\":\"");
                    jsonTxt.append(mail.getSetting_id());
                    jsonTxt.append("\",");
                }
            }
            jsonTxt.append("\"ia_date\":\"");
            // The date field text is converted to the database date format by
            // Utils.getDBDateFormat.
            jsonTxt.append(Utils.getDBDateFormat(ia.getDate()));
            jsonTxt.append("\",");
            jsonTxt.append("\"name\":\"");
            jsonTxt.append(HSEQUtils.string2Json(ia.getName()));
            jsonTxt.append("\",");
            jsonTxt.append("\"location\":\"");
            jsonTxt.append(HSEQUtils.string2Json(ia.getLocation()));
            jsonTxt.append("\",");
            jsonTxt.append("\"team\":\"");
            jsonTxt.append(HSEQUtils.string2Json(ia.getCompany()));
            jsonTxt.append("\",");
            if (AppConfiguration.CHECK_IASJA_ENABLED && AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
                jsonTxt.append("\"construction_site\":\"");
                jsonTxt.append(ia.getSite());
                jsonTxt.append("\",");
                jsonTxt.append("\"builder\":\"");
                jsonTxt.append(ia.getBuilding());
                jsonTxt.append("\",");
            }
            jsonTxt.append("\"shift\":\"");
            jsonTxt.append(HSEQUtils.string2Json(ia.getDepartment()));
            jsonTxt.append("\",");
            jsonTxt.append("\"comment\":\"");
            // getConclusion must not be null here, since replaceAll is called on it. saveIA sets
            // it from the notes field before sendData runs.
            jsonTxt.append(HSEQUtils.string2Json(ia.getConclusion().replaceAll("\n", "<Br/>")));
            jsonTxt.append("\",");
            // add inspection id & status
            jsonTxt.append("\"inspection\":\"");
            jsonTxt.append(iaEditor.getId());
            jsonTxt.append("\",");
            jsonTxt.append("\"status\":\"");
            jsonTxt.append("In Progress");
            jsonTxt.append("\",");
            // add checkpoints
            if (checkpointList.size() > 0) {
                jsonTxt.append("\"checkpoints\": [");
                List<Checkpoint> checkpoints = new ArrayList<Checkpoint>();
                for (int i = 0; i < checkpointList.size(); i++) {
                    Checkpoint cp = checkpointList.get(i);
                    if (!cp.isHeader()) {
                        checkpoints.add(cp);
                    }
                }
                for (int i = 0; i < checkpoints.size(); i++) {
                    Checkpoint cp = checkpoints.get(i);
                    if (i == 0) {
                        jsonTxt.append("{");
                    } else {
                        jsonTxt.append(",{");
                    }
                    jsonTxt.append("\"uid\":\"");
                    jsonTxt.append(AppConfiguration.UID);
                    jsonTxt.append("\",");
                    jsonTxt.append("\"cp_id\":\"");
                    jsonTxt.append(cp.getDbId());
                    if (cp.isHeader()) {
                        jsonTxt.append("\"");
                    } else {
                        jsonTxt.append("\",");
                        jsonTxt.append("\"cp_value\":\"");
                        jsonTxt.append(cp.getCheckpointDBValue());
                        jsonTxt.append("\",");
                        jsonTxt.append("\"cause\":\"");
                        // A checkpoint with value 2 and cpIndex 3 sends cause "cause3". Any other
                        // value, or an index of 0, sends an empty cause.
                        if (cp.getCheckpoint() == 2 && cp.getCpIndex() > 0) {
                            jsonTxt.append("cause" + cp.getCpIndex());
                        } else {
                            jsonTxt.append("");
                        }
                        jsonTxt.append("\",");
                        jsonTxt.append("\"comments\":\"");
                        if (cp.getComment() != null) {
                            jsonTxt.append(HSEQUtils.string2Json(cp.getComment().replaceAll("\n", "<Br/>")));
                        } else {
                            jsonTxt.append("");
                        }
                        jsonTxt.append("\"");
                    }
                    jsonTxt.append("}");
                }
                jsonTxt.append("]");
            }
            jsonTxt.append("}");
            HttpsURLConnectionHelper connectionHelper = new HttpsURLConnectionHelper();
            String result = connectionHelper.getPostData(AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=add_ia_lsw", jsonTxt.toString());
            Log.d("submit", result);
            int id = -1;
            // Takes the text after the last colon and drops the final character as the new id. For
            // example, {"id":57} gives "57". A reply without "id", or one ending in anything other
            // than one closing character, fails the send through the catch below.
            if (result != null && result.contains("id")) {
                id = Integer.parseInt(result.substring(result.lastIndexOf(":") + 1, result.length() - 1));
            } else {
                throw new Exception("No id in the reply: " + result);
            }
            // Shared form fields for every image upload: the new report id and the report and
            // sub_report names.
            List<String[]> params = new ArrayList<String[]>();
            params.add(new String[]{"uid", AppConfiguration.UID});
            params.add(new String[]{"id", "" + id});
            params.add(new String[]{"report", "ialsw"});
            params.add(new String[]{"sub_report", "checkpoint"});
            for (int i = 0; i < checkpointList.size(); i++) {
                Checkpoint cp = checkpointList.get(i);
                if (cp.getImagePath() != null && cp.getImagePath().length() > 0) {
                    // Report id 57 and checkpoint dbId 12 give the upload name
                    // "ialsw_57_checkpoint_12.jpg". The stored image path has no extension, so
                    // ".jpg" is added to read the local file, as generatePDF does.
                    String fileName = "ialsw_" + id + "_checkpoint_" + cp.getDbId() + ".jpg";
                    String imagePath = CommonUtil.getFilesPath(this) + cp.getImagePath() + ".jpg";
                    byte[] b = CommonUtil.inputStream2Byte(new FileInputStream(new File(imagePath)));
                    String str = new HttpsURLConnectionHelper().uploadFile(b, fileName, params, "filename");
                    Log.d("submit", str);
                }
            }
        } catch (Exception e) {
            Log.d("upload picture", e.getMessage());
            throw e;
        }
    }

    // With no connection while SYNC and SEND_TO_DB are on, the user is offered an offline save.
    // With no connection and SEND_TO_DB on without SYNC, only an error dialog shows. In every
    // other case, including any time SEND_TO_DB is off, a progress dialog opens and LoadThread
    // runs.
    private void loadProgress() {
        if (!CommonUtil.isConnecting(this) && AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB) {
            offline();
        } else if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB) {
            new AlertDialog.Builder(this).setTitle(R.string.failToDatabase).setMessage(R.string.noInternet)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        } else {
            mProgressDialog = CommonUtil.loadProgressDialog(this, getResources().getString(
                    AppConfiguration.SEND_TO_DB ? R.string.sentingToDatabase : R.string.send));
            mProgressDialog.show();
            new Thread(new LoadThread()).start();
        }
    }

    // OK starts the offline save, and Cancel closes the dialog and does nothing else.
    private void offline() {
        new AlertDialog.Builder(this).setTitle(R.string.offline_upload_title)
                .setMessage(getResources().getString(R.string.offline_upload_message))
                .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        loadOfflineProgress();
                    }
                }).show();
    }

    // Same pattern as the online path, but the worker only saves and builds the PDF and reports
    // code 2.
    private void loadOfflineProgress() {
        mProgressDialog = CommonUtil.loadProgressDialog(this, "");
        mProgressDialog.show();
        new Thread(new LoadOfflineThread()).start();
    }

    // The receiver list in SETTING5 may hold several addresses separated by ";". The PDF from
    // generatePDF is attached under the same name getFileName gives now. That name depends on the
    // current title and date text.
    private void sendEmail() {
        // The subject and the closing line of the body both replace the placeholder «APP NAME» in
        // the string resources with APP_NAME. With no SETTING5 value, no receiver is filled in and
        // the chooser's mail app asks for one.
        Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
        email.setType("text/plain");
        String appName = AppConfiguration.APP_NAME;
        email.putExtra(Intent.EXTRA_SUBJECT,
                getResources().getString(R.string.subject_custom)
                        .replace("\u00abAPP NAME\u00bb", appName));
        String emails = sph.getValue(SharedPreferencesHelper.SETTING5);
        if (emails != null && emails.length() > 0) {
            if (emails.indexOf(";") > -1) {
                String[] receivers = emails.split(";");
                email.putExtra(Intent.EXTRA_EMAIL, receivers);
            } else {
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{emails});
            }
        }
        email.putExtra(Intent.EXTRA_TEXT, getEmailBody());

        File filePath = new File(getFileName());
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(FileUtils.getUriForFile(this, filePath));
        //add attachments
        if (uris.size() > 0) {
            email.putExtra(Intent.EXTRA_STREAM, uris);
        }
        // Request code 20. onActivityResult treats any return from the chooser as done and leaves
        // with the success message.
        startActivityForResult(Intent.createChooser(email, "Email:"), 20);
    }

    // Both paths show the success message through backAndShowMessage, and with email on the
    // chooser is started afterwards.
    private void sendMailOrBackToHome() {
        if (!AppConfiguration.EMAIL_ENABLED) {
            backAndShowMessage(getResources().getString(R.string.successToDatabase));
        } else {
            backAndShowMessage(getResources().getString(R.string.successToDatabase));
            sendEmail();
        }
    }

    // Plain-text mail body with one "label : value" line per field. Location and shift are shown
    // as the option titles for the stored ids in tables "t2" and "t38". The title and date come
    // from the views, while the other values come from ia as saveIA last wrote them.
    private String getEmailBody() {
        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append("<HSEQ>\n");
        StringBuffer body = new StringBuffer();
        body.append(getResources().getString(R.string.mailHead));
        body.append("\n");
        body.append("\n");
        body.append(titleTV.getText().toString() + " - " + editTextDate.getText().toString());
        body.append("\n");
        body.append(getResources().getString(R.string.date));
        body.append(" : ");
        body.append(editTextDate.getText().toString());
        body.append("\n");
        body.append(getResources().getString(R.string.Name));
        body.append(" : ");
        body.append(ia.getName());
        body.append("\n");

        body.append(getResources().getString(R.string.location));
        body.append(" : ");
        body.append(HSEQReportsUtils.getValueByDbId("t2", ia.getLocation(), sph));
        body.append("\n");

        body.append(getResources().getString(R.string.Team));
        body.append(" : ");
        body.append(ia.getCompany());
        body.append("\n");

        body.append(getResources().getString(R.string.Shift));
        body.append(" : ");
        body.append(HSEQReportsUtils.getValueByDbId("t38", ia.getDepartment(), sph));
        body.append("\n");
        if (AppConfiguration.CHECK_IASJA_ENABLED && AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
            body.append(tv_site.getText().toString());
            body.append(" : ");
            body.append(spinner_site.getSelectedItem().toString());
            body.append("\n");

            body.append(tv_building.getText().toString());
            body.append(" : ");
            body.append(spinner_builder.getSelectedItem().toString());
            body.append("\n");
        }
        body.append(getResources().getString(R.string.Information_and_Notes));
        body.append(" : ");
        body.append(ia.getConclusion());
        body.append("\n");

        String appName = AppConfiguration.APP_NAME;
        body.append("\n");
        body.append(getResources().getString(R.string.bottomMail).replace("\u00abAPP NAME\u00bb",
                appName));
        return body.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 20 is the email chooser. Any result ends the screen, so nothing below runs for it.
        if (requestCode == 20) {
            backAndShowMessage(getResources().getString(R.string.successToDatabase));
            return;
        }
        // Signature files are looked for in the files directory, where onCreate loads stored
        // signatures from too.
        String filePath = CommonUtil.getFilesPath(this);
        // Large-text results copy the returned "value" into the field. A cancelled result skips
        // both branches and reaches super.
        if (requestCode == GET_LARGETEXT1 && resultCode == Activity.RESULT_OK) {
            editTextParti.setText(data.getExtras().get("value").toString());
            return;
        } else if (requestCode == GET_LARGETEXT2 && resultCode == Activity.RESULT_OK) {
            editTextConclusion.setText(data.getExtras().get("value").toString());
            return;
        } else if (requestCode == SIGNATURE1) {
            if (resultCode == Activity.RESULT_OK) {
                ia.setSignature1("ai1" + ia.getId() + ".jpg");
                String fullPath = filePath + ia.getSignature1();
                File file = new File(fullPath);
                try {
                    fv1.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
                needSave = true;
            }
        } else if (requestCode == SIGNATURE2) {
            if (resultCode == Activity.RESULT_OK) {
                ia.setSignature2("ai2" + ia.getId() + ".jpg");
                String fullPath = filePath + ia.getSignature2();
                File file = new File(fullPath);
                try {
                    fv2.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
                needSave = true;
            }
        } else if (requestCode == CHECKPOINTS) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.getExtras() != null && data.getExtras().get("checkpoints") != null) {
                    checkpointList = ((Checkpoints) data.getExtras().get("checkpoints")).getCheckpoints();
                    slowAdapter = new SlowAdapter(checkpointList);
                    listView.setAdapter(slowAdapter);
                    setListSize();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Shows a date dialog and then a 24-hour time dialog, and writes "date hh:mm" into the given
    // field. Only the formatted date part of the picked day is used, so the calendar's time of day
    // does not matter. The time dialog starts at the time captured when this method was called.
    private void showDateDialog(EditText editText) {
        hideKeyboard();
        // Current date and time as the dialogs' defaults
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        final int hour = cal.get(Calendar.HOUR_OF_DAY);
        final int minute = cal.get(Calendar.MINUTE);
        DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, day);
                Date date = cal.getTime();
                editText.setText(Utils.formatDate("en", date));
                final String dateOnlyString = Utils.formatDate("en", date);
                FixTimePickerDialog myTimeDialog = new FixTimePickerDialog(datePicker.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hh, int mm) {
                        // Hours and minutes are padded to two digits, so 9 and 5 become "09:05".
                        String hourStr = Integer.toString(hh);
                        if (hourStr.length() == 1) {
                            hourStr = "0" + hourStr;
                        }
                        String minuteStr = Integer.toString(mm);
                        if (minuteStr.length() == 1) {
                            minuteStr = "0" + minuteStr;
                        }
                        String timeString = dateOnlyString + " " + hourStr + ":" + minuteStr;
                        editText.setText(timeString);
                    }
                }, hour, minute, true);
                myTimeDialog.show();
            }
        };
        FixDatePickerDialog datePickerDialog = new FixDatePickerDialog(this, myDateListener, year, month, day);
        datePickerDialog.show();
    }

    // Each signature view is the screen width minus 16 px wide and one third of that high. A 1080
    // px wide screen gives 1064 × 354 px. Each view is placed below its own clear button.
    private void setSignsSize() {
        int width = getResources().getDisplayMetrics().widthPixels-16;
        int height = width/3;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.BELOW, R.id.buttonClear1);
        fv1.setLayoutParams(params);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width, height);
        params1.addRule(RelativeLayout.BELOW, R.id.buttonClear2);
        fv2.setLayoutParams(params1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setSignsSize();
    }

    // On the first Back press, with repeat count 0, pending edits are saved before the default
    // handling closes the screen.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Save pending changes before leaving with the Back button
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (needSave) {
                saveIA();
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    // Returns -2 without writing when the report is new, its text fields are empty and needSave is
    // false. Otherwise it copies every field into ia, saves it and its checkpoints, and returns
    // ia's id. Errors while reading the fields are only printed, and the save goes on with what
    // was copied.
    private int saveIA() {
        if (editTextParti.getText().toString().length() == 0
                && editTextCompany.getText().toString().length() == 0
                && editTextDepartment.getText().toString().length() == 0
                && editTextConclusion.getText().toString().length() == 0
                && ia.getId() == 0
                && !needSave) {
            return -2;
        }
        needSave = false;
        try {
            if (editTextDate != null) {
                ia.setDate(editTextDate.getText().toString());
            }
            if (editTextName != null) {
                ia.setName(editTextName.getText().toString());
            }
            if (editTextParti != null) {
                ia.setParti(editTextParti.getText().toString());
            }
            if (editTextCompany != null) {
                ia.setCompany(editTextCompany.getText().toString());
            }
            // The spinner position indexes the list from getOptionList, so position i of the title
            // list must be the same option as position i there. The stored value is that option's
            // id.
            ia.setLocation(HSEQReportsUtils.getOptionList("t2", sph).get(locationSpinner.getSelectedItemPosition()).getId());
            if (editTextConclusion != null) {
                ia.setConclusion(editTextConclusion.getText().toString());
            }
            ia.setDepartment(HSEQReportsUtils.getOptionList("t38", sph).get(spinner_department.getSelectedItemPosition()).getId());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // The receiver index, setting id and address are stored from mailList at the spinner
        // position.
        if (AppConfiguration.AUTOMAIL_ENABLED && mailList != null && mailList.size() > 0) {
            ia.setIndexOfReceiver(receiverOfEmailSpinner.getSelectedItemPosition());
            Mails m = mailList.get(receiverOfEmailSpinner.getSelectedItemPosition());
            ia.setSettingIdReceiver(m.getSetting_id());
            ia.setEmailAddressReceiver(m.getEmail());
        }
        // ia is saved before the checkpoints, so that a new report has the id written into each
        // checkpoint's ai_id.
        ia.save();

        boolean bCompleted = ia.isCompleted();
        // The loop runs from the last checkpoint to the first, and each one is saved with sort set
        // to its list index from 0. bCompleted starts from ia.isCompleted() and turns false as
        // soon as a non-header checkpoint still has value 0.
        for (int i = checkpointList.size() - 1; i >= 0; i--) {
            Checkpoint cp = checkpointList.get(i);
            if (cp.getCheckpoint() == 0 && bCompleted && !cp.isHeader()) {
                bCompleted = false;
            }
            cp.setSort(i);
            cp.setAi_id(ia.getId());
            if (cp.getId() > 0) {
                cp.setTransient(false);
            }
            cp.save();
            checkpointList.remove(i);
            checkpointList.add(i, cp);
        }
        // The completion flag depends on the checkpoints, so ia is saved a second time to store
        // it.
        if(bCompleted){
            ia.setComplete(1);
        }else{
            ia.setComplete(0);
        }
        ia.setTransient(false);
        ia.save();
        return ia.getId();
    }

    // Adapter over the checkpoint list. It shares the list object passed in, so changes made
    // through checkpointList show up in the rows.
    protected class SlowAdapter extends BaseAdapter {
        private class ViewHolder {
            TextView title;
            ImageButton imageButton;
            LinearLayout ll_root;
            ImageView chevron;
        }

        private final LayoutInflater mInflater;
        private List<Checkpoint> allList = new ArrayList<Checkpoint>();

        public SlowAdapter(List<Checkpoint> allList) {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.allList = allList;
        }

        public int getCount() {
            return allList.size();
        }

        public Object getItem(int position) {
            return allList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row is inflated on every call and convertView is not reused, so each row's
         * listeners capture their own checkpoint and position. setListSize also calls this to
         * measure rows.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            final Checkpoint checkpoint = allList.get(position);
            View view = mInflater.inflate(R.layout.list_checkpoint_item_click, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(com.onesignal.R.id.title);
            holder.imageButton = (ImageButton) view.findViewById(R.id.checkpoint);
            holder.chevron = (ImageView) view.findViewById(R.id.chevron);
            holder.ll_root = (LinearLayout) view.findViewById(R.id.ll_root);
            view.setTag(holder);

            holder.title.setText(checkpoint.getTitle());
            // Value 0 and any value outside 1 to 4 show the yes drawable. Values 1 to 4 show
            // yes_selected, no_selected, na_selected and yesno_selected.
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

            // Header rows hide the answer button and the chevron and show the title in 16-point
            // white on bandColor.
            if (checkpoint.isHeader()) {
                holder.imageButton.setVisibility(View.GONE);
                holder.chevron.setVisibility(View.GONE);
                holder.title.setTextColor(getResources().getColor(com.lai.library.R.color.white));
                holder.ll_root.setBackgroundColor(getResources().getColor(R.color.bandColor));
                holder.title.setTextSize(16);
            }
            // Each tap cycles the value 0→1→2→3→1. Value 4 goes to 2, so 0 and 4 are reached only
            // from outside this button.
            holder.imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkpoint.getCheckpoint() == 0) {
                        holder.imageButton.setImageResource(R.drawable.yes_selected);
                        checkpoint.setCheckpoint(1);
                    } else if (checkpoint.getCheckpoint() == 1) {
                        holder.imageButton.setImageResource(R.drawable.no_selected);
                        checkpoint.setCheckpoint(2);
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
                    // The tapped checkpoint is saved at once with its position as sort and the
                    // report id. checkpointList is also updated at that position, so the next
                    // saveIA sees the change.
                    checkpoint.setSort(position);
                    checkpoint.setAi_id(ia.getId());
                    if (checkpoint.getId() > 0) {
                        checkpoint.setTransient(false);
                    }
                    checkpoint.save();
                    checkpointList.remove(position);
                    checkpointList.add(position, checkpoint);
                    needSave = true;
                }

            });
            // Tapping a non-header row saves the report and opens CheckpointActivity with the
            // whole list and the tapped position. The edited list comes back under CHECKPOINTS.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkpoint.isHeader()) {
                        return;
                    }
                    saveIA();
                    Intent intent = new Intent(IA2Activity.this, CheckpointActivity.class);
                    intent.putExtra("checkpoints", new Checkpoints(checkpointList, position));
                    intent.putExtra("ai", ia);
                    intent.putExtra("iaEditor", iaEditor);
                    intent.putExtra("date", editTextDate.getText().toString());
                    intent.putExtra("title", titleTV.getText().toString());
                    startActivityForResult(intent, CHECKPOINTS);
                }
            });
            return view;
        }
    }
    // Draws the page number centred near the bottom of each page, at x 290 and y 18. The counter
    // is a field that generatePDF resets to 1 before opening the document.
    class Watermark extends PdfPageEventHelper {
        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            try {
                // getDirectContentUnder draws below the page content, so the number cannot cover
                // text placed on the page.
                ColumnText.showTextAligned(writer.getDirectContentUnder(),
                        Element.ALIGN_CENTER, new Phrase(pageNumberForPDF + "",boldFont12), 290, 18, 0);
                pageNumberForPDF++;

                Image img = Image.getInstance(getImageStream(getResources(), no.melnebex.mellorautils.R.drawable.logo_watermark).toByteArray());
                float width = img.getWidth();
                float x = (int) (document.getPageSize().getWidth() - width) / 2;
                img.setAbsolutePosition(x, 500);
                img.setAlignment(Image.ALIGN_CENTER);

                img = Image.getInstance(getImageStream(getResources(), no.melnebex.mellorautils.R.drawable.logo_watermark).toByteArray());
                img.setAbsolutePosition(x, 200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Writes the A4 PDF report to the path from getFileName. It contains a title row with the
    // logo, a table of header fields, one table per checkpoint, the notes, a footer line and then
    // any checkpoint images. DocumentException and IOException are only logged, and document.close
    // still runs. Other exceptions reach the caller, so LoadThread reports code 0 for them.
    private void generatePDF() {
        Document document = new Document(PageSize.A4);
        PdfWriter writer;
        try {
            writer = PdfWriter.getInstance(document, new FileOutputStream(getFileName()));
            writer.setPageEvent(new Watermark());
            pageNumberForPDF = 1;
            document.open();
            // A4 is 595 points wide, so the usable width is 595 − 72 = 523 points.
            float doc_width = document.getPageSize().getWidth() - 72;
            // The title gets 25/32 of the width (about 409 points) and the logo 7/32 (about 114
            // points).
            float widths[] = {25, 7};
            PdfPTable table = new PdfPTable(widths);
            table.setTotalWidth(doc_width);
            table.setLockedWidth(true);
            PdfPCell cell;
            Phrase phrase;
            phrase = new Phrase(titleTV.getText().toString(), new Font(baseBoldFont.getFamily(), 18, baseBoldFont.getStyle()));
            cell = new PdfPCell(phrase);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            table.addCell(cell);
            Image img = Image.getInstance(getImageStream(getResources(), R.drawable.logo300_normal).toByteArray());
            cell = new PdfPCell(img, true);
            cell.setPadding(CELL_PADDING_WIDTH);
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);
            document.add(table);

            // Two-column table of header fields. The Name cell spans both columns. Location and
            // shift are printed as option titles looked up from the stored ids.
            table = new PdfPTable(2);
            table.setTotalWidth(doc_width);
            table.setLockedWidth(true);
            phrase = new Phrase();
            phrase.add(new Chunk(getResources().getString(R.string.date).toString() + " : ", boldFont10));
            phrase.add(new Chunk(ia.getDate(), font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            phrase = new Phrase();
            phrase.add(new Chunk(getResources().getString(R.string.Name).toString() + " : ", boldFont10));
            phrase.add(new Chunk(ia.getName(), font10));
            cell = new PdfPCell(phrase);
            cell.setColspan(2);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            phrase = new Phrase();
            phrase.add(new Chunk(getResources().getString(R.string.Location).toString() + " : ", boldFont10));
            String location = HSEQReportsUtils.getValueByDbId("t2", ia.getLocation(), sph);
            phrase.add(new Chunk(location, font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            phrase = new Phrase();
            phrase.add(new Chunk(getResources().getString(R.string.Team) + " : ", boldFont10));
            phrase.add(new Chunk(ia.getCompany(), font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            phrase = new Phrase();
            phrase.add(new Chunk(getResources().getString(R.string.Shift) + " : ", boldFont10));
            phrase.add(new Chunk(HSEQReportsUtils.getValueByDbId("t38", ia.getDepartment(), sph), font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            phrase = new Phrase();
            phrase.add(new Chunk(getResources().getString(R.string.receiver_of_email).toString() + " : ", boldFont10));
            String receiver = HSEQReportsUtils.getFullNameBySettingId(ia.getSettingIdReceiver(), sph);
            phrase.add(new Chunk(receiver, font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            if (AppConfiguration.CHECK_IASJA_ENABLED && AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
                phrase = new Phrase();
                phrase.add(new Chunk(tv_site.getText().toString() + " : ", boldFont10));
                phrase.add(new Chunk(spinner_site.getSelectedItem().toString(), font10));
                cell = new PdfPCell(phrase);
                cell.setPadding(CELL_PADDING_WIDTH);
                table.addCell(cell);

                phrase = new Phrase();
                phrase.add(new Chunk(tv_building.getText().toString() + " : ", boldFont10));
                phrase.add(new Chunk(spinner_builder.getSelectedItem().toString(), font10));
                cell = new PdfPCell(phrase);
                cell.setPadding(CELL_PADDING_WIDTH);
                table.addCell(cell);
            }
            document.add(table);
            document.add(new Paragraph("  "));

            // Colours are set on the shared static fonts right before the checkpoint rows use
            // them.
            fontBlue.setColor(Color.BLUE);
            fontRed.setColor(Color.RED);
            boldRedFont10.setColor(Color.RED);
            int imageCount = 0;
            // Header checkpoints become a single bold 15-point row. Every other checkpoint gets a
            // two-column table with its title and an answer icon. Rows with value 2 use the red
            // fonts.
            for (int i = 0; i < checkpointList.size(); i++) {
                Checkpoint cp = checkpointList.get(i);
                if (cp.isHeader()) {
                    table = new PdfPTable(1);
                    table.setTotalWidth(doc_width);
                    table.setLockedWidth(true);

                    phrase = new Phrase();
                    phrase.add(new Chunk(cp.getTitle(), boldFont15));
                    cell = new PdfPCell(phrase);
                    cell.setPadding(CELL_PADDING_WIDTH);
                    table.addCell(cell);
                    document.add(table);
                } else {
                    int selectedValue = cp.getCheckpoint();

                    table = new PdfPTable(2);
                    table.setTotalWidth(doc_width);
                    table.setLockedWidth(true);
                    phrase = new Phrase();
                    phrase.add(new Chunk(cp.getTitle(), selectedValue == 2 ? boldRedFont10 : boldFont10));
                    // A checkpoint with an image gets a blue marker such as "[2]", numbered in
                    // list order. The image section at the end counts again in the same order, so
                    // the markers match.
                    if (cp.getImagePath() != null && cp.getImagePath().length() > 0) {
                        imageCount++;
                        phrase.add(new Chunk("  [" + imageCount + "]", fontBlue));
                    }
                    cell = new PdfPCell(phrase);
                    cell.setPadding(CELL_PADDING_WIDTH);
                    table.addCell(cell);

                    // The icon sits in the second of eight columns of a half-width table, after a
                    // blank first cell. The other six columns are an empty spanning cell, which
                    // keeps the icon small. Value 0 leaves the icon cell empty.
                    PdfPTable smalltable = new PdfPTable(8);
                    smalltable.setTotalWidth(doc_width / 2);
                    smalltable.setLockedWidth(true);
                    phrase = new Phrase();
                    phrase.add(new Chunk(" ", boldFont10));
                    cell = new PdfPCell(phrase);
                    cell.setColspan(1);
                    cell.setPadding(CELL_PADDING_WIDTH);
                    cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                    cell.setBorder(Rectangle.NO_BORDER);
                    smalltable.addCell(cell);
                    if (selectedValue == 1) {
                        Image img1 = Image.getInstance(getImageStream(getResources(), R.drawable.yes_selected).toByteArray());
                        cell = new PdfPCell(img1, true);
                    } else if (selectedValue == 2) {
                        Image img2 = Image.getInstance(getImageStream(getResources(), R.drawable.no_selected).toByteArray());
                        cell = new PdfPCell(img2, true);
                    } else if (selectedValue == 3) {
                        Image img3 = Image.getInstance(getImageStream(getResources(), R.drawable.na_selected).toByteArray());
                        cell = new PdfPCell(img3, true);
                    } else if (selectedValue == 4) {
                        Image img4 = Image.getInstance(getImageStream(getResources(), R.drawable.yesno_selected).toByteArray());
                        cell = new PdfPCell(img4, true);
                    } else {
                        cell = new PdfPCell(new Phrase(""));
                    }
                    cell.setBorder(Rectangle.NO_BORDER);
                    smalltable.addCell(cell);
                    cell = new PdfPCell(new Phrase(""));
                    cell.setColspan(6);
                    cell.setBorder(Rectangle.NO_BORDER);
                    smalltable.addCell(cell);
                    table.addCell(smalltable);

                    // The cause description is printed only for value 2 with a non-empty desc.
                    if (cp.getDesc() != null && cp.getDesc().length() > 0 && selectedValue == 2) {
                        phrase = new Phrase();
                        phrase.add(new Chunk(getResources().getString(R.string.AI_Desc_Cause).toString(), selectedValue == 2 ? boldRedFont10 : boldFont10));
                        cell = new PdfPCell(phrase);
                        cell.setPadding(CELL_PADDING_WIDTH);
                        table.addCell(cell);

                        phrase = new Phrase();
                        phrase.add(new Chunk(cp.getDesc(), selectedValue == 2 ? fontRed : font10));
                        cell = new PdfPCell(phrase);
                        cell.setPadding(CELL_PADDING_WIDTH);
                        table.addCell(cell);
                    }
                    // The comments row appears when there is a comment or when the value is 2. For
                    // value 2 it appears even with an empty comment.
                    if ((cp.getComment() != null && cp.getComment().length() > 0) || selectedValue == 2) {
                        phrase = new Phrase();
                        phrase.add(new Chunk(getResources().getString(R.string.Comments).toString(), selectedValue == 2 ? boldRedFont10 : boldFont10));
                        cell = new PdfPCell(phrase);
                        cell.setPadding(CELL_PADDING_WIDTH);
                        table.addCell(cell);

                        phrase = new Phrase();
                        String comment = cp.getComment() != null ? cp.getComment() : "";
                        phrase.add(new Chunk(comment, selectedValue == 2 ? fontRed : font10));
                        cell = new PdfPCell(phrase);
                        cell.setPadding(CELL_PADDING_WIDTH);
                        table.addCell(cell);
                    }
                    document.add(table);
                }
            }

            // Information and notes
            document.add(new Paragraph("  "));
            table = new PdfPTable(1);
            table.setTotalWidth(doc_width);
            table.setLockedWidth(true);

            phrase = new Phrase();
            phrase.add(new Chunk(getResources().getString(R.string.Information_and_Notes) + " : ", boldFont10));
            phrase.add(new Chunk("\n\n"));
            String comment = ia.getConclusion() != null ? ia.getConclusion() : "";
            phrase.add(new Chunk(comment, font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);
            document.add(table);

            document.add(new Paragraph("  "));
            document.add(new Paragraph("  "));
            String appName = AppConfiguration.APP_NAME;
            document.add(new Paragraph(getResources().getString(R.string.bottomPDF).replace(
                    "\u00abAPP NAME\u00bb", appName), font8));
            // Images follow the footer in a two-column table with widths 0.4 and 2.0, so the
            // marker gets one sixth of the width and the image five sixths. Each file is read from
            // the files directory with ".jpg" added to the stored path.
            if (imageCount > 0) {
                document.add(new Paragraph("  "));
                document.add(new Paragraph("  "));
                float imgcolumnWidths[] = {0.4f, 2.0f};
                table = new PdfPTable(imgcolumnWidths);
                imageCount = 0;
                for (int i = 0; i < checkpointList.size(); i++) {
                    Checkpoint cp = checkpointList.get(i);
                    if (cp.getImagePath() != null && cp.getImagePath().length() > 0) {
                        imageCount++;
                        phrase = new Phrase();
                        phrase.add(new Chunk("   [" + imageCount + "] : ", fontBlue));
                        cell = new PdfPCell(phrase);
                        cell.setPadding(CELL_PADDING_WIDTH);
                        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell.setBorder(Rectangle.NO_BORDER);
                        table.addCell(cell);

                        img = Image.getInstance(CommonUtil.getFilesPath(this) + cp.getImagePath() + ".jpg");
                        cell = new PdfPCell(img, true);
                        cell.setPadding(3);
                        cell.setBorder(Rectangle.NO_BORDER);
                        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                        table.addCell(cell);
                    }
                }
                document.add(table);
            }
        } catch (DocumentException e) {
            Log.d("PDF", e.getMessage());
        } catch (IOException e) {
            Log.d("PDF", e.getMessage());
        }
        document.close();
    }
    // Creates the "HSEQ Report" folder under the files directory when missing. It returns "IA
    // <title> <date text>.pdf" after both name filters. The name depends on the current title and
    // date text, so generatePDF and sendEmail must read the same values to agree.
    private String getFileName() {
        String reportPath = CommonUtil.getFilesPath(this) + "/HSEQ Report/";
        File pdfFile = new File(reportPath);
        if (!pdfFile.exists()) {
            pdfFile.mkdirs();
        }
        return reportPath
                + (CommonUtil.filenameFilter("IA " + CommonUtil.filterFileName(titleTV.getText().toString()) + " "
                + editTextDate.getText().toString() + ".pdf"));
    }

    // Same folder and name pattern as getFileName but ending in ".xml". Only filterFileName is
    // applied to the title here, not filenameFilter to the whole name.
    private String getXMLFileName() {
        String reportPath = CommonUtil.getFilesPath(this) + "/HSEQ Report/";
        File pdfFile = new File(reportPath);
        if (!pdfFile.exists()) {
            pdfFile.mkdirs();
        }
        String fileName = "IA " + CommonUtil.filterFileName(titleTV.getText().toString()) + " "
                + editTextDate.getText().toString() + ".xml";
        return reportPath
                + fileName;
    }

    // Turns a drawable into PNG bytes for iText's Image.getInstance. PNG is lossless, so the
    // quality value 100 has no effect.
    private static ByteArrayOutputStream getImageStream(Resources resource, int id) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Bitmap bitmap = BitmapFactory.decodeResource(resource, id);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos;
    }

    // Worker for the online send. A failure in saveIA, sendData or generatePDF here gives what 0.
    private class LoadThread implements Runnable {
        /**
         * saveIA runs first so the sent data and the PDF use the current field values. sendData
         * runs only with SEND_TO_DB on and generatePDF only with email on. Code 1 is sent even
         * when both are off.
         */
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
            } catch (Exception e) {
                msg.what = 0;
                e.printStackTrace();
            }
            mHandler.sendMessage(msg);
        }
    }

    // Saves the report and, with email on, writes the PDF without contacting the server. Success
    // posts code 2, and a failure posts 0 without printing the stack trace.
    private class LoadOfflineThread implements Runnable {
        public void run() {
            Message msg = new Message();
            try {
                saveIA();
                if (AppConfiguration.EMAIL_ENABLED) {
                    generatePDF();
                }
                msg.what = 2;
            } catch (Exception e) {
                msg.what = 0;
            }
            mHandler.sendMessage(msg);
        }
    }
}
