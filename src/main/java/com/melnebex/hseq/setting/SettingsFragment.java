/*
 * Shows the user's app settings and lets the user edit them one field at a time, keeping every
 * value in the shared preference helper sph that comes from the base fragment. onCreateView
 * inflates the layout, binds the fields and shows or hides sections by AppConfiguration flags.
 * When automail is on, it also starts a background download of receiver emails. onActivityCreated
 * fills the fields through showData and gives each field a click listener that opens a dialog
 * (free text, time, date, country, language or a list pick). Each dialog writes its result to sph
 * and commits, then either calls showData again or sets its own field directly. Many dialogs build
 * the preference key as "setting" plus a number, so the number a listener passes decides which
 * preference is read and written.
 */
package com.melnebex.hseq.setting;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Photo;
import com.melnebex.hseq.models.Photogallery;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.kingspan.R;
import no.melnebex.timesheets.SettingsScheduleActivity;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;
import no.melnebex.views.StepTimePickerDialog;

/**
 * The fields are bound once in onCreateView and stay valid for the fragment's view. The three
 * check fields (birthdate, card number, organization number) are only looked up when
 * AppConfiguration.CHECK_ENABLED is set and stay null otherwise, so every later use of them sits
 * behind the same flag.
 */
public class SettingsFragment extends BaseHSEQFragment {
    private TextView tv_username;
    private ASImageButton saveButton;
    private ASImageButton menuButton;
    private EditText etLanguage;
    private EditText etFirstName;

    private EditText etBirthdate;
    private EditText etCardNumber;
    private EditText etOrganizationNumber;

