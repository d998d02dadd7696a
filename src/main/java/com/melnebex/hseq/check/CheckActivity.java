/*
 * Records check-in and check-out entries under one Check record, with an employer and organization
 * header plus either free-text site and builder fields or chained project, site and builder
 * dropdowns. onCreate either takes a CheckList extra (an existing check with its items, whose
 * header is then locked) or builds a new Check from stored profile values. Each row's check-in,
 * check-out and delete actions call back into checkin, checkout and delete. Those validate the
 * header, test connectivity and go through NetworkService, and their success callbacks update the
 * shared check and checkItems list and then re-feed the adapter. The changed flag records any
 * successful server change, so leaving by either back path returns RESULT_OK.
 */
package com.melnebex.hseq.check;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Check;
import com.melnebex.hseq.models.CheckItem;
import com.melnebex.hseq.models.CheckList;
import com.melnebex.hseq.models.CheckReturn;
import com.melnebex.hseq.util.HSEQReportsUtils;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.BaseReportActivity;
import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.views.ASImageButton;

import org.json.JSONArray;
import org.json.JSONException;

public class CheckActivity extends BaseReportActivity {
    /**
     * The record sent with every upload and delete. The dropdown listeners write its project
     * reference, site and builder, and upload responses write its id.
     */
    private Check check;

    private EditText editTextEmployer;
    private EditText editTextOrganizationNumber;
    private EditText editTextSite;
    private EditText editTextBuilder;
    private Spinner spinner_ref;
    private Spinner spinner_site;
    private Spinner spinner_builder;
    private ListView lv_check;
    private CheckItemAdapter checkItemAdapter;

    private Button pushButton;
    private Button sendButton;
    private Button editButton;

    private ASImageButton addSubTaskButton;
    private LinearLayout ll_topsection;
    /**
     * Toggled by the edit button and copied onto every row. The delete confirmation acts only
     * while it is true.
     */
    private boolean edit = false;
    /**
     * True while the top section is visible. The push button flips it and swaps the arrow drawable
     * to match.
     */
    private boolean isOpen = true;
    private boolean changed;	// as needs reload

