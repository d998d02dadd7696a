/*
 * Shows inspection-and-audit form templates and saved reports in three segmented tabs, chosen by
 * index. Tab 0 lists the templates parsed from the "HSEQIAEditor2" value, either flat or grouped
 * in an expandable list depending on AppConfiguration.IA_CATEGORY. Tab 1 lists IA rows with upload
 * -1 and tab 2 those with upload 0 or 1, both restricted to attr1 "type_2". setList rebuilds the
 * cursor adapter for the current index and stores the matching reports in aiList, which MAdapter
 * reads by row position. When the fragment becomes visible and the device is online, LoadThread
 * uploads completed, unsent reports off the main thread and reports the outcome through mHandler.
 */
package com.melnebex.hseq.ia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.IACategory;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.ReportDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.StringUtils;
import no.melnebex.views.ASImageButton;

public class IAMain2Fragment extends BaseHSEQFragment {
    private ASImageButton buttonMenu;
    private Button button1, button2, button3, editButton;
    private ReportDragSortCursorAdapter adapter;
    private DragSortListView dslv, dslv2;
    /**
     * Selected segment: 0 is templates, 1 is reports with upload -1, 2 is reports with upload 0 or
     * 1. setList, the button listeners and MAdapter all branch on it.
     */
    private int index = 0;
    private String[] emails, settingIds, emailNames;
    private String emailJson;
    /**
     * Flipped by editButton; while true, rows in tabs 1 and 2 show the remove control and ignore
     * taps.
     */
    private boolean isEdit = false;
    /**
     * While this panel is visible, tapping a saved report copies it into a fresh draft instead of
     * opening it, and tab 0 rows use the multi-view layout branch in MAdapter.
     */
    private RelativeLayout rl_pop;
    private TextView tv_close;
    /**
     * Parsed templates in preference order. queryIaEditorList is what tab 0 actually displays and
     * indexes by position; after a search it holds only the matches.
     */
    private List<IAEditor> iaEditorList = new ArrayList<IAEditor>();
    private List<IAEditor> queryIaEditorList = new ArrayList<IAEditor>();
    private ExpandableListView expandablelistview;
    /**
     * Parsed template categories. queryGroupList holds the same category objects and is the list
     * ExpandableListAdapter reads, while the child click handler looks up templates through
     * groupList.
     */
    private List<IACategory> groupList = new ArrayList<IACategory>();
    private List<IACategory> queryGroupList = new ArrayList<IACategory>();
    private SearchView searchView;
    /**
     * Reports behind the current tab 1 or tab 2 cursor, in the same order as the cursor rows, so a
     * row position indexes both.
     */
    private List<IA> aiList;
    /**
     * Written in onHiddenChanged and read by LoadThread on its background thread.
     */
    private List<IA> offLineReports;
    protected AlertDialog mProgressDialog;
    /**
     * Display labels for tab 0 rows, read by MAdapter through the row position.
     */
    private List<String> titleList = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Template lists are built here, before the views that show them are wired up.
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.ai_main_fragment, container, false);
        TextView title = (TextView) v.findViewById(R.id.tv_title);
        title.setText(getResources().getString(R.string.Inspections_and_Audits2));
        buttonMenu = (ASImageButton) v.findViewById(R.id.menu);

        rl_pop = (RelativeLayout) v.findViewById(R.id.rl_pop);
        tv_close = (TextView) v.findViewById(R.id.tv_close);
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_pop.setVisibility(View.GONE);
            }
        });

        // In flat mode, each template's label is resolved for the current activity and added in
        // template order, so titleList.get(i) is the label of iaEditorList.get(i).
        if (!AppConfiguration.IA_CATEGORY) {
            iaEditorList = HSEQEditorUtils.getIAEditorList(
                    sph.getValue("HSEQIAEditor2"));
            for (int i = 0; i < iaEditorList.size(); i++) {
                IAEditor ae = iaEditorList.get(i);
                titleList.add(HSEQEditorUtils.getLanguageLabelByLabels(
                        getActivity(), ae.getLabels()).getValue());
            }
            // Both fields now refer to the same list object, not a copy.
            queryIaEditorList = iaEditorList;
        } else {
            // addAll copies the category references into queryGroupList, so both lists start with
            // the same categories in the same order.
            groupList = HSEQEditorUtils.getIACategoryList(
                    sph.getValue("HSEQIAEditor2"));
            queryGroupList.clear();
            queryGroupList.addAll(groupList);
        }

        button1 = (Button) v.findViewById(R.id.buttonIndex1);
        button2 = (Button) v.findViewById(R.id.buttonIndex2);
        button3 = (Button) v.findViewById(R.id.buttonIndex3);
        editButton = (Button) v.findViewById(R.id.buttonEdit);

        // dslv is the framework list id that setList later fills. dslv2 is a separate view looked
        // up under the app's own list id.
        dslv = (DragSortListView) v.findViewById(android.R.id.list);
        dslv2 = (DragSortListView) v.findViewById(R.id.list);
        expandablelistview = (ExpandableListView) v
                .findViewById(R.id.expandablelistview);
        // Category mode replaces the flat drag-sort list with the expandable list for tab 0.
        if (AppConfiguration.IA_CATEGORY) {
            expandablelistview.setVisibility(View.VISIBLE);
            expandablelistview.setAdapter(new ExpandableListAdapter());
            dslv.setVisibility(View.GONE);
            expandablelistview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent,
                                            View v, int groupPosition, int childPosition, long id) {
                    // The keyboard is hidden first so it does not stay open over the activity
                    // being started.
                    hideSoftInput();

                    // Without a completed setup, the settings dialog is shown instead and no form
                    // is opened.
                    if (!sph.alreadySetup()) {
                        showSettingsDialog();
                    } else {
                        rl_pop.setVisibility(View.GONE);
                        Intent intent = new Intent(getActivity(),
                                IA2Activity.class);
                        // The template is taken from the tapped group's child list and passed to
                        // IA2Activity under "iaEditor".
                        IACategory ac = groupList.get(groupPosition);
                        intent.putExtra("iaEditor", ac.getIaTypes()
                                .get(childPosition));
                        getActivity().startActivity(intent);
                    }
                    return true;
                }
            });
        }

        // search setup
        searchView = (SearchView) v.findViewById(R.id.searchview);
        // Keeps the search field expanded instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra because filtering already happens on each text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Both the query and each label are lowercased, which makes the substring match
                // case-insensitive.
                newText = newText.toLowerCase();
                if (AppConfiguration.IA_CATEGORY) {
                    //change list
                    groupList = HSEQEditorUtils.getIACategoryList(sph.getValue("HSEQIAEditor2"));
                    queryGroupList = new ArrayList<IACategory>(groupList.size());
                    queryGroupList.addAll(groupList);

                    // An empty query shows the freshly parsed, unfiltered categories.
                    if (StringUtils.isEmpty(newText)) {
                        expandablelistview.setAdapter(new ExpandableListAdapter());
                        return true;
                    }

                    for (int k = 0; k < queryGroupList.size(); k++) {
                        IACategory ac = queryGroupList.get(k);
                        // Walking each child list from the end lets removals happen without
                        // skipping items. With types [A, B, C], removing index 2 and then index 1
                        // leaves A still at index 0 for the last check.
                        for (int i = ac.getIaTypes().size() - 1; i >= 0; i--) {
                            IAEditor ie = ac.getIaTypes().get(i);
                            String value = HSEQEditorUtils.getLanguageLabelByLabels(
                                    getActivity(), ie.getLabels()).getValue();
                            // indexOf returns -1 when the query is not a substring of the label;
                            // only those children are dropped.
                            if (value.toLowerCase().indexOf(newText) == -1) {
                                ac.getIaTypes().remove(i);
                            }
                        }
                    }
                    // A new adapter makes the list re-read queryGroupList. Every group is then
                    // expanded so the matching children are visible without extra taps.
                    expandablelistview.setAdapter(new ExpandableListAdapter());
                    for (int k = 0; k < queryGroupList.size(); k++) {
                        expandablelistview.expandGroup(k);
                    }
                } else {
                    // The flat templates are re-parsed too, so the filter always starts from the
                    // full list.
                    iaEditorList = HSEQEditorUtils.getIAEditorList(sph.getValue("HSEQIAEditor2"));
                    queryIaEditorList = new ArrayList<IAEditor>(iaEditorList.size());
                    queryIaEditorList.addAll(iaEditorList);

                    // From this point the filtered list is the freshly parsed list itself, and the
                    // removals below act on it.
                    queryIaEditorList = iaEditorList;
                    // titleList is rebuilt with matches first and non-matches last. Walking
                    // backwards over labels [Fire, Gas, Fence] with query "f": Fence goes to the
                    // front, Gas is appended, and Fire goes to the front. The result is [Fire,
                    // Fence, Gas] and queryIaEditorList becomes [Fire, Fence], so the first
                    // entries line up with the shown rows.
                    titleList = new ArrayList<String>();
                    for (int i = queryIaEditorList.size() - 1; i >= 0; i--) {
                        IAEditor ie = queryIaEditorList.get(i);
                        String value = HSEQEditorUtils.getLanguageLabelByLabels(
                                getActivity(), ie.getLabels()).getValue();
                        if (value.toLowerCase().indexOf(newText) == -1) {
                            titleList.add(value);
                            // remove(Object) drops the first element equal to ie. Because the walk
                            // runs backwards, the indices still to be visited are unaffected.
                            queryIaEditorList.remove(ie);
                        } else {
                            titleList.add(0, value);
                        }
                    }
                    // setList puts one cursor row per remaining template, so only the first
                    // queryIaEditorList.size() entries of titleList are displayed.
                    setList();
                }
                return true;
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so reports saved or changed in IA2Activity show up
        // on return.
        setList();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard and then moves focus from the search box to the menu button, so
        // returning to the screen does not leave the search field focused.
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        searchView.setFocusable(false);
        searchView.setFocusableInTouchMode(false);
        buttonMenu.requestFocus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The menu button asks the hosting MasterActivity to toggle its menu; the cast assumes
        // that activity type.
        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MasterActivity) getActivity()).toggle();
            }
        });

        // Each segment button only changes state when it is not already selected. The search box
        // visibility is set on every tap: it is shown on tab 0 and hidden on tabs 1 and 2.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index != 0) {
                    button1.setBackgroundResource(R.drawable.segment_selected);
                    button2.setBackgroundResource(R.drawable.segment_normal);
                    button3.setBackgroundResource(R.drawable.segment_normal);
                    index = 0;
                    editButton.setVisibility(View.INVISIBLE);
                    // In category mode, tab 0 reuses the expandable list's existing adapter and
                    // does not call setList.
                    if (AppConfiguration.IA_CATEGORY) {
                        expandablelistview.setVisibility(View.VISIBLE);
                        dslv.setVisibility(View.GONE);
                    } else {
                        setList();
                        expandablelistview.setVisibility(View.GONE);
                        dslv.setVisibility(View.VISIBLE);
                    }
                }
                searchView.setVisibility(View.VISIBLE);
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab 1 enables the edit button and always uses the drag-sort list, whatever the
                // category setting.
                if (index != 1) {
                    button1.setBackgroundResource(R.drawable.segment_normal);
                    button2.setBackgroundResource(R.drawable.segment_selected);
                    button3.setBackgroundResource(R.drawable.segment_normal);
                    index = 1;
                    editButton.setVisibility(View.VISIBLE);
                    setList();
                    expandablelistview.setVisibility(View.GONE);
                    dslv.setVisibility(View.VISIBLE);
                }
                searchView.setVisibility(View.GONE);
            }
        });

        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab 2 works like tab 1 but lists reports with upload 0 or 1.
                if (index != 2) {
                    button1.setBackgroundResource(R.drawable.segment_normal);
                    button2.setBackgroundResource(R.drawable.segment_normal);
                    button3.setBackgroundResource(R.drawable.segment_selected);
                    index = 2;
                    editButton.setVisibility(View.VISIBLE);
                    setList();
                    expandablelistview.setVisibility(View.GONE);
                    dslv.setVisibility(View.VISIBLE);
                }

                searchView.setVisibility(View.GONE);
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The label names what the next tap will do: "Done" while editing, "Edit"
                // otherwise.
                if (isEdit) {
                    editButton.setText(R.string.Edit);
                } else {
                    editButton.setText(R.string.Done);
                }
                // The rows are rebound on the next layout pass, after isEdit has flipped just
                // below, so getView sees the new mode.
                adapter.notifyDataSetChanged();
                isEdit = !isEdit;
            }
        });
        // Runs the same refresh and upload check as when a hidden fragment is shown again.
        onHiddenChanged(false);
    }

    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Applies the language setting and reruns onCreate before the lists are refreshed, so
            // labels resolve in the current language.
            super.setLanguage();
            this.onCreate(null);
            // Tab 0 in category mode shows the expandable list. Every other case rebuilds the
            // cursor list through setList.
            if (index == 0 && AppConfiguration.IA_CATEGORY) {
                setExpandList();
                expandablelistview.setVisibility(View.VISIBLE);
                dslv.setVisibility(View.GONE);
            } else {
                setList();
                expandablelistview.setVisibility(View.GONE);
                dslv.setVisibility(View.VISIBLE);
            }

            // The upload runs only when a connection is present and both SYNC and SEND_TO_DB are
            // enabled.
            if (CommonUtil.isConnecting(getActivity())) {
                if (AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB) {
                    // Selects complete reports whose upload flag is still 0, newest id first.
                    offLineReports = Entity.query(IA.class)
                            .where(Query.and(Query.eql("upload", 0),
                                    Query.eql("complete", 1)))
                            .execute200OrderByIdDesc();

                    // The progress dialog is shown before the thread starts. mHandler dismisses it
                    // once the thread has posted its result.
                    if (offLineReports != null && offLineReports.size() > 0) {
                        mProgressDialog = CommonUtil.loadProgressDialog(
                                getActivity(),
                                getActivity().getResources().getString(R.string.sentingToDatabase));
                        mProgressDialog.show();
                        new Thread(new LoadThread()).start();
                    }
                }
            }
        }
    }

    /**
     * Runs on a plain background thread. It reports through msg.what, with 1 when every report was
     * sent and 0 when any step threw.
     */
    private class LoadThread implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            try {
                // Reports are handled one at a time. Each one is marked uploaded and saved right
                // after its upload call, so a failed upload or an exception from the database stops
                // the loop and leaves that report and the remaining ones with upload 0.
                for (int i = 0; i < offLineReports.size(); i++) {
                    IA report = offLineReports.get(i);
                    uploadReport(report);
                    report.setUpload(1);
                    report.save();
                }
                msg.what = 1;
            } catch (Exception e) {
                msg.what = 0;
            }
            // Sending through mHandler moves the toast and dialog dismissal back to the main
            // thread.
            mHandler.sendMessage(msg);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment. It
     * shows a success or failure toast, then dismisses the progress dialog in both cases.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                CommonUtil.showToast(getActivity(), getActivity().getResources()
                        .getString(R.string.successToDatabase));
            } else if (msg.what == 0) {
                CommonUtil.showToast(getActivity(), getActivity().getResources()
                        .getString(R.string.failToDatabase));
            }
            mProgressDialog.dismiss();
        }
    };

    /**
     * Sends one report in a fixed order: the report JSON with its checkpoints, then signature
     * images, then checkpoint photos. The image uploads need the server id returned by the first
     * call, so they cannot run before it.
     */
    private void uploadReport(IA report) throws Exception {
        try {
            // Checkpoints are loaded by the report's local id, in their sort order, and used for
            // both the JSON and the photo uploads.
            List<Checkpoint> checkpoints = Entity.query(Checkpoint.class)
                    .executeCheckpointOrderBySort(report.getId());

            HttpsURLConnectionHelper httpHelper = new HttpsURLConnectionHelper();
            // The endpoint is built from AppConfiguration.BASE_DOMAIN plus a fixed path and query.
            String url = AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=add_ia";
            // getPostData posts the JSON built from the report, its checkpoints and the activity,
            // and returns the server's reply text.
            String submitResult = httpHelper.getPostData(url,
                    HSEQReportsUtils.getIAJson(report, checkpoints, getActivity()));

            Log.d("submit", submitResult);

            // 上传签名
            int id = -1;
            if (submitResult != null && submitResult.contains("id")) {
                // Takes the text between the last ':' and the final character as the new server
                // id. Example: {"id":42} yields "42". parseInt throws on anything else, which ends
                // the whole upload in the catch below, and so does a reply without "id".
                String idStr = submitResult.substring(
                        submitResult.lastIndexOf(":") + 1, submitResult.length() - 1);
                id = Integer.parseInt(idStr);
            } else {
                throw new Exception("No id in the reply: " + submitResult);
            }
            // Signatures are sent when at least one exists; checkpoint photos are sent after them.
            String filesDir = CommonUtil.getFilesPath(getActivity());
            if ((report.getSignature1() != null && report.getSignature1()
                    .length() > 0)
                    || (report.getSignature2() != null && report
                    .getSignature2().length() > 0)) {
                // These parameters go with every signature upload. The id is the server id parsed
                // above, not the local report id.
                List<String[]> ext_param = new ArrayList<String[]>();
                ext_param.add(new String[]{"uid", AppConfiguration.UID});
                ext_param.add(new String[]{"id", id + ""});
                ext_param.add(new String[]{"report", "ia"});
                ext_param.add(new String[]{"sub_report", "sign"});
                if (report.getSignature1() != null
                        && report.getSignature1().length() > 0) {
                    // Remote file names carry the server id.
                    String filename = "ia_" + id + "_sign1.jpg";
                    // The stored signature value is appended directly to the files path with no
                    // separator, so it must carry any needed separator itself.
                    String imagePath = filesDir + report.getSignature1();
                    InputStream inputStream = new FileInputStream(new File(
                            imagePath));
                    // The whole image file is read into memory and sent under a name such as
                    // ia_42_sign1.jpg.
                    byte[] imageData = CommonUtil.inputStream2Byte(inputStream);
                    String result1 = httpHelper.uploadFile(imageData, filename,
                            ext_param, "filename");
                    Log.d("submit", result1);
                }
                if (report.getSignature2() != null
                        && report.getSignature2().length() > 0) {
                    // signature2 holds signature 2's file name (IA2Activity), or the "###"-joined
                    // full paths of signature 2 and the extra signatures (IAActivity); they are
                    // sent as sign2, sign3 and so on, as the forms send them.
                    String[] files = report.getSignature2().split("###");
                    for (int i = 0; i < files.length; i++) {
                        String filename = "ia_" + id + "_sign" + (i + 2) + ".jpg";
                        InputStream inputStream = new FileInputStream(
                                IAMainFragment.signatureFile(filesDir, files[i]));
                        byte[] imageData = CommonUtil.inputStream2Byte(inputStream);
                        String result1 = httpHelper.uploadFile(imageData, filename,
                                ext_param, "filename");
                        Log.d("submit", result1);
                    }
                }

            }

            // Checkpoint photos use the report tag "iafcm" and sub_report "checkpoint", and they
            // are sent whether or not any signature exists.
            List<String[]> ext_param = new ArrayList<String[]>();
            ext_param.add(new String[]{"uid", AppConfiguration.UID});
            ext_param.add(new String[]{"id", id + ""});
            ext_param.add(new String[]{"report", "iafcm"});
            ext_param.add(new String[]{"sub_report", "checkpoint"});
            for (int i = 0; i < checkpoints.size(); i++) {
                Checkpoint checkpoint = checkpoints.get(i);
                if (checkpoint.getImagePath() != null
                        && checkpoint.getImagePath().length() > 0) {
                    // The remote name combines the server id and the checkpoint's db id. For
                    // server id 42 and db id 7 it is ia_42_checkpointf_7.jpg.
                    String filename = "ia_" + id + "_checkpointf_"
                            + checkpoint.getDbId() + ".jpg";
                    // Unlike signatures, the stored checkpoint image path has ".jpg" added to
                    // build the local file name.
                    String imagePath = filesDir + checkpoint.getImagePath()
                            + ".jpg";
                    InputStream inputStream = new FileInputStream(new File(
                            imagePath));
                    byte[] imageData = CommonUtil.inputStream2Byte(inputStream);
                    String result1 = httpHelper.uploadFile(imageData, filename,
                            ext_param, "filename");
                    Log.d("submit", result1);
                }
            }
        } catch (Exception e) {
            // Every failure in this method is logged and passed on, so LoadThread leaves the
            // report unsent.
            Log.d("upload reports", e.getMessage());
            throw e;
        }
    }

    /**
     * Returns up to the query helper's limit of reports whose upload flag is 0 or 1, newest first,
     * without the attr1 filter used by the tabs.
     */
    private List<IA> getCompletedList() {
        return Entity.query(IA.class)
                .where(Query.or(Query.eql("upload", 0),
                        Query.eql("upload", 1)))
                .execute200OrderByIdDesc();
    }

    /**
     * The first block syncs the segment backgrounds and edit button with index. The second
     * replaces the list adapter and cursor for that index. Any index other than 0, 1 or 2 changes
     * neither.
     */
    private void setList() {
        if (index == 0) {
            button1.setBackgroundResource(R.drawable.segment_selected);
            button2.setBackgroundResource(R.drawable.segment_normal);
            button3.setBackgroundResource(R.drawable.segment_normal);
            editButton.setVisibility(View.INVISIBLE);
        } else if (index == 1) {
            button1.setBackgroundResource(R.drawable.segment_normal);
            button2.setBackgroundResource(R.drawable.segment_selected);
            button3.setBackgroundResource(R.drawable.segment_normal);
            editButton.setVisibility(View.VISIBLE);

        } else if (index == 2) {
            button1.setBackgroundResource(R.drawable.segment_normal);
            button2.setBackgroundResource(R.drawable.segment_normal);
            button3.setBackgroundResource(R.drawable.segment_selected);
            editButton.setVisibility(View.VISIBLE);
        }
        if (index == 0) {
            String[] from = new String[]{"name"};
            int[] to = new int[]{R.id.text};
            // A new adapter is attached with no cursor. changeCursor then gives it the rows built
            // below.
            adapter = new MAdapter(getActivity(), R.layout.list_item_click, null,
                    from, to, 0);
            ((DragSortListView) getView().findViewById(
                    android.R.id.list)).setAdapter(adapter);

            // A cursor adapter needs the "_id" column. Tab 0 numbers its rows 1, 2, 3 and so on in
            // queryIaEditorList order.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name"});
            for (int i = 0; i < queryIaEditorList.size(); i++) {
                IAEditor ae = queryIaEditorList.get(i);
                // The label stored here fills the "name" column. MAdapter then sets the title text
                // from titleList at the same position.
                cursor.newRow().add(i + 1).add(
                        HSEQEditorUtils.getLanguageLabelByLabels(
                                getActivity(), ae.getLabels()).getValue());
            }
            adapter.changeCursor(cursor);

        } else if (index == 1) {
            String[] from = new String[]{"date", "projectName", "location",
                    "mainTask"};
            int[] to = new int[]{R.id.title, R.id.subtitle, R.id.ssubtitle};
            adapter = new MAdapter(getActivity(), R.layout.list_item_click,
                    null, from, to, 0);
            ((DragSortListView) getView().findViewById(
                    android.R.id.list)).setAdapter(adapter);

            // Tab 1 lists reports with upload -1 and attr1 "type_2", newest first.
            List<IA> ias = Entity.query(IA.class)
                    .where(Query.and(Query.eql("upload", -1), Query.eql("attr1", "type_2")))
                    .execute200OrderByIdDesc();

            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "date",
                    "projectName", "location", "mainTask", "name"});
            for (int i = 0; i < ias.size(); i++) {
                IA ia = ias.get(i);
                // The report title goes in the projectName column. mainTask and name are always
                // empty strings.
                cursor.newRow().add(ia.getId()).add(ia.getDate())
                        .add(ia.getTitle()).add(ia.getLocation()).add("").add("");
            }
            adapter.changeCursor(cursor);
            // aiList is replaced together with the cursor, which keeps row positions aligned for
            // getView and the click handlers.
            aiList = ias;
        } else if (index == 2) {
            String[] from = new String[]{"date", "projectName", "location",
                    "mainTask"};
            int[] to = new int[]{R.id.title, R.id.subtitle, R.id.ssubtitle};
            // Tab 2 uses its own row layout, which MAdapter checks for the sync icon.
            adapter = new MAdapter(getActivity(),
                    R.layout.list_item_click_ia_sja, null, from, to, 0);
            ((DragSortListView) getView().findViewById(
                    android.R.id.list)).setAdapter(adapter);

            // Reports with upload 0 or 1 together form the sent and pending-sync set for tab 2.
            List<IA> ias = Entity.query(IA.class)
                    .where(Query.and(Query.or(Query.eql("upload", 0),
                            Query.eql("upload", 1)), Query.eql("attr1", "type_2")))
                    .execute200OrderByIdDesc();

            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "date",
                    "projectName", "location", "mainTask", "name"});
            for (int i = 0; i < ias.size(); i++) {
                IA ia = ias.get(i);
                cursor.newRow().add(ia.getId()).add(ia.getDate())
                        .add(ia.getTitle()).add(ia.getLocation()).add("").add("");
            }
            adapter.changeCursor(cursor);
            aiList = ias;
        }
    }

    /**
     * View holder stored in a group row's tag so reused rows skip findViewById.
     */
    static class GroupHolder {
        TextView tv_group;
        TextView tv_arrow;
    }

    private void setExpandList() {
    }

    /**
     * View holder stored in a child row's tag, holding only the title view.
     */
    static class ChildHolder {
        TextView tv_title;
    }

    /**
     * Every count and view comes from queryGroupList at call time. Resetting the adapter after
     * queryGroupList changes is what makes a search result appear.
     */
    class ExpandableListAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Children are not served through getChild. getChildView and the click handler read
            // the templates directly from the category lists.
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions within the group, so they change when filtering removes
            // earlier children.
            return childPosition;
        }

        /****
         * 生成item 回调
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder holder;
            // A recycled row already carries its holder in its tag. A new row is inflated and its
            // holder attached.
            if (convertView != null) {
                holder = (ChildHolder) convertView.getTag();
            } else {
                convertView = View.inflate(getActivity(), R.layout.item_ia_child, null);
                holder = new ChildHolder();
                holder.tv_title = (TextView) convertView
                        .findViewById(R.id.tv_title);
                convertView.setTag(holder);
            }

            // The label is resolved from the template's labels for the current activity, as in the
            // flat list.
            IACategory ac = queryGroupList.get(groupPosition);
            IAEditor ae = ac.getIaTypes().get(childPosition);
            String value = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(),
                    ae.getLabels()).getValue();
            holder.tv_title.setText(value);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return queryGroupList.get(groupPosition).getIaTypes().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return queryGroupList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return queryGroupList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /***
         * 打分组item回调
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            GroupHolder holder;
            if (convertView != null) {
                holder = (GroupHolder) convertView.getTag();
            } else {
                convertView = View.inflate(getActivity(),
                        R.layout.item_ia_group, null);
                holder = new GroupHolder();
                holder.tv_group = (TextView) convertView
                        .findViewById(R.id.tv_group);
                holder.tv_arrow = (TextView) convertView
                        .findViewById(R.id.tv_arrow);
                convertView.setTag(holder);
            }
            IACategory ac = queryGroupList.get(groupPosition);
            String categoryTitle = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(),
                    ac.getLabels()).getValue();
            // The group shows its label and child count, for example "Safety(3)". A category whose
            // type list is null shows 0.
            holder.tv_group.setText(categoryTitle + "(" + (ac.getIaTypes() != null ? ac.getIaTypes().size() : 0) + ")");
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Cursor adapter for the drag-sort list. On top of the base row binding it switches row layout
     * by tab and edit mode, sets status icons, and attaches the remove and open handlers for each
     * position.
     */
    private class MAdapter extends ReportDragSortCursorAdapter {

        public MAdapter(Context context, int layout, Cursor cursor, String[] from,
                        int[] to, int flags) {
            super(context, layout, cursor, from, to, flags);
            // Keeps the passed context in the superclass's mContext field.
            this.mContext = context;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // The base adapter binds the cursor columns first; the code below then adjusts
            // visibility and text per tab.
            View v = super.getView(position, view, parent);
            View remove = v.findViewById(R.id.click_remove);
            final View chevron = v.findViewById(R.id.chevron);
            TextView title = (TextView) v.findViewById(R.id.title);
            View content = v.findViewById(R.id.subtitle);
            View content2 = v.findViewById(R.id.ssubtitle);
            ImageView sentImageView = (ImageView) v.findViewById(R.id.sent);

            // Tab 0 rows, while the copy panel is hidden, hide the subtitle and show up to two
            // lines of the template label from titleList.
            if (index == 0 && rl_pop.getVisibility() != View.VISIBLE) {
                content.setVisibility(View.GONE);
                title.setTextSize(16);
                title.setMaxLines(2);
                title.setPadding(16, 3, 16, 3);
                title.setText(titleList.get(position));
            } else {
                // Report rows show their subtitles. In edit mode the remove control replaces the
                // chevron and the row itself stops handling clicks.
                content.setVisibility(View.VISIBLE);
                content2.setVisibility(View.VISIBLE);
                if (isEdit) { // 处于编辑状态
                    remove.setVisibility(View.VISIBLE);
                    chevron.setVisibility(View.GONE);
                    v.setClickable(false);
                } else {
                    remove.setVisibility(View.GONE);
                    chevron.setVisibility(View.VISIBLE);
                    v.setClickable(true);
                }
            }
            // On tab 2 with sync enabled, the icon reflects the upload flag: 1 shows synced, 0
            // shows not synced, and any other value shows unsent.
            if (index == 2 && AppConfiguration.SYNC && aiList != null) {
                IA report = aiList.get(position);
                ImageView syncImageView = (ImageView) v
                        .findViewById(R.id.sync);
                syncImageView.setVisibility(View.VISIBLE);
                if (report.getUpload() == 1) {
                    syncImageView.setImageResource(R.drawable.sync);
                } else if (report.getUpload() == 0) {
                    syncImageView.setImageResource(R.drawable.un_sync);
                } else {
                    syncImageView.setImageResource(R.drawable.report_unsent);
                }
            } else if (sentImageView != null && aiList != null) {
                IA report = aiList.get(position);
                if (report.getComplete() == 2) {
                    sentImageView.setVisibility(View.VISIBLE);
                } else {
                    sentImageView.setVisibility(View.INVISIBLE);
                }
            }
            // The second subtitle ends up hidden on every row, after the branches above may have
            // shown it.
            content2.setVisibility(View.GONE);

            // set the remove button
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new AlertDialog.Builder(getActivity())
                            .setNegativeButton(R.string.delete,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // isEdit is checked again when the deletion is
                                            // confirmed, so leaving edit mode while the dialog is
                                            // open cancels it.
                                            if (isEdit) { // 处于编辑状态
                                                // The row leaves the adapter first. aiList still
                                                // holds the report until the end of this block, so
                                                // aiList.get(position) still returns the report
                                                // being deleted.
                                                adapter.remove(position);
                                                adapter.notifyDataSetChanged();
                                                IA report = aiList.get(position);
                                                List<Checkpoint> checkpoints = Entity
                                                        .query(Checkpoint.class)
                                                        .executeCheckpointOrderBySort(
                                                                report.getId());
                                                // Each checkpoint row is deleted along with its
                                                // photo, found by the same files path plus ".jpg"
                                                // naming that uploadReport uses. A failed file
                                                // delete is only logged.
                                                for (Checkpoint checkpoint : checkpoints) {
                                                    checkpoint.delete();
                                                    String filesDir = CommonUtil
                                                            .getFilesPath(getActivity());
                                                    if (checkpoint.getImagePath() != null
                                                            && checkpoint.getImagePath()
                                                            .length() > 0) {
                                                        String filePath = filesDir
                                                                + checkpoint.getImagePath() + ".jpg";
                                                        File file = new File(filePath);
                                                        try {
                                                            file.delete();
                                                        } catch (Exception e) {
                                                            Log.d("delete image",
                                                                    e.getMessage());
                                                        }
                                                    }
                                                }

                                                // 删除电子签名记录
                                                String filesDir = CommonUtil
                                                        .getFilesPath(getActivity());
                                                // Both signature files are removed by the same
                                                // concatenated path they were stored under. Failures
                                                // are logged and do not stop the deletion.
                                                if (report.getSignature1() != null
                                                        && report.getSignature1()
                                                        .length() > 0) {
                                                    String filePath = filesDir
                                                            + report.getSignature1();
                                                    File file = new File(filePath);
                                                    try {
                                                        file.delete();
                                                    } catch (Exception e) {
                                                        Log.d("delete signature",
                                                                e.getMessage());
                                                    }
                                                }
                                                if (report.getSignature2() != null
                                                        && report.getSignature2()
                                                        .length() > 0) {
                                                    String filePath = filesDir
                                                            + report.getSignature2();
                                                    File file = new File(filePath);
                                                    try {
                                                        file.delete();
                                                    } catch (Exception e) {
                                                        Log.d("delete signature",
                                                                e.getMessage());
                                                    }
                                                }

                                                // The report row is deleted last, then its aiList
                                                // entry, so aiList positions stay aligned with the
                                                // adapter rows.
                                                report.delete();
                                                aiList.remove(position);
                                            }
                                        }
                                    })
                            .setPositiveButton(R.string.Cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int pos) {
                                        }
                                    }).show();
                }
            });
            // set the layout click listener
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In edit mode, taps on report rows are ignored. Tab 0 rows stay clickable.
                    if (isEdit && index != 0)
                        return;
                    // Everything below runs only after checkLogin calls back onLoginSucceeded.
                    checkLogin(new LoginListener() {
                        @Override
                        public void onLoginSucceeded() {
                            hideSoftInput();
                            // With the copy panel open, the tapped report is reset to id -1,
                            // complete 0 and upload -1, the upload value tab 1 lists, and opened
                            // with its template. The reset changes the object held in aiList.
                            if (rl_pop.getVisibility() == View.VISIBLE) {
                                IA ia = aiList.get(position);
                                ia.setId(-1);
                                ia.setComplete(0);
                                ia.setUpload(-1);
                                rl_pop.setVisibility(View.GONE);
                                Intent intent = new Intent(getActivity(), IA2Activity.class);
                                intent.putExtra("ia", ia);
                                // The report's template is found by matching the template id
                                // against the report's db id. The first match starts IA2Activity
                                // and returns.
                                if (!AppConfiguration.IA_CATEGORY) {
                                    for (int i = 0; i < queryIaEditorList.size(); i++) {
                                        IAEditor ie = queryIaEditorList.get(i);
                                        if (ie.getId().equals(ia.getDbId())) {
                                            intent.putExtra("iaEditor", ie);
                                            getActivity().startActivity(intent);
                                            return;
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < groupList.size(); i++) {
                                        IACategory ac = groupList.get(i);
                                        for (int k = 0; k < ac.getIaTypes().size(); k++) {
                                            IAEditor ie = ac.getIaTypes().get(k);
                                            if (ie.getId().equals(ia.getDbId())) {
                                                intent.putExtra("iaEditor", ie);
                                                getActivity().startActivity(intent);
                                                return;
                                            }
                                        }
                                    }
                                }
                                // If no template has that id, an alert is shown instead of opening
                                // the report.
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("The IAEditor already be deleted/deactived at portal.example")
                                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                            }
                                        }).create().show();
                                return;
                            }
                            // 用户选择“新建的时候判断是否有配置信息”
                            if (index == 0) {
                                if (!sph.alreadySetup()) {
                                    showSettingsDialog();
                                } else {
                                    rl_pop.setVisibility(View.GONE);
                                    Intent intent = new Intent(getActivity(),
                                            IA2Activity.class);
                                    // The tapped position indexes queryIaEditorList, which matches
                                    // the cursor rows setList built for tab 0.
                                    intent.putExtra("iaEditor", queryIaEditorList.get(position));
                                    getActivity().startActivity(intent);
                                }
                            } else {
                                // Tabs 1 and 2 open the saved report itself with its template,
                                // using the same id lookup and the same alert when nothing
                                // matches.
                                rl_pop.setVisibility(View.GONE);
                                IA ia = aiList.get(position);
                                Intent intent = new Intent(getActivity(),
                                        IA2Activity.class);
                                intent.putExtra("ia", ia);
                                if (!AppConfiguration.IA_CATEGORY) {
                                    for (int i = 0; i < queryIaEditorList.size(); i++) {
                                        IAEditor ie = queryIaEditorList.get(i);
                                        if (ie.getId().equals(ia.getDbId())) {
                                            intent.putExtra("iaEditor", ie);
                                            getActivity().startActivity(intent);
                                            return;
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < groupList.size(); i++) {
                                        IACategory ac = groupList.get(i);
                                        for (int k = 0; k < ac.getIaTypes().size(); k++) {
                                            IAEditor ie = ac.getIaTypes().get(k);
                                            if (ie.getId().equals(ia.getDbId())) {
                                                intent.putExtra("iaEditor", ie);
                                                getActivity().startActivity(intent);
                                                return;
                                            }
                                        }
                                    }
                                }
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("The IAEditor already be deleted/deactived at portal.example")
                                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                            }
                                        }).create().show();
                            }
                        }
                    });
                }
            });

            return v;
        }

    }

    /**
     * Nothing happens when no view has focus. Otherwise the keyboard is hidden for the focused
     * view's window and the search field loses focus.
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View view = getActivity().getCurrentFocus();
            if (view == null) {
                return;
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            searchView.clearFocus();
        }
    }
}