    private EditText etLastName;
    private EditText etCompany;
    private EditText etEmail;
    private EditText etCountry;
    private EditText etEmployee;
    private EditText etDepartment;
    private EditText etLocation;
    private EditText etTabVisibility;
    private EditText etReceiver;
    private EditText etReceiver_ia;
    private EditText etYourEmail;
    private EditText etEmailQuickReports;
    private EditText etEmailIA;
    private EditText etEmailSJA;
    private EditText etEmailTimesheets;
    private EditText etTimesheetsStartDay;
    private EditText etTimesheetsEndDay;
    private Button buttonTimesheetsSchedule;
    /**
     * Loaded in onActivityCreated from R.array.countries. The item index the country dialog
     * returns is used directly as an index into this array.
     */
    private String[] countries;
    private TextView tvVersion;
    private LinearLayout layoutDefaultEmails;
    private LinearLayout layoutTimesheets;
    private TextView tvDepartment;
    private TextView tvLocation;
    /**
     * Starts from the cached EMAILS_JSON preference and is replaced by the response that
     * LoadEmailsThread downloads.
     */
    private String emailJson;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.settings_fragment, container,
                false);
        
        // With automail on, the cached JSON is read first and a plain Thread then fetches a fresh
        // copy off the UI thread, so inflating the view never waits on the network. Otherwise the
        // whole automail block is removed from the layout with GONE.
        if(AppConfiguration.AUTOMAIL_ENABLED){
            emailJson = sph.getValue(sph.EMAILS_JSON);
            new Thread(new LoadEmailsThread()).start();
        }else{
            LinearLayout ll_automail = (LinearLayout) view.findViewById(R.id.ll_automail);
            ll_automail.setVisibility(View.GONE);
        }

        TextView tv_recevier = (TextView) view.findViewById(R.id.tv_recevier);
        // The label reads as the receiver text followed by the main header in brackets.
        // showReceiverDialog builds the same string as its title for reportType 0, so a change to
        // one should be made to both.
        tv_recevier.setText(getResources().getString(R.string.receiver_of_email) + " (" +

        getResources().getString(R.string.main_header1) + ")");

        TextView tv_recevier_ia = (TextView) view.findViewById(R.id.tv_recevier_ia);
        // This is the same pattern for the inspections-and-audits receiver, with its two title
        // parts joined by "&". It matches the title that showReceiverDialog builds for any
        // reportType other than 0.
        tv_recevier_ia.setText(getResources().getString(R.string.receiver_of_email) + " (" +

                getResources().getString(no.melnebex.mellorautils.R.string.Inspections_and_Audits) + "&" +
                getResources().getString(R.string.Inspections_and_Audits2) + ")");

        menuButton = (ASImageButton) view
                .findViewById(R.id.buttonMenu);
        saveButton = (ASImageButton) view.findViewById(R.id.saveButton);

        etLanguage = (EditText) view.findViewById(R.id.etLanguage);
        etFirstName = (EditText) view.findViewById(R.id.etFirstName);
        etLastName = (EditText) view.findViewById(R.id.etLastName);
        etCompany = (EditText) view.findViewById(R.id.etCompany);
        etEmail = (EditText) view.findViewById(R.id.etEmail);
        etCountry = (EditText) view.findViewById(R.id.etCountry);
        etEmployee = (EditText) view.findViewById(R.id.etEmployee);
        etDepartment = (EditText) view.findViewById(R.id.etDepartment);
        etLocation = (EditText) view.findViewById(R.id.etLocation);
        etTabVisibility = (EditText) view.findViewById(R.id.etTabVisibility);
        etReceiver = (EditText) view.findViewById(R.id.etReceiver);
        etReceiver_ia = (EditText) view.findViewById(R.id.etReceiver_ia);

        etYourEmail = (EditText) view.findViewById(R.id.etYourEmail);
        etEmailQuickReports = (EditText) view
                .findViewById(R.id.etEmailQuickReports);
        etEmailIA = (EditText) view.findViewById(R.id.etEmailIA);
        etEmailSJA = (EditText) view.findViewById(R.id.etEmailSJA);
        etEmailTimesheets = (EditText) view.findViewById(R.id.etEmailTimesheets);
        etTimesheetsStartDay = (EditText) view.findViewById(R.id.etTimesheetsStartDay);
        etTimesheetsEndDay = (EditText) view.findViewById(R.id.etTimesheetsEndDay);
        buttonTimesheetsSchedule = (Button) view.findViewById(R.id.buttonTimesheetsSchedule);
        layoutDefaultEmails = (LinearLayout) view.findViewById(R.id.defaultEmailsLayout);
        layoutTimesheets = (LinearLayout) view.findViewById(R.id.layoutTimesheets);

        tvVersion = (TextView) view.findViewById(R.id.tvVersion);
        tv_username = (TextView) view.findViewById(R.id.tv_username);
        tvDepartment = (TextView) view.findViewById(no.melnebex.mellorautils.R.id.tvDepartment);
        tvLocation = (TextView) view.findViewById(R.id.tvLocation);
        // The department and location rows take their labels from the "t3" and "t2" ids.
        // showDepartmentDialog and showLocationDialog use the same ids for their option lists and
        // titles, and showData uses them to turn stored ids back into text.
        tvDepartment.setText(HSEQReportsUtils.getLableTitleByDbId(
                getActivity(), "t3", sph));
        tvLocation.setText(HSEQReportsUtils.getLableTitleByDbId(getActivity(),
                "t2", sph));

        // The language field stays visible but is disabled, so taps on it do not reach the click
        // listener that onActivityCreated attaches.
        if (!AppConfiguration.HAS_MULTIPLE_LANGS) {
            etLanguage.setEnabled(false);
        }

        if (!AppConfiguration.TIMESHEETS_ENABLED) {
            view.findViewById(R.id.v_line_employee).setVisibility(View.GONE);
            view.findViewById(R.id.ll_employee).setVisibility(View.GONE);
        }

        // The check rows are made visible and their three EditTexts are bound only in this branch.
        // With the flag off, the fields remain null, which is why showData and onActivityCreated
        // test the same flag before they touch them.
        if (AppConfiguration.CHECK_ENABLED) {
            view.findViewById(R.id.ll_check1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ll_check2).setVisibility(View.VISIBLE);

            etBirthdate = (EditText) view.findViewById(R.id.etBirthdate);
            etCardNumber = (EditText) view.findViewById(R.id.etCardNumber);
            etOrganizationNumber = (EditText) view
                    .findViewById(R.id.etOrganizationNumber);

        }

        // When mail is routed by report type, only the main receiver row is hidden. The
        // inspections-and-audits receiver row keeps its visibility.
        if (AppConfiguration.AUTO_MAIL_BY_REPORTTYPE) {
            view.findViewById(R.id.ll_receiver).setVisibility(View.GONE);

        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onCreateView, so all views are already bound when showData fills them
        // and when the listeners are attached. countries is loaded here before any listener can
        // open the country dialog that indexes it.
        super.onActivityCreated(savedInstanceState);

        countries = getResources().getStringArray(R.array.countries);
        tvVersion.setText("v " + Utils.getAppVersionString(getActivity()));
        String uname = sph.getValue(sph.USER_NAME);
        String fullname = sph.getValue(sph.USER_FULLNAME);

        // The full name is added in brackets with no space between. For example, user name "user"
        // and full name "Full Name" display as "user(Full Name)". When the full name is empty,
        // only the user name shows.
        if (!StringUtils.isEmpty(fullname))
            uname += "(" + fullname + ")";
        tv_username.setText(uname == null ? "" : uname);

        // Every field is filled from stored values before any listener is attached, so no dialog
        // can open against an empty screen.
        showData();

        etLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageDialog();
            }
        });
        // The number passed to showSettingDialog picks the preference key "setting" plus that
        // number, so 1 reads and writes "setting1". showData reads this field back through
        // sph.SETTING1, so both must name the same preference for an edit to show after the
        // refresh.
        etFirstName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSettingDialog(1, getString(no.melnebex.mellorautils.R.string.Users_first_name));
            }
        });
        etLastName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSettingDialog(2, getString(no.melnebex.mellorautils.R.string.Users_last_name));
            }
        });
        etCompany.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSettingDialog(3, getString(R.string.Company));
            }
        });
        etEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // This dialog reads and writes the key "setting14", while showData fills the field
                // from sph.SETTING_EMAIL.
                showSettingDialog(14, getString(R.string.SettingsEmail));
            }
        });
        etCountry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showCountryDialog();
            }
        });
        etEmployee.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Index 8 is one of the three indices for which showSettingDialog switches the
                // input to a number keyboard.
                showSettingDialog(8, getString(no.melnebex.mellorautils.R.string.SettingsEmployeeNo));
            }
        });
        etLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showLocationDialog();
            }
        });
        etDepartment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showDepartmentDialog();
            }
        });
        etReceiver.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // 0 selects the main receiver preference, and the listener below passes 1 for the
                // inspections-and-audits receiver.
                showReceiverDialog(0);
            }
        });
        etReceiver_ia.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showReceiverDialog(1);
            }
        });
        etYourEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Index 61 makes the dialog use the key "setting61". showData fills this field
                // from sph.PREFERENCE_YOUR_EMAIL.
                showSettingDialog(61,
                        getString(R.string.your_email));
            }
        });
        etEmailQuickReports.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSettingDialog(4, getString(no.melnebex.mellorautils.R.string.Incident_Report));
            }
        });
        etEmailIA.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSettingDialog(5, getString(no.melnebex.mellorautils.R.string.Inspections_and_Audits));
            }
        });
        etEmailSJA.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSettingDialog(6, getString(no.melnebex.mellorautils.R.string.Safe_Job_Analyse));
            }
        });
        // This is the same CHECK_ENABLED guard as in onCreateView. Without it, the three check
        // fields would be null here and setting their listeners would throw.
        if (AppConfiguration.CHECK_ENABLED) {
            etBirthdate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // 201 makes the date picker store its formatted text under "setting201". 202
                    // and 203 below open number-only text dialogs.
                    showDatePicker(201);
                }
            });
            etCardNumber.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showSettingDialog(202, getString(R.string.check_cardnumber));
                }
            });
            etOrganizationNumber.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showSettingDialog(203,
                            getString(R.string.check_organization_number));
                }
            });
        }

        etEmailTimesheets.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSettingDialog(13, getString(no.melnebex.mellorautils.R.string.Default_email));
            }
        });
        // The start and end times are stored as minutes since midnight under "setting10" and
        // "setting11". showData reads them through SETTING10 and SETTING11.
        etTimesheetsStartDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showTimePicker(10);
            }
        });
        etTimesheetsEndDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showTimePicker(11);
            }
        });
        buttonTimesheetsSchedule.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The schedule is edited in a separate activity. This fragment does not refresh
                // anything when that activity returns.
                startActivity(new Intent(getActivity(), SettingsScheduleActivity.class));
            }
        });
        etTabVisibility.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showTabChoiceDialog();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each dialog already commits its own change to sph when it is confirmed, so this
                // button only shows a confirmation toast.
                Toast.makeText(view.getContext(),
                        getString(R.string.SaveSuccess), Toast.LENGTH_SHORT)
                        .show();
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MasterActivity) getActivity()).toggle();
            }
        });
    }

    /**
     * Re-reads every displayed value from sph, and also recomputes which optional sections are
     * visible. The dialogs call it after a commit so the screen matches what is stored. Location
     * and department are stored as option ids and are turned back into titles through the "t2" and
     * "t3" lookups.
     */
    private void showData() {
        showSelectedLanguage();
        etFirstName.setText(sph.getValue(sph.SETTING1));
        etLastName.setText(sph.getValue(sph.SETTING2));
        etCompany.setText(sph.getValue(sph.SETTING3));
        etEmail.setText(sph.getValue(sph.SETTING_EMAIL));
        etCountry.setText(sph.getValue(sph.SETTING_COUNTRY));
        etEmployee.setText(sph.getValue(sph.SETTING8));
        etLocation.setText(HSEQReportsUtils.getValueByDbId(
                "t2",
                sph.getValue(sph.SETTINGLOCATION), sph));
        etDepartment.setText(HSEQReportsUtils.getValueByDbId(
                "t3", sph.getValue(sph.SETTING9),
                sph));

        if (AppConfiguration.CHECK_ENABLED) {
            etBirthdate.setText(sph.getValue(sph.SETTING201));
            etCardNumber.setText(sph.getValue(sph.SETTING202));
            etOrganizationNumber.setText(sph.getValue(sph.SETTING203));
        }
        // The summary text of enabled tabs is rebuilt each time, so it follows changes made
        // through the tab choice dialog.
        etTabVisibility.setText(getVisibleModules());

        // The receivers are stored as setting ids and shown as full names. An id with no match is
        // resolved by HSEQReportsUtils.
        etReceiver
                .setText(HSEQReportsUtils.getFullNameBySettingId(
                        sph.getValue(sph.PREFERENCE_RECEIVER), sph));
        etReceiver_ia
                .setText(HSEQReportsUtils.getFullNameBySettingId(
                        sph.getValue(sph.PREFERENCE_RECEIVER_IA), sph));
        etYourEmail.setText(sph.getValue(sph.PREFERENCE_YOUR_EMAIL));

        etEmailQuickReports.setText(sph.getValue(sph.SETTING4));
        etEmailIA.setText(sph.getValue(sph.SETTING5));
        etEmailSJA.setText(sph.getValue(sph.SETTING6));
        etEmailTimesheets.setText(sph.getValue(sph.SETTING13));
        // The start and end times are stored as minutes since midnight. For example, 450 stands
        // for 7 hours and 30 minutes before it is formatted for display.
        etTimesheetsStartDay.setText(Utils.getHoursAndMinutesStringClock(sph
                .getInt(sph.SETTING10)));
        etTimesheetsEndDay.setText(Utils.getHoursAndMinutesStringClock(sph
                .getInt(sph.SETTING11)));

        // Any tab flag that has never been set counts as visible. The default-emails block shows
        // when at least one of the three report tabs is on, so turning on SJA alone still shows
        // it.
        if (sph.getBoolean(sph.TAB_QUICKREPORTS, true)
                || sph.getBoolean(sph.TAB_IA, true)
                || sph.getBoolean(sph.TAB_SJA, true))
            layoutDefaultEmails.setVisibility(View.VISIBLE);
        else
            layoutDefaultEmails.setVisibility(View.GONE);

        // SEND_TO_DB overrides the tab check above and hides the default-emails block in every
        // case.
        if (AppConfiguration.SEND_TO_DB)
            layoutDefaultEmails.setVisibility(View.GONE);

        boolean isValidForTimesheets;
        // Timesheets are offered only when the stored language is "en", "no" or "nb", compared
        // without regard to case.
        String lang = sph.getValue(sph.LANGUAGE);
        if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("no")
                || lang.equalsIgnoreCase("nb"))
            isValidForTimesheets = true;
        else
            isValidForTimesheets = false;

        // The timesheets block needs all three conditions: the feature is enabled, the language is
        // one of the three allowed codes, and the timesheets tab flag is on (which defaults to
        // true).
        if (AppConfiguration.TIMESHEETS_ENABLED && isValidForTimesheets
                && sph.getBoolean(sph.TAB_TIMESHEETS, true)) {
            layoutTimesheets.setVisibility(View.VISIBLE);
        } else {
            layoutTimesheets.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the country list built from countries. The listener receives the chosen index into
     * that array.
     */
    private void showCountryDialog() {
        CountryDialog countryDialog = new CountryDialog(getActivity(),
                countries);
        countryDialog.setListener(new CountryDialog.CountryListener() {

            @Override
            public void onCountrySelected(int item) {

                // Choosing a country index different from the stored one deletes all Event, Photo,
                // Photogallery and Infopage rows. Choosing the same index again keeps them.
                if (sph.getInt(sph.SETTING_COUNTRY_INT) != item) {
                    new Delete().from(Event.class).execute();
                    new Delete().from(Photo.class).execute();
                    new Delete().from(Photogallery.class).execute();
                    new Delete().from(Infopage.class).execute();
                }

                // Both the display name and the index are saved. The index is what the next
                // selection is compared against, and the name is what showData displays.
                sph.putValue(sph.SETTING_COUNTRY, countries[item]);
                sph.putInt(sph.SETTING_COUNTRY_INT, item);
                sph.commit();
                showData();
                // Register to get push when the country is selected.
                NetworkService.getInstance().registerDeviceForPush(
                        getActivity());
            }
        });
        countryDialog.show();
    }

    /**
     * Position 0 of R.array.languages is never displayed here, which matches the language dialog
     * ignoring position 0.
     */
    private void showSelectedLanguage() {
        String selLanguage = sph.getValue(sph.LANGUAGE);
        String[] languages = getResources().getStringArray(R.array.languages);
        String selLang;
        // Null, empty and "en" all show entry 1; "pl", "da" and "sv" map to entries 2 to 4. Any
        // other stored code is displayed as entry 1.
        if (selLanguage == null || selLanguage.equals("")
                || selLanguage.equals("en"))
            selLang = languages[1];
        else if (selLanguage.equals("pl"))
            selLang = languages[2];
        else if (selLanguage.equals("da"))
            selLang = languages[3];
        else if (selLanguage.equals("sv"))
            selLang = languages[4];
        else
            selLang = languages[1]; // English as default
        etLanguage.setText(selLang);
    }

    private void showTimePicker(final int settingIndex) {
        int time = sph.getInt("setting" + settingIndex);
        // The stored minutes are split for the picker. For example, 615 opens the picker at 10
        // hours and 15 minutes.
        int hours = time / 60;
        int minutes = time % 60;
        StepTimePickerDialog timePickerDialog = new StepTimePickerDialog(
                getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay,
                            int minute) {
                        // The chosen time is stored back as hourOfDay * 60 + minute, so 17:45
                        // saves 1065. showData then redisplays it.
                        sph.putInt("setting" + settingIndex, hourOfDay * 60
                                + minute);
                        sph.commit();
                        showData();
                    }
                }, hours, minutes, true);
        timePickerDialog.show();
    }

    /**
     * The picker opens on today's date, not on the stored birthdate, because the stored value is
     * formatted text.
     */
    private void showDatePicker(final int settingIndex) {
        Calendar date = Calendar.getInstance(Locale.getDefault());
        // Calendar.MONTH is zero-based and is passed unchanged, which matches the zero-based month
        // that DatePickerDialog takes and returns.
        int currentMonth = date.get(Calendar.MONTH);
        int currentYear = date.get(Calendar.YEAR);
        int currentDay = date.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                            int monthOfYear, int dayOfMonth) {
                        String language=sph.getValue(sph.LANGUAGE);
                        // Falls back to "no" when no language is stored, so formatDate always
                        // receives a code.
                        if(language==null || language.length()<1)
                        	language="no";
                        
                        // cal starts from the current moment and only its year, month and day are
                        // replaced, so dt keeps the current time of day.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        Date dt = cal.getTime();
                        
                        // The formatted text is what gets stored, not a timestamp, so the stored
                        // value depends on the language in use when the date was picked.
                        etBirthdate.setText(Utils.formatDate(language,dt));
                        // The field is set directly and showData is not called. showData later
                        // reads the value back through SETTING201.
                        sph.putValue("setting" + settingIndex, etBirthdate
                                .getText().toString());
                        sph.commit();
                    }
                }, currentYear, currentMonth, currentDay);
        datePickerDialog.show();
    }

    private void showTabChoiceDialog() {
        final TabChoiceDialog dialog = new TabChoiceDialog(getActivity());
        dialog.show();
        // The listener is set after show(). It still receives the dismiss because that happens
        // only after the user closes the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Only when the dialog reports a change is the "VISIBLE_TABS" broadcast sent.
                // showData then refreshes the tab summary and the email and timesheet blocks that
                // depend on the tab flags.
                if (dialog.isSomethingChanged()) {
                    Intent intent = new Intent("VISIBLE_TABS");
                    getActivity().sendBroadcast(intent);
                    
                    showData();
                }
            }
        });
    }

    /**
     * A generic single-line editor for the preference "setting" plus index, with label as the
     * dialog title. The same index is used to prefill the text and to save it.
     */
    private void showSettingDialog(final int index, final String label) {
        View dialogView = getActivity().getLayoutInflater().inflate(
                no.melnebex.mellorautils.R.layout.view_edittext, null);
        final EditText editText = (EditText) dialogView
                .findViewById(no.melnebex.mellorautils.R.id.EditTextInput);
        editText.setText(sph.getValue("setting" + index));
        // Places the cursor at the end of the prefilled text. Selection needs a Spannable, which
        // the instanceof check ensures before the call.
        if (editText.getText() instanceof Spannable) {
            Selection.setSelection(editText.getText(), editText.getText()
                    .length());
        }

        // Index 202 (card number), 203 (organization number) and 8 (employee number) get a number
        // keyboard. Every other index keeps the layout's input type.
        if (index == 202 || index == 203 || index == 8)
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        // OK stores the raw text (an empty string included), commits and refreshes all fields.
        // Cancel has no listener, so it just closes the dialog without writing.
        dialog.setTitle(label).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sph.putValue("setting" + index, editText.getText()
                                .toString());
                        sph.commit();
                        showData();
                    }
                }).setNegativeButton("Cancel", null);
        dialog.setView(dialogView);
        final AlertDialog alert = dialog.create();
        // The dialog is created before it is shown so that its window exists. When the field gains
        // focus, that window is told to keep the soft keyboard visible.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    alert.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        alert.show();
    }

    /**
     * Choosing an entry in the spinner applies the language at once: the locale and the preference
     * change on selection, before OK is pressed. OK only restarts the screen so the new locale
     * takes effect.
     */
    private void showLanguageDialog() {
        View dialogView = this.getActivity().getLayoutInflater()
                .inflate(R.layout.language, null);

        final Spinner spinner = (Spinner) dialogView.findViewById(R.id.spinner);

        ArrayAdapter<CharSequence> adapter;
        adapter = ArrayAdapter.createFromResource(this.getActivity(),
                R.array.languages, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemView,
                    int position, long id) {
                int item = position;
                // A spinner reports its first position when it is first laid out. Skipping
                // position 0 means that opening the dialog alone changes nothing.
                if (item == 0)
                    return;
                // Positions past 4 fall back to "en". The mapping must stay in step with the order
                // of R.array.languages and with showSelectedLanguage, which maps the codes back
                // to positions 1 to 4.
                String newLanguage = "en";
                if (item == 1)
                    newLanguage = "en";
                else if (item == 2)
                    newLanguage = "pl";
                else if (item == 3)
                    newLanguage = "da";
                else if (item == 4)
                    newLanguage = "sv";
                LanguageUtil.setDefaultLocale(getActivity(), newLanguage);
                sph.putValue(sph.LANGUAGE, newLanguage);
                sph.commit();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());

        // The dialog cannot be cancelled, so it closes only through OK.
        alertDialogBuilder
                .setTitle(
                        getResources().getString(
                                R.string.choose_language_title_dialog))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface,
                            int which) {
                        // The current activity is finished and MasterActivity is started fresh
                        // with NEW_TASK and CLEAR_TOP. The forceSettings extra is passed along so
                        // the new instance receives it.
                        getActivity().finish();

                        // Create intent to restart the app.
                        Intent intent = new Intent(getActivity(),
                                MasterActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("forceSettings", true);
                        getActivity().startActivity(intent);
                    }
                });

        alertDialogBuilder.setView(dialogView);

        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Builds a comma-separated list of the enabled tabs. Each enabled name is added with a
     * trailing ", ", and the final separator is trimmed. With only quick reports and SJA enabled,
     * the result is their two names joined by ", ". With none enabled, the result is empty.
     */
    private String getVisibleModules() {
        String modList = "";
        modList += "" + (sph.getBoolean(sph.TAB_QUICKREPORTS, true) ? getString(R.string.settings_tab_choice_quickreports)
                + ", " : "");
        modList += "" + (sph.getBoolean(sph.TAB_IA, true) ? getString(no.melnebex.mellorautils.R.string.Inspections_and_Audits)
                + ", " : "");
        modList += "" + (sph.getBoolean(sph.TAB_SJA, true) ? getString(no.melnebex.mellorautils.R.string.Safe_Job_Analyse)
                + ", " : "");

        // This is the same language rule as in showData, so the summary lists timesheets only when
        // the timesheets block itself can be shown.
        boolean isValidForTimesheets;
        String lang = sph.getValue(sph.LANGUAGE);
        if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("no")
                || lang.equalsIgnoreCase("nb"))
            isValidForTimesheets = true;
        else
            isValidForTimesheets = false;

        if (AppConfiguration.TIMESHEETS_ENABLED && isValidForTimesheets)
            modList += ""
                    + (sph.getBoolean(sph.TAB_TIMESHEETS, true) ? getString(R.string.settings_timesheets_for_hseq_lowercase)
                            + ", " : "");

        // Removes the last two characters, the separator, when something was added. An empty list
        // has no separator and is returned unchanged.
        if (modList.endsWith(", "))
            modList = modList.substring(0, modList.length() - 2);

        return modList;
    }

    /**
     * reportType 0 edits the main receiver preference; any other value edits the
     * inspections-and-audits receiver.
     */
    private void showReceiverDialog(final int reportType) {

        // Reuses the language layout only for its spinner, and fills that spinner with receiver
        // names below.
        View dialogView = this.getActivity().getLayoutInflater()
                .inflate(R.layout.language, null);

        final Spinner spinnerReceiver = (Spinner) dialogView
                .findViewById(R.id.spinner);

        // list_mails and list_name must line up by position: the index of the chosen name picks
        // the Mails entry whose setting id is stored.
        final List<Mails> list_mails = HSEQReportsUtils.getReceiverList(sph,
                reportType);
        final List<String> list_name = HSEQReportsUtils
                .getReceiverFullNameList(sph, reportType);
        // The name list always starts with a blank entry, so the spinner always gets an adapter;
        // picking that blank entry saves an empty receiver.
        if (list_name.size() > 0) {
            ArrayAdapter<String> adapter;
            adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item,
                    list_name.toArray(new String[list_name.size()]));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerReceiver.setAdapter(adapter);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());

        alertDialogBuilder
                .setTitle(
                        getResources().getString(R.string.receiver_of_email)
                                + " ("
                                + ((reportType == 0) ? getResources()
                                        .getString(R.string.main_header1)
                                        : getResources().getString(
                                                no.melnebex.mellorautils.R.string.Inspections_and_Audits)
                                                + "&"
                                                + getResources()
                                                        .getString(
                                                                R.string.Inspections_and_Audits2)) + ")")
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The spinner starts at position 0, not at the current receiver, so
                        // pressing OK without changing the selection saves the first entry.
                        int position = spinnerReceiver.getSelectedItemPosition();
                        // The bound is checked against list_name while the index is also used on
                        // list_mails, so the two lists must have the same length. With no adapter,
                        // the position is -1 and nothing is saved.
                        if (position >= 0 && list_name.size() > position) {
                            sph.putValue(
                                    (reportType == 0) ? sph.PREFERENCE_RECEIVER
                                            : sph.PREFERENCE_RECEIVER_IA,
                                    list_mails.get(position).getSetting_id());
                            sph.commit();
                            // Only the matching field is updated directly. showData is not called,
                            // so no other part of the screen is refreshed.
                            if (reportType == 0)
                                etReceiver.setText(list_name.get(position));
                            else
                                etReceiver_ia.setText(list_name.get(position));
                        }
                    }
                });

        alertDialogBuilder.setView(dialogView);

        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
    
    /**
     * Lets the user pick a department from the "t3" options. The titles and options are parallel
     * lists; the chosen option's id is stored in SETTING9 and its title is shown directly.
     */
    private void showDepartmentDialog() {

        View dialogView = this.getActivity().getLayoutInflater()
                .inflate(R.layout.language, null);

        final Spinner spinner = (Spinner) dialogView.findViewById(R.id.spinner);

        final List<String> list_title = HSEQReportsUtils.getTitleList("t3", sph);
        final List<HSEQOption> list_option = HSEQReportsUtils.getOptionList("t3", sph);
        // With no titles, the spinner gets no adapter and reports -1
        // (AdapterView.INVALID_POSITION) as its selection, so the position check makes OK do
        // nothing.
        if (list_title.size() > 0) {
            ArrayAdapter<String> adapter;
            adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item,
                    list_title.toArray(new String[list_title.size()]));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());

        alertDialogBuilder
                .setTitle(HSEQReportsUtils.getLableTitleByDbId(getActivity(), "t3", sph))
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int position = spinner.getSelectedItemPosition();
                        // The bound uses list_title but the id comes from list_option at the same
                        // index, so both lists must have the same length for the "t3" id.
                        if (position >= 0 && list_title.size() > position) {
                            sph.putValue(
                                    sph.SETTING9,
                                    list_option.get(position).getId());
                            sph.commit();
                            etDepartment.setText(list_title.get(position));
                        }
                    }
                });

        alertDialogBuilder.setView(dialogView);

        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
    
    /**
     * This is the same flow as showDepartmentDialog, but for the "t2" options, with the chosen
     * option id saved under SETTINGLOCATION.
     */
    private void showLocationDialog() {

        View dialogView = this.getActivity().getLayoutInflater()
                .inflate(R.layout.language, null);

        final Spinner spinner = (Spinner) dialogView.findViewById(R.id.spinner);

        final List<String> list_title = HSEQReportsUtils.getTitleList("t2", sph);
        final List<HSEQOption> list_option = HSEQReportsUtils.getOptionList("t2", sph);
        if (list_title.size() > 0) {
            ArrayAdapter<String> adapter;
            adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item,
                    list_title.toArray(new String[list_title.size()]));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());

        alertDialogBuilder
                .setTitle(HSEQReportsUtils.getLableTitleByDbId(getActivity(), "t2", sph))
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int position = spinner.getSelectedItemPosition();
                        // As with departments, an empty list or no selection gives a position of
                        // -1 and leaves SETTINGLOCATION unchanged.
                        if (position >= 0 && list_title.size() > position) {
                            sph.putValue(
                                    sph.SETTINGLOCATION,
                                    list_option.get(position).getId());
                            sph.commit();
                            etLocation.setText(list_title.get(position));
                        }
                    }
                });

        alertDialogBuilder.setView(dialogView);

        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Downloads the receiver email list on the background thread started in onCreateView. It
     * caches the raw response in EMAILS_JSON and in emailJson. The fields are not refreshed from
     * here.
     */
    private class LoadEmailsThread implements Runnable {
        @Override
        public void run() {
        	// Any exception, such as a network failure, is caught and ignored, which leaves the
        	// previously cached value in place.
        	try{
        		HttpsURLConnectionHelper conHelper = new HttpsURLConnectionHelper();
	            // The request names the get_emails action with send_type Receiver and the
	            // configured UID as query parameters on BASE_DOMAIN.
	            String url = AppConfiguration.BASE_DOMAIN
	                    + "sja/api/index.php?do=get_emails&send_type=Receiver&uid="
	                    + AppConfiguration.UID;
	
	            // Called with an empty body. Whatever string comes back is stored unchanged.
	            emailJson = conHelper.getPostData(url, "");
	            sph.putValue(sph.EMAILS_JSON, emailJson);
	            sph.commit();
        	}catch(Exception e){}
        }
    }

}