    /**
     * Rows shown by checkItemAdapter, newest first because addNewItem inserts at index 0. It is
     * replaced by the list from the CheckList extra when one is passed. After each change the same
     * list is handed to the adapter again through setData.
     */
    private List<CheckItem> checkItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.check_activity);

        // The check and its items arrive together in one CheckList extra. Without it, check stays
        // null and the new-check branch further down runs.
        if (getIntent().getExtras() != null) {
            if ( getIntent().getExtras().containsKey("CheckList") ) {
                CheckList checkList =(CheckList) getIntent().getExtras().get("CheckList");
                check = checkList.getCheck();
                checkItems = checkList.getInouts();
            }
        }

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A result is set only after a successful upload or delete. Otherwise the activity
                // finishes with the default result.
                if (changed) {
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                }
                finish();
            }
        });

        ll_topsection = (LinearLayout) findViewById(R.id.ll_topsection);
        pushButton = (Button) findViewById(R.id.buttonPush);
        pushButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // isOpen true means the section is showing now, so this click hides it and shows
                // the down arrow.
                if (isOpen) {
                    pushButton.setBackgroundResource(R.drawable.push_down);
                    ll_topsection.setVisibility(View.GONE);
                } else {
                    pushButton.setBackgroundResource(R.drawable.push_up);
                    ll_topsection.setVisibility(View.VISIBLE);

                }
                isOpen = !isOpen;

            }
        });

        addSubTaskButton = (ASImageButton) findViewById(R.id.buttonAddSubTask);
        addSubTaskButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                addNewItem();
            }
        });

        editButton = (Button) findViewById(R.id.buttonEdit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edit = !edit;
                editButton.setText(edit ? R.string.Done : R.string.Edit);
                // Every row's index is set to its position here; delete() and deleteItem() remove
                // the row itself, as removals shift the rows after this.
                for (int i = 0; i < checkItems.size(); i++) {
                    CheckItem item = checkItems.get(i);
                    item.setEdit(edit);
                    item.setIndex(i);
                }
                checkItemAdapter.notifyDataSetChanged();
            }
        });

        editTextEmployer = (EditText) findViewById(R.id.editTextEmployer);
        editTextOrganizationNumber = (EditText) findViewById(R.id.editTextOrganizationNumber);
        editTextSite = (EditText) findViewById(R.id.editTextSite);
        editTextBuilder = (EditText) findViewById(R.id.editTextBuilder);
        spinner_ref = (Spinner) findViewById(R.id.spinner_ref);
        spinner_site = (Spinner) findViewById(R.id.spinner_site);
        spinner_builder = (Spinner) findViewById(R.id.spinner_builder);
        // Connected mode hides the plain text fields and uses ref, site and builder spinners, with
        // each level's list filtered by the choices above it. In single-level mode only the ref
        // spinner is shown, and its label comes from the HSEQEditor field config.
        if (AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
            findViewById(R.id.ll_normal).setVisibility(View.GONE);
            findViewById(R.id.ll_connected).setVisibility(View.VISIBLE);
            if (AppConfiguration.CHECK_CONNECTED_DROPDOWN_SINGLE_LEVEL) {
                findViewById(R.id.ll_site).setVisibility(View.GONE);
                findViewById(R.id.ll_builder).setVisibility(View.GONE);
                TextView tv_ref = (TextView) findViewById(R.id.tv_ref);
                // The label falls back to an empty string when the field for
                // CHECK_CONNECTED_DROPDOWN_SINGLE_LEVEL_KEY is missing or has no labels.
                HSEQField field = HSEQEditorUtils.getHSEQFieldMap(null, sph.getValue("HSEQEditor"), 1).get(AppConfiguration.CHECK_CONNECTED_DROPDOWN_SINGLE_LEVEL_KEY);
                tv_ref.setText(field != null && field.getLabels() != null && field.getLabels().size() > 0 ? HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue() : "");
            }
            // Titles and options are read as parallel lists: a spinner position indexes
            // refOptionArray directly, so both lists must share order and length. Position 0 is
            // treated as "no reference" by the listener below.
            final List<String> arr_ref = HSEQReportsUtils.getRefTitleList(sph);
            final List<HSEQOption> refOptionArray = HSEQReportsUtils.getRefOptionList(sph);
            ArrayAdapter<String> adapter_ref = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr_ref.toArray(new String[arr_ref.size()]));
            adapter_ref.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_ref.setAdapter(adapter_ref);
            int refPosition = 0;
            // Only an existing check, one with a non-empty id, preselects its stored reference; a
            // new check stays at position 0. A lookup result of -1 leaves the spinner's default
            // selection in place.
            if (check != null && check.getId() != null && check.getId().length() > 0) {
                refPosition = HSEQReportsUtils.getRefIndexByDbId(check.getProject_reference(), sph);
            }
            if (refPosition > -1) {
                spinner_ref.setSelection(refPosition);
            }
            spinner_ref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                    hideKeyboard();
                    // Choosing position 0 clears the reference. Outside single-level mode it also
                    // replaces the site spinner's list with a single blank entry.
                    if (position == 0) {
                        check.setProject_reference(null);
                        if (!AppConfiguration.CHECK_CONNECTED_DROPDOWN_SINGLE_LEVEL) {
                            String[] arr_empty = {""};
                            ArrayAdapter<String> adapter_empty = new ArrayAdapter<String>(CheckActivity.this, android.R.layout.simple_spinner_item, arr_empty);
                            adapter_empty.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner_site.setAdapter(adapter_empty);
                        }
                    } else {
                        // The chosen reference's id is stored first, because the site list below
                        // is fetched for check.getProject_reference().
                        check.setProject_reference(refOptionArray.get(position).getId());
                        if (!AppConfiguration.CHECK_CONNECTED_DROPDOWN_SINGLE_LEVEL) {
                            List<String> arr_site = HSEQReportsUtils.getSiteTitleList(check.getProject_reference(), sph);
                            String[] arr_site_str = arr_site.toArray(new String[arr_site.size()]);
                            ArrayAdapter<String> adapter_site = new ArrayAdapter<String>(CheckActivity.this, android.R.layout.simple_spinner_item, arr_site_str);
                            adapter_site.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner_site.setAdapter(adapter_site);
                        }
                    }
                    // After the site adapter changes, the check's stored site is reselected. The
                    // bounds test skips an index that doesn't fit the new list, for example a
                    // stored index of 3 against a blank-only adapter with a count of 1.
                    int sitePosition = HSEQReportsUtils.getSiteIndexByDbId(check.getProject_reference(), check.getConstruction_site(), sph);
                    if (sitePosition > -1 && sitePosition <  spinner_site.getAdapter().getCount()) {
                        spinner_site.setSelection(sitePosition);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            spinner_site.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                    hideKeyboard();
                    // Position 0 only resets the builder spinner to a blank entry. The check's
                    // stored construction site is left as it is.
                    if (position == 0) {
                        String[] arr_empty = {""};
                        ArrayAdapter<String> adapter_empty = new ArrayAdapter<String>(CheckActivity.this, android.R.layout.simple_spinner_item, arr_empty);
                        adapter_empty.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner_builder.setAdapter(adapter_empty);
                    } else {
                        // Site options are re-read for the current reference so that position
                        // lines up with the titles shown in this spinner.
                        List<HSEQOption> siteOptionArray = HSEQReportsUtils.getSiteOptionList(check.getProject_reference(), sph);
                        check.setConstruction_site(siteOptionArray.get(position).getId());
                        List<String> arr_builder = HSEQReportsUtils.getBuilderTitleList(check.getProject_reference(), check.getConstruction_site(), sph);
                        ArrayAdapter<String> adapter_builder = new ArrayAdapter<String>(CheckActivity.this, android.R.layout.simple_spinner_item, arr_builder.toArray(new String[arr_builder.size()]));
                        adapter_builder.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner_builder.setAdapter(adapter_builder);
                    }
                    // Same reselection as for the site: the stored builder's index is applied only
                    // if it falls inside the builder adapter just set.
                    int builderPosition = HSEQReportsUtils.getBuilderIndexByDbId(check.getProject_reference(), check.getConstruction_site(), check.getBuilder(), sph);
                    if (builderPosition > -1 && builderPosition < spinner_builder.getAdapter().getCount()) {
                        spinner_builder.setSelection(builderPosition);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            spinner_builder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                    // Position 0 is the blank entry, so the check's builder is left unchanged.
                    if (position > 0) {
                        List<HSEQOption> builderOptionList = HSEQReportsUtils.getBuilderOptionList(check.getProject_reference(), check.getConstruction_site(), sph);
                        check.setBuilder(builderOptionList.get(position).getId());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        } else {
            findViewById(R.id.ll_normal).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_connected).setVisibility(View.GONE);
        }

        lv_check = (ListView) findViewById(R.id.lv_check);
        checkItemAdapter = new CheckItemAdapter(this);
        lv_check.setAdapter(checkItemAdapter);
        hideKeyboard();

        // With no CheckList, a new Check is filled from stored settings, and the name is the
        // SETTING1 and SETTING2 values joined by a space. A blank first row is then added so a
        // check-in can start straight away.
        if (check == null) {
            check = new Check();
            String first_name = sph.getValue(SharedPreferencesHelper.SETTING1);
            String last_name = sph.getValue(SharedPreferencesHelper.SETTING2);
            String fullname = first_name + " " + last_name;
            check.setName(fullname);
            check.setBirthdate(sph.getValue(SharedPreferencesHelper.SETTING201));
            check.setCardnumber(sph.getValue(SharedPreferencesHelper.SETTING202));
            check.setEmployer(sph.getValue(SharedPreferencesHelper.SETTING3));
            editTextEmployer.setText(check.getEmployer());

            check.setOrganization_number(sph.getValue(SharedPreferencesHelper.SETTING203));
            editTextOrganizationNumber.setText(check.getOrganization_number());

            CheckHelpDialog.showIfNeeded(this, true);
            addNewItem();
        } else {
            // An existing check shows its stored header, and every header field and spinner is
            // disabled.
            editTextEmployer.setText(check.getEmployer());
            editTextOrganizationNumber.setText(check.getOrganization_number());
            editTextSite.setText(check.getConstruction_site());
            editTextBuilder.setText(check.getBuilder());

            editTextEmployer.setEnabled(false);
            editTextOrganizationNumber.setEnabled(false);
            editTextSite.setEnabled(false);
            editTextBuilder.setEnabled(false);
            spinner_ref.setEnabled(false);
            spinner_site.setEnabled(false);
            spinner_builder.setEnabled(false);

            if (checkItems != null && checkItems.size() > 0) {
                checkItemAdapter.setData(checkItems, true);
            }
            // A blank row is added when the status is null, "out" or "out_auto", or when there are
            // no items. A check whose status is "in" and has rows gets no extra row.
            if ( (check.getStatus() == null || check.getStatus().equals("out") || check.getStatus().equals("out_auto")) || (checkItems == null || checkItems.size() == 0) )
                addNewItem();
        }
    }

    /**
     * Inserts an empty CheckItem at the top and re-feeds the adapter. It is called on create,
     * after a server delete and after a checkout.
     */
    private void addNewItem() {
        CheckItem newItem = new CheckItem();
        checkItems.add(0, newItem);
        checkItemAdapter.setData(checkItems, true);
    }

    /**
     * Asks for confirmation, with the delete action on the negative button and cancel on the
     * positive one. Rows with an empty check-in time have never been uploaded, so they are removed
     * locally; other rows go through deleteItem and the server.
     */
    public void delete(final CheckItem item) {
        new AlertDialog.Builder(CheckActivity.this).setMessage(R.string.delete_alert_message)
                .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Edit mode is checked when the dialog is confirmed, not when it is
                        // opened.
                        if (!edit) {
                            return;
                        }
                        if (StringUtils.isEmpty(item.getCheck_in())) {
                            checkItems.remove(item);
                            checkItemAdapter.setData(checkItems, true);
                        }
                        else {
                            deleteItem(item);
                        }
                    }
                }).setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();

    }

    /**
     * Shows an alert and returns false only when there is no connection and SEND_TO_DB is set.
     * With SEND_TO_DB off it returns true even when offline.
     */
    private boolean checkNetwork() {
        if (!CommonUtil.isConnecting(CheckActivity.this) && AppConfiguration.SEND_TO_DB) {
            AlertDialog.Builder alert = new AlertDialog.Builder(CheckActivity.this);
            alert.setTitle(R.string.failToDatabase).setMessage(R.string.noInternet).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
            return false;
        }
        return true;
    }
    /**
     * checkin and checkout both funnel into uploadItem, differing only in the direction flag.
     */
    public void checkin(final CheckItem item) {
        uploadItem(item, true);
    }

    public void checkout(final CheckItem item) {
        uploadItem(item, false);
    }

    /**
     * Server-side delete of one row. On success the row is dropped, a new blank row is added at
     * the top and changed is set. On error the list is left untouched and a toast is shown.
     */
    private void deleteItem(final CheckItem item) {
        if (!checkNetwork()) {
            return;
        }
        // The dialog can't be cancelled, so the user waits for a callback; both the delete and
        // error callbacks dismiss it.
        final ProgressDialog dialog = new ProgressDialog(CheckActivity.this);
        dialog.show();
        dialog.setCancelable(false);

        NetworkService.getInstance().deleteCheck(check, item, new NetworkService.OnCheckListener() {

            @Override
            public void onUploadSuccess(CheckReturn response) {

            }

            @Override
            public void onDeleteSuccess(CheckReturn response) {
                dialog.dismiss();
                checkItems.remove(item);
                checkItemAdapter.setData(checkItems, true);
                addNewItem();
                changed = true;
            }

            @Override
            public void onError(String error) {
                dialog.dismiss();

                Toast.makeText(CheckActivity.this, getString(R.string.failToDatabase), Toast.LENGTH_LONG).show();
            }
        }, CheckActivity.this);
    }

    /**
     * Order matters: copy the header into check, validate it, test connectivity, apply the single
     * check-in rule, then upload. Each gate returns early, so no dialog or network call happens on
     * failure.
     */
    public void uploadItem(final CheckItem item, final Boolean checkin) {
        // In connected mode the site and builder are already set on check by the spinner
        // listeners, so the text fields are not copied.
        if (!AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
            check.setConstruction_site(editTextSite.getText().toString());
            check.setBuilder(editTextBuilder.getText().toString());
        }

        // The header is written into check before validation, so a rejected attempt still leaves
        // the typed values on check.
        check.setEmployer(editTextEmployer.getText().toString());
        check.setOrganization_number(editTextOrganizationNumber.getText().toString());

        // check before upload
        if (editTextEmployer.getText().toString().trim().length() == 0 || editTextOrganizationNumber.getText().toString().trim().length() == 0 || (AppConfiguration.CHECK_CONNECTED_DROPDOWN && spinner_ref.getSelectedItemPosition() <= 0) ||
                ( !AppConfiguration.CHECK_CONNECTED_DROPDOWN_SINGLE_LEVEL &&
                        ((editTextSite.getText().toString().trim().length() == 0 && spinner_site.getSelectedItemPosition() <= 0) ||
                        (editTextBuilder.getText().toString().trim().length() == 0 && spinner_builder.getSelectedItemPosition() <= 0)) ) ) {
            // The message is filled with "*", the marker for required fields. The rule: employer
            // and organization number must be non-blank. In connected mode the ref spinner must be
            // past position 0. Unless single-level, site and builder each need either text or a
            // spinner past 0. For example, connected single-level mode with ref at 0 fails even
            // with both text fields filled.
            Toast emptyToast = Toast.makeText(CheckActivity.this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG);
            emptyToast.show();
            return;
        }
        if (!checkNetwork()) {
            return;
        }

        if (checkin) {
            // make sure only one check is checked in at a time
            String strCheckLists = sph.getValue(SharedPreferencesHelper.SETTING_CHECKLIST);
            // Stored checklists are a JSON array of strings, each parsed by Gson as a CheckList.
            // Any other check, one with a different id, whose status is "in" blocks this check-in.
            // A JSON parse failure is only printed, and the upload then goes ahead.
            if (strCheckLists != null) {
                try {
                    JSONArray jsonArray = new JSONArray(strCheckLists);
                    Gson gson = new Gson();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        CheckList tempList = gson.fromJson(jsonArray.getString(i), CheckList.class);
                        Check tempCheck = tempList.getCheck();
                        if (tempCheck.getStatus() != null && tempCheck.getStatus().equals("in") && !tempCheck.getId().equals(check.getId())) {
                            String message = getResources().getString(R.string.check_cannot_checkin);
                            String constructionSite = tempCheck.getConstruction_site();
                            // The "%@" placeholder in the message is replaced with the blocking
                            // check's site. With connected dropdowns it shows the site title
                            // looked up from the stored id instead of the raw id.
                            AlertDialog.Builder builder = new AlertDialog.Builder(CheckActivity.this).setMessage(message.replace("%@", AppConfiguration.CHECK_CONNECTED_DROPDOWN ? HSEQReportsUtils.getSiteByDbId(tempCheck.getProject_reference(), constructionSite, sph) : constructionSite));
                            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The progress message depends on the direction, and the dialog can't be cancelled until a
        // callback dismisses it.
        final ProgressDialog dialog = new ProgressDialog(CheckActivity.this);
        String msgText = getString(checkin ? R.string.check_checkin_sending : R.string.check_checkout_sending);
        dialog.setMessage(msgText);
        dialog.show();
        dialog.setCancelable(false);

        // On success the server's id goes on check, and the inout id and any returned check-in or
        // check-out time go on the item. A time is overwritten only when the response carries it.
        NetworkService.getInstance().uploadCheck(check, item, new NetworkService.OnCheckListener() {
            @Override
            public void onUploadSuccess(CheckReturn response) {
                dialog.dismiss();
                checkItemAdapter.setData(checkItems, true);
                check.setId(response.getId());
                item.setId(response.getInout_id());
                if (response.getCheck_in() != null)
                    item.setCheck_in(response.getCheck_in());
                if (response.getCheck_out() != null)
                    item.setCheck_out(response.getCheck_out());
                // Marks the screen so the back paths report RESULT_OK.
                changed = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(CheckActivity.this);
                builder.setTitle(checkin ? R.string.check_checkin_success : R.string.check_checkout_success).setCancelable(false).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                    }
                });
                builder.create().show();

                // disable all edits after uploaded
                editTextEmployer.setEnabled(false);
                editTextOrganizationNumber.setEnabled(false);
                editTextSite.setEnabled(false);
                editTextBuilder.setEnabled(false);
                spinner_ref.setEnabled(false);
                spinner_site.setEnabled(false);
                spinner_builder.setEnabled(false);
                // add a new empty item after checkout
                if (!checkin)
                    addNewItem();
            }

            @Override
            public void onDeleteSuccess(CheckReturn response) {

            }

            // A failed upload leaves the header editable and the item's fields unchanged, so the
            // user can retry.
            @Override
            public void onError(String error) {
                dialog.dismiss();
                Toast.makeText(CheckActivity.this, getString(R.string.check_send_fail), Toast.LENGTH_LONG).show();
            }
        }, CheckActivity.this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CommonUtil.getFilesPath is called before the result is passed on to BaseReportActivity.
        CommonUtil.getFilesPath(this);
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press (repeat count 0) mirrors buttonBack by setting RESULT_OK when
        // changed. Both branches then hand the event to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (changed) {
                Intent data = new Intent();
                setResult(RESULT_OK, data);
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }



}
