/*
 * Shows a three-tab screen for IA reports and sends pending reports to the server. Tab 0 lists the
 * form types parsed from the "HSEQIAEditor" value, either as a flat DragSortListView or grouped by
 * category in an ExpandableListView, depending on AppConfiguration.IA_CATEGORY. Tab 1 lists stored
 * reports with upload -1, and tab 2 lists those with upload 0 or 1. The index field picks the tab,
 * and setList and MAdapter.getView both read it, so they must agree on which list backs each row
 * position. When the fragment becomes visible and sync is on, LoadThread sends every report with
 * upload 0 and complete 1 through uploadReport on a worker thread, and mHandler reports the result
 * on the main thread.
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
import java.util.ArrayList;
import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.StringUtils;
import no.melnebex.views.ASImageButton;

public class IAMainFragment extends BaseHSEQFragment {
    private Button button1;
    private Button button2;
    private Button button3;
    private ASImageButton buttonMenu;
    private Button editButton;
    private String emailJson;
    private String[] emailNames;
    private String[] emails;
    private DragSortListView dslv;
    private DragSortListView dslv2;
    protected AlertDialog mProgressDialog;
    private String[] settingIds;
    private SearchView searchView;
    /**
     * Selected tab: 0 is form types, 1 is reports with upload -1, 2 is reports with upload 0 or 1.
     * setList, the segment buttons and MAdapter.getView all branch on it.
     */
    private int index = 0;
    /**
     * True while the edit button reads Done. MAdapter.getView shows the remove control and makes
     * rows unclickable on tabs 1 and 2 while it is set, and the delete dialog acts only while it
     * is still set.
     */
    private boolean isEdit = false;
    /**
     * Filled on the main thread in onHiddenChanged just before LoadThread starts, then read only
     * by that thread.
     */
    private List<IA> offLineReports;
    /**
     * Rows of tabs 1 and 2 in cursor order. getView and the click and delete handlers index it by
     * list position, so it must be replaced together with the adapter's cursor.
     */
    private List<IA> aiList;
    private ReportDragSortCursorAdapter adapter;
    /**
     * Flat mode only. queryIaEditorList is the subset shown on tab 0, and row position N opens
     * queryIaEditorList.get(N).
     */
    private List<IAEditor> iaEditorList = new ArrayList();
    private List<IAEditor> queryIaEditorList = new ArrayList();
    /**
     * While this pop-up is visible, tapping a report row opens a copy of that report as a new one
     * instead of the report itself.
     */
    private RelativeLayout rl_pop;
    /**
     * Category mode only. queryGroupList backs the expandable list, and groupList is read when a
     * child is tapped.
     */
    private List<IACategory> groupList;
    private List<IACategory> queryGroupList;
    private ExpandableListView expandablelistview;
    private TextView tv_close;
    /**
     * Titles read by position in MAdapter.getView on tab 0. Its first entries must follow the
     * order of queryIaEditorList.
     */
    private List<String> titleList = new ArrayList();

    /**
     * Created with the no-argument constructor on the thread that builds the fragment, so
     * handleMessage runs on that thread's looper and may touch views and the progress dialog.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message message) {
            // what is 1 after every pending report was processed, and 0 if the loop threw. The
            // progress dialog is dismissed in both cases. A result that comes after the fragment
            // has left its activity is dropped, as the dialog went with that activity's window.
            if (getActivity() == null) return;
            if (message.what == 1) {
                CommonUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.successToDatabase));
            } else if (message.what == 0) {
                CommonUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.failToDatabase));
            }
            mProgressDialog.dismiss();
        }
    };

    /**
     * Gives the expandable adapter empty lists to read before onCreateView loads the categories.
     */
    public IAMainFragment() {
        groupList = new ArrayList();
        queryGroupList = new ArrayList();
    }

    /**
     * Loads the form types once. In flat mode titleList is built in the same order as
     * iaEditorList, and queryIaEditorList starts as that same list object. In category mode
     * queryGroupList gets the same IACategory objects as groupList. The search listener later
     * rebuilds these lists from the stored value on each change.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.ai_main_fragment, container, false);
        buttonMenu = ((ASImageButton) rootView.findViewById(R.id.menu));
        rl_pop = ((RelativeLayout) rootView.findViewById(R.id.rl_pop));
        tv_close = ((TextView) rootView.findViewById(R.id.tv_close));
        // Closing the pop-up switches row taps back from copying a report to opening it.
        tv_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                rl_pop.setVisibility(View.GONE);
            }
        });
        if (!AppConfiguration.IA_CATEGORY) {
            iaEditorList = HSEQEditorUtils.getIAEditorList(sph.getValue("HSEQIAEditor"));
            for (int i = 0; i < iaEditorList.size(); i++) {
                IAEditor tempEditor = iaEditorList.get(i);
                titleList.add(HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), tempEditor.getLabels()).getValue());
            }
            queryIaEditorList = iaEditorList;
        } else {
            groupList = HSEQEditorUtils.getIACategoryList(sph.getValue("HSEQIAEditor"));
            queryGroupList.clear();
            queryGroupList.addAll(groupList);
        }
        button1 = ((Button) rootView.findViewById(R.id.buttonIndex1));
        button2 = ((Button) rootView.findViewById(R.id.buttonIndex2));
        button3 = ((Button) rootView.findViewById(R.id.buttonIndex3));
        editButton = ((Button) rootView.findViewById(R.id.buttonEdit));
        dslv = ((DragSortListView) rootView.findViewById(android.R.id.list));
        dslv2 = ((DragSortListView) rootView.findViewById(R.id.list));
        expandablelistview = (ExpandableListView) rootView.findViewById(R.id.expandablelistview);
        // Category mode shows the expandable list on tab 0 and hides the flat list.
        if (AppConfiguration.IA_CATEGORY) {
            expandablelistview.setVisibility(View.VISIBLE);
            expandablelistview.setAdapter(new ExpandableListAdapter());
            dslv.setVisibility(View.GONE);
            expandablelistview.setOnChildClickListener(
                    new ExpandableListView.OnChildClickListener() {
                        // Opens IAActivity for the tapped form type only once sph.alreadySetup()
                        // is true, and shows the settings dialog otherwise.
                        // groupList.get(groupPosition) matches the shown group because the search
                        // code fills both lists from the same categories in the same order.
                        // Returning true marks the click as handled.
                        public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                            hideSoftInput();
                            if (!sph.alreadySetup()) showSettingsDialog();
                            else {
                                rl_pop.setVisibility(View.GONE);
                                Intent intent = new Intent(getActivity(), IAActivity.class);
                                intent.putExtra("iaEditor", groupList.get(groupPosition).getIaTypes().get(childPosition));
                                getActivity().startActivity(intent);
                            }
                            return true;
                        }
                    });
        }
        searchView = ((SearchView) rootView.findViewById(R.id.searchview));
        searchView.setIconifiedByDefault(false);

        // Filtering runs on every text change. Submitting does nothing more.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                // Matching is a case-insensitive substring test, because both the query and each
                // title are lower-cased before indexOf.
                String tempQuery = newText.toLowerCase();
                if (!AppConfiguration.IA_CATEGORY) {
                    // The list is re-read from the stored value on every change, so each keystroke
                    // filters the full set rather than the result of the last filter.
                    iaEditorList = HSEQEditorUtils.getIAEditorList(sph.getValue("HSEQIAEditor"));
                    queryIaEditorList = new ArrayList(iaEditorList.size());
                    queryIaEditorList.addAll(iaEditorList);
                    // After this assignment queryIaEditorList is the same object as iaEditorList,
                    // so the removals below shrink both lists.
                    queryIaEditorList = iaEditorList;
                    titleList = new ArrayList();
                    // Walks backwards so that removing an entry never shifts one not yet visited.
                    // Matching titles go to the front of titleList and others to the back. For
                    // example, titles A, Bx, Cx with query "x" give Cx, then Bx before it, then A
                    // appended. titleList ends as Bx, Cx, A and queryIaEditorList as Bx, Cx, so
                    // the first rows line up.
                    for (int i = queryIaEditorList.size() - 1; i >= 0; i--) {
                        IAEditor tempEditor = queryIaEditorList.get(i);
                        String tempTitle = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(),
                                tempEditor.getLabels()).getValue();
                        if (tempTitle.toLowerCase().indexOf(tempQuery) == -1) {
                            titleList.add(tempTitle);
                            queryIaEditorList.remove(tempEditor);
                        } else titleList.add(0, tempTitle);
                    }
                    setList();
                } else {
                    groupList = HSEQEditorUtils.getIACategoryList(sph.getValue("HSEQIAEditor"));
                    queryGroupList = new ArrayList(groupList.size());
                    queryGroupList.addAll(groupList);
                    // An empty query shows every category with the full lists just copied.
                    if (StringUtils.isEmpty(tempQuery)) {
                        expandablelistview.setAdapter(new ExpandableListAdapter());
                    } else {
                        // Removes non-matching form types from each category. Categories left with
                        // no children still appear, with a count of 0. These categories are the
                        // same objects held in groupList, so groupList's children shrink as well.
                        for (int i = 0; i < queryGroupList.size(); i++) {
                            IACategory tempCategory = queryGroupList.get(i);
                            for (int j = tempCategory.getIaTypes().size() - 1; j >= 0; j--) {
                                IAEditor tempEditor = tempCategory.getIaTypes().get(j);
                                String tempTitle = HSEQEditorUtils.getLanguageLabelByLabels(
                                        getActivity(),
                                        tempEditor.getLabels()).getValue();
                                if (tempTitle.toLowerCase().indexOf(tempQuery) == -1) {
                                    tempCategory.getIaTypes().remove(j);
                                }
                            }
                        }
                        // A new adapter makes the list redraw from the filtered queryGroupList.
                        // Every group is then expanded so the matches show without further taps.
                        expandablelistview.setAdapter(new ExpandableListAdapter());
                        for (int i = 0; i < queryGroupList.size(); i++) {
                            expandablelistview.expandGroup(i);
                        }
                    }
                }
                return true;
            }

            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });

        return rootView;
    }

    /**
     * Rebuilds the current tab each time the fragment resumes. The keyboard is hidden, and the
     * search view is made non-focusable so that focus lands on the menu button instead.
     */
    public void onResume() {
        super.onResume();
        setList();
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        searchView.setFocusable(false);
        searchView.setFocusableInTouchMode(false);
        buttonMenu.requestFocus();
    }

    /**
     * Wires the menu, segment and edit buttons. It ends by calling onHiddenChanged(false), which
     * loads the first list and may start the upload.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        buttonMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((MasterActivity) getActivity()).toggle();
            }
        });

        // Acts only when switching away from another tab. In category mode the expandable list
        // already holds its content, so setList is not needed there. The search view is shown only
        // on this tab.
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (index != 0) {
                    button1.setBackgroundResource(R.drawable.segment_selected);
                    button2.setBackgroundResource(R.drawable.segment_normal);
                    button3.setBackgroundResource(R.drawable.segment_normal);
                    index = 0;
                    editButton.setVisibility(View.INVISIBLE);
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

        // Switches to reports with upload -1. The edit button is available here.
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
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
                //不显示搜索框
                searchView.setVisibility(View.GONE);
            }
        });

        // Switches to reports with upload 0 or 1, where each row shows a sync icon.
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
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
                //不显示搜索框
                searchView.setVisibility(View.GONE);
            }
        });

        // The button text names the next action: it reads Done while editing and Edit otherwise.
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isEdit) {
                    editButton.setText(R.string.Edit);
                } else {
                    editButton.setText(R.string.Done);
                }

                // The redraw this requests runs after the handler returns, so getView already sees
                // the flipped isEdit. adapter is set by setList, which runs in onHiddenChanged
                // before the button can be pressed.
                adapter.notifyDataSetChanged();
                isEdit = (!isEdit);
            }
        });

        onHiddenChanged(false);
    }

    /**
     * Runs each time the fragment is shown. It reapplies the language, rebuilds the visible list
     * for the current tab, and starts an upload when the device is connected and both SYNC and
     * SEND_TO_DB are on.
     */
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            super.setLanguage();
            onCreate(null);
            if ((index == 0) && (AppConfiguration.IA_CATEGORY)) {
                setExpandList();
                expandablelistview.setVisibility(View.VISIBLE);
                dslv.setVisibility(View.GONE);
            } else {
                setList();
                expandablelistview.setVisibility(View.GONE);
                dslv.setVisibility(View.VISIBLE);
            }

            if ((CommonUtil.isConnecting(getActivity())) && (AppConfiguration.SYNC) &&
                    (AppConfiguration.SEND_TO_DB)) {
                // Pending reports are those marked complete (1) and not yet uploaded (upload 0).
                // LoadThread sets upload to 1 on each one it sends.
                offLineReports = Entity.query(IA.class)
                        .where(Query.and(Query.eql("upload", 0),
                                Query.eql("complete", 1)))
                        .execute200OrderByIdDesc();
                // The progress dialog is shown before the thread starts and is dismissed by
                // mHandler when the thread posts its result. With nothing pending, no dialog or
                // thread is created.
                if ((offLineReports != null) && (offLineReports.size() > 0)) {
                    mProgressDialog = CommonUtil.loadProgressDialog(getActivity(),
                            getActivity().getResources().getString(R.string.sentingToDatabase));
                    mProgressDialog.show();
                    new Thread(new LoadThread()).start();
                }
            }
        }
    }

    private void setExpandList() {
    }

    /** A part of signature2: a full path (IAActivity) or a file name under the files folder (IA2Activity). */
    static File signatureFile(String filesPath, String part) {
        // Absolute parts are used as they stand, and others are appended to filesPath with no
        // separator added. For example, "a.jpg" becomes filesPath + "a.jpg", so filesPath must end
        // with a separator.
        return new File(part).isAbsolute() ? new File(part) : new File(filesPath + part);
    }

    /**
     * Runs on LoadThread's worker thread. It posts the report JSON first and reads the server id
     * from the reply. It then sends each signature file, then each checkpoint image, tagging every
     * upload with that id. Any exception is logged and rethrown, which stops LoadThread before the
     * report is marked uploaded.
     */
    private void uploadReport(IA report) throws Exception {
        try {
            List<Checkpoint> checkpointList =
                    Entity.query(Checkpoint.class).executeCheckpointOrderBySort(report.getId());

            HttpsURLConnectionHelper connectionHelper = new HttpsURLConnectionHelper();
            // BASE_DOMAIN is joined directly to the API path, so it must end with a slash.
            String postDataString = connectionHelper.getPostData(AppConfiguration.BASE_DOMAIN +
                    "sja/api/index.php?do=add_ia", HSEQReportsUtils.getIAJson(report,
                    checkpointList, getActivity()));
            Log.d("submit",postDataString);
            int serverId = -1;
            if ((postDataString != null) && (postDataString.contains("id"))) {
                // Takes the text between the last colon and the final character of the reply as
                // the new server id. For example, a reply of {"id":42} gives 42. A reply that is
                // null or has no "id" fails the upload, so no file is sent under -1.
                serverId = Integer.parseInt(postDataString.substring(
                                postDataString.lastIndexOf(":") + 1,
                                postDataString.length() - 1)
                );
            }
            // A value between the colon and the last character that is not an integer makes
            // parseInt throw a NumberFormatException, which fails the upload the same way.
            if (serverId == -1) throw new Exception("no report id in " + postDataString);
            String filesPath = CommonUtil.getFilesPath(getActivity());
            //check signatures
            if (((report.getSignature1() != null) && (report.getSignature1().length() > 0)) ||
                    ((report.getSignature2() != null) && (report.getSignature2().length() > 0))) {
                //upload file request
                List keyValuePairs = new ArrayList();
                // Each form field is a two-element array of name and value. The same four fields
                // go with every signature upload of this report.
                keyValuePairs.add(new String[]{"uid", AppConfiguration.UID});
                keyValuePairs.add(new String[]{"id", "" + serverId});
                keyValuePairs.add(new String[]{"report", "ia"});
                keyValuePairs.add(new String[]{"sub_report", "sign"});
                // Signature 1 is always read relative to filesPath, unlike the parts of signature
                // 2.
                if ((report.getSignature1() != null) && (report.getSignature1().length() > 0)) {
                    String fileName = "ia_" + serverId + "_sign1.jpg";
                    String filePathString = filesPath + report.getSignature1();
                    byte[] bytes = CommonUtil.inputStream2Byte(new FileInputStream(new File(filePathString)));
                    postDataString = new HttpsURLConnectionHelper().uploadFile(bytes, fileName, keyValuePairs, "filename");
                    Log.d("submit",postDataString);
                }
                if ((report.getSignature2() != null) && (report.getSignature2().length() > 0)) {
                    // signature2 holds the "###"-joined full paths of signature 2 and the extra
                    // signatures (IAActivity), or signature 2's file name (IA2Activity); they are
                    // sent as sign2, sign3 and so on, as the forms send them.
                    String[] files = report.getSignature2().split("###");
                    // Part i is sent as sign(i+2). For example, with server id 42 and two parts,
                    // the files are named ia_42_sign2.jpg and ia_42_sign3.jpg.
                    for (int i = 0; i < files.length; i++) {
                        String fileName = "ia_" + serverId + "_sign" + (i + 2) + ".jpg";
                        byte[] bytes = CommonUtil.inputStream2Byte(new FileInputStream(signatureFile(filesPath, files[i])));
                        postDataString = new HttpsURLConnectionHelper().uploadFile(bytes, fileName, keyValuePairs, "filename");
                        Log.d("submit",postDataString);
                    }
                }
            }

            //checkpoint
            List keyValuePairs2 = new ArrayList();
            keyValuePairs2.add(new String[]{"uid", AppConfiguration.UID});
            keyValuePairs2.add(new String[]{"id", serverId + ""});
            keyValuePairs2.add(new String[]{"report", "iafcm"});
            keyValuePairs2.add(new String[]{"sub_report", "checkpoint"});
            // Only checkpoints with a non-empty image path are sent. The others go to the server
            // only inside the report JSON.
            for (int i = 0; i < checkpointList.size(); i++) {
                Checkpoint checkpoint = checkpointList.get(i);
                if ((checkpoint.getImagePath() != null) &&
                        (checkpoint.getImagePath().length() > 0)) {
                    // Named by the checkpoint's dbId. For example, server id 42 and dbId 7 give
                    // ia_42_checkpointf_7.jpg.
                    String fileName = "ia_" + serverId + "_checkpointf_" +
                            checkpoint.getDbId() + ".jpg";
                    // The stored image path is extended with ".jpg" when reading for upload,
                    // as in the delete code in MAdapter.
                    String filePathString = filesPath + checkpoint.getImagePath() + ".jpg";
                    byte[] bytes = CommonUtil.inputStream2Byte(new FileInputStream(new File(filePathString)));
                    postDataString =
                            new HttpsURLConnectionHelper().uploadFile(bytes, fileName, keyValuePairs2, "filename");
                    Log.d("submit",postDataString);
                }
            }
        } catch (Exception e) {
            Log.d("upload reports", e.getMessage());
            throw e;
        }
    }

    private List<IA> getCompletedList() {
        return Entity.query(IA.class)
                .where(Query.or(Query.eql("upload", 0),
                        Query.eql("upload", 1))).execute200OrderByIdDesc();
    }

    /**
     * Returns without action when no view in the activity has focus. Otherwise it hides the
     * keyboard from the focused view's window and takes focus off the search view.
     */
    private void hideSoftInput() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView == null) return;
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            searchView.clearFocus();
        }
    }

    /**
     * First syncs the segment buttons and the edit button with index. It then builds a fresh
     * MAdapter and MatrixCursor for that tab. The cursor needs an "_id" column for the cursor
     * adapter, and its row order must match queryIaEditorList on tab 0 or aiList on tabs 1 and 2.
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
            String[] from = {"name"};
            int[] to = {com.onesignal.R.id.text};
            adapter =
                    new MAdapter(getActivity(),
                            R.layout.list_item_click, null, from,
                            to, 0);
            // Looks up the list in this fragment's view by id instead of using the dslv field.
            DragSortListView dslv = (DragSortListView) getView().findViewById(android.R.id.list);
            dslv.setAdapter(adapter);
            MatrixCursor cursor =
                    new MatrixCursor(new String[]{"_id", "name"});
            // Row ids are 1-based positions. For example, the third form type gets _id 3.
            for (int i = 0; i < queryIaEditorList.size(); i++) {
                IAEditor iaEditor = queryIaEditorList.get(i);
                cursor.newRow().add(i + 1)
                        .add(HSEQEditorUtils.getLanguageLabelByLabels(getActivity(),
                                iaEditor.getLabels()).getValue());
            }
            adapter.changeCursor(cursor);
        } else if (index == 1) {
            String[] from = {"date", "projectName", "location", "mainTask"};
            int[] to = {com.onesignal.R.id.title, R.id.subtitle, R.id.ssubtitle};
            this.adapter =
                    new MAdapter(getActivity(),
                            R.layout.list_item_click, null, from,
                            to, 0);
            DragSortListView dslv = (DragSortListView) getView().findViewById(android.R.id.list);
            dslv.setAdapter(adapter);
            MatrixCursor cursor =
                    new MatrixCursor(new String[]{"_id", "date", "projectName", "location",
                            "mainTask", "name"});
            // Tab 1 shows only type_1 reports whose upload is -1, the state a copied report is
            // given before it opens.
            aiList = Entity.query(IA.class)
                    .where(Query.and(Query.eql("upload", -1),
                            Query.eql("attr1", "type_1"))).execute200OrderByIdDesc();

            for (int i = 0; i < aiList.size(); i++) {
                IA report = aiList.get(i);
                // Each row holds the report id, date, title and the location resolved through
                // getValueByDbId with "t2". The last two columns are filled with empty strings.
                cursor.newRow().add(report.getId()).add(report.getDate())
                        .add(report.getTitle()).add(
                                HSEQReportsUtils.getValueByDbId("t2", report.getLocation(), sph)
                        ).add("").add("");
            }
            adapter.changeCursor(cursor);
        } else if (index == 2) {
            String[] from = {"date", "projectName", "location", "mainTask"};
            int[] to = {com.onesignal.R.id.title, R.id.subtitle, R.id.ssubtitle};
            this.adapter =
                    new MAdapter(getActivity(),
                            R.layout.list_item_click_ia_sja, null, from,
                            to, 0);
            DragSortListView dslv = (DragSortListView) getView().findViewById(android.R.id.list);
            dslv.setAdapter(adapter);
            MatrixCursor cursor =
                    new MatrixCursor(new String[]{"_id", "date", "projectName", "location",
                            "mainTask", "name"});
            // Tab 2 shows type_1 reports with upload 0 (waiting to send) or 1 (sent).
            aiList = Entity.query(IA.class)
                    .where(Query.and(Query.or(Query.eql("upload", 0),
                                    Query.eql("upload", 1)),
                            Query.eql("attr1", "type_1"))).execute200OrderByIdDesc();

            for (int i = 0; i < aiList.size(); i++) {
                IA report = aiList.get(i);
                cursor.newRow().add(report.getId()).add(report.getDate())
                        .add(report.getTitle()).add(
                                HSEQReportsUtils.getValueByDbId("t2", report.getLocation(), sph)
                        ).add("").add("");
            }

            adapter.changeCursor(cursor);
        }
    }


    /**
     * Runs on a worker thread and never touches views directly. It posts its result to mHandler,
     * which dismisses the dialog and shows a toast.
     */
    private class LoadThread implements Runnable {
        private LoadThread() {
        }

        public void run() {
            Message message = new Message();
            try {
                // Reports are sent one by one. Each is marked upload = 1 and saved right after its
                // uploadReport call returns. An exception thrown by uploadReport or save stops the
                // loop; reports already saved keep their new state and the rest stay pending.
                for(int i = 0; i < offLineReports.size(); ++i) {
                    IA ia = offLineReports.get(i);
                    uploadReport(ia);
                    ia.setUpload(1);
                    ia.save();
                }
                // Reached only when every pending report was sent and saved.
                message.what = 1;
            } catch (Exception e) {
                message.what = 0;
            }

            mHandler.sendMessage(message);
        }
    }

    /**
     * Reads queryGroupList on every call, so it always reflects that field. The search code
     * installs a new instance after changing the lists so that the list redraws.
     */
    class ExpandableListAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            // Group and child counts come straight from the filtered lists, so a category emptied
            // by search still appears as a group with no children.
            return queryGroupList.size();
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
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Reuses the holder stored in the view's tag when a recycled view is passed in. The header
         * shows the localized category name with its current child count, for example "Fire(3)",
         * and a null child list counts as 0.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            GroupHolder groupHolder = null;
            if (convertView != null) {
                groupHolder = (GroupHolder) convertView.getTag();
            } else {
                convertView = View.inflate(getActivity(), R.layout.item_ia_group,
                        null);
                groupHolder = new GroupHolder();
                groupHolder.tv_group = (TextView) convertView
                        .findViewById(R.id.tv_group);
                groupHolder.tv_arrow = (TextView) convertView
                        .findViewById(R.id.tv_arrow);
                convertView.setTag(groupHolder);
            }
            IACategory iaCategory = queryGroupList.get(groupPosition);
            String groupTitle =
                    HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaCategory.getLabels()).getValue();
            groupHolder.tv_group.setText(groupTitle + "(" +
                    (iaCategory.getIaTypes() != null ? iaCategory.getIaTypes().size() : 0)
                    + ")");
            return convertView;
        }

        /**
         * Child titles use the same localized-label lookup as the flat list, read from the
         * filtered category at groupPosition.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder childHolder = null;
            if (convertView != null) {
                childHolder = (ChildHolder) convertView.getTag();
            } else {
                convertView = View.inflate(getActivity(), R.layout.item_ia_child, null);
                childHolder = new ChildHolder();
                childHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(childHolder);
            }

            IACategory iaCategory = queryGroupList.get(groupPosition);
            IAEditor iaEditor = iaCategory.getIaTypes().get(childPosition);
            String childTitle = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(),
                    iaEditor.getLabels()).getValue();
            childHolder.tv_title.setText(childTitle);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Cached in each row's tag so that recycled rows skip findViewById.
     */
    static class ChildHolder {
        TextView tv_title;
    }


    static class GroupHolder {
        TextView tv_group;
        TextView tv_arrow;
    }

    /**
     * Binds the cursor rows through the parent class, then adjusts each row for the current tab.
     * It also attaches the delete and open listeners, which capture the row position at the time
     * getView ran.
     */
    private class MAdapter extends ReportDragSortCursorAdapter {

        public MAdapter(Context context,
                        int layout,
                        Cursor cursor, String[] from, int[] to,
                        int flags) {
            super(context, layout, cursor, from, to,
                    flags);
            mContext = context;
        }

        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            View parent = super.getView(position, convertView, viewGroup);
            final View clickRemoveView = parent.findViewById(R.id.click_remove);

            View chevron = parent.findViewById(R.id.chevron);
            TextView title = (TextView) parent.findViewById(com.onesignal.R.id.title);
            View subtitle = parent.findViewById(R.id.subtitle);
            View ssubtitle = parent.findViewById(R.id.ssubtitle);
            ImageView sendSign = (ImageView) parent.findViewById(R.id.sent);

            // Report tabs, and tab 0 while the copy pop-up is open, use the subtitle layout and
            // obey edit mode. Plain tab 0 shows a two-line title taken from titleList by position
            // instead of from the cursor.
            if ((index != 0) || (rl_pop.getVisibility() == View.VISIBLE)) {
                ssubtitle.setVisibility(View.VISIBLE);
                if (isEdit) {
                    clickRemoveView.setVisibility(View.VISIBLE);
                    chevron.setVisibility(View.GONE);
                    parent.setClickable(false);
                } else {
                    clickRemoveView.setVisibility(View.GONE);
                    chevron.setVisibility(View.VISIBLE);
                    parent.setClickable(true);
                }
            } else {
                subtitle.setVisibility(View.GONE);
                title.setTextSize(16.0F);
                title.setMaxLines(2);
                title.setPadding(16, 3, 16, 3);
                title.setText(titleList.get(position));
            }

            // On tab 2 with sync on, the icon follows upload: 1 shows sync, 0 shows un_sync, and
            // any other value shows report_unsent.
            if ((index == 2) && (AppConfiguration.SYNC) && (aiList != null)) {
                IA report = aiList.get(position);
                ImageView sync = (ImageView) parent.findViewById(R.id.sync);
                sync.setVisibility(View.VISIBLE);
                if (report.getUpload() == 1) {
                    sync.setImageResource(R.drawable.sync);
                } else if (report.getUpload() == 0) {
                    sync.setImageResource(R.drawable.un_sync);
                } else {
                    sync.setImageResource(R.drawable.report_unsent);
                }
            } else {
                // Elsewhere, rows whose layout has the sent view show it only for reports with
                // complete == 2.
                if ((sendSign != null) && (aiList != null)) {
                    IA item = aiList.get(position);
                    if (item.getComplete() == 2) sendSign.setVisibility(View.VISIBLE);
                    else sendSign.setVisibility(View.INVISIBLE);
                }
            }


            // The negative button performs the delete and the positive one cancels. On confirm,
            // nothing happens unless edit mode is still on.
            clickRemoveView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    new AlertDialog.Builder(getActivity()).setNegativeButton(R.string.delete,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    if (isEdit) {
                                        // The row is removed from the adapter first. The report at
                                        // the same position in aiList is then cleaned up: its
                                        // checkpoint rows and their ".jpg" images, both signature
                                        // files, and finally the report row and its aiList entry.
                                        adapter.remove(position);
                                        adapter.notifyDataSetChanged();
                                        IA item = aiList.get(position);
                                        List<Checkpoint> checkpointList =
                                                Entity.query(Checkpoint.class).executeCheckpointOrderBySort(item.getId());
                                        for (int i = 0; i < checkpointList.size(); i++) {
                                            Checkpoint checkpoint =
                                                    checkpointList.get(i);
                                            checkpoint.delete();
                                            String filesPath = CommonUtil.getFilesPath(getActivity());
                                            File imageFile ;
                                            if ((checkpoint.getImagePath() != null) &&
                                                    (checkpoint.getImagePath().length() > 0)) {
                                                String imagePath =
                                                        filesPath + checkpoint.getImagePath() + ".jpg";
                                                 imageFile =
                                                        new File(imagePath);
                                                try {
                                                    imageFile.delete();
                                                } catch (Exception e) {
                                                    Log.d("delete image", e.getMessage());
                                                }
                                            }
                                        }
                                        String filesPath = CommonUtil.getFilesPath(getActivity());
                                        if ((item.getSignature1() != null) &&
                                                (item.getSignature1().length() > 0)) {
                                            String signaturePath =
                                                    filesPath + item.getSignature1();
                                            File signatureFile = new File(signaturePath);
                                            try {
                                                signatureFile.delete();
                                            } catch (Exception e) {
                                                Log.d("delete signature", e.getMessage());
                                            }
                                        }
                                        if ((item.getSignature2() != null) &&
                                                (item.getSignature2().length() > 0)) {
                                            // signature2 holds "###"-joined full paths, or an IA2
                                            // report's file name.
                                            for (String signaturePath : item.getSignature2().split("###")) {
                                                // Each "###" part is resolved like the upload does,
                                                // either as an absolute path or a file name under
                                                // filesPath.
                                                File signatureFile = signatureFile(filesPath, signaturePath);
                                                try {
                                                    signatureFile.delete();
                                                } catch (Exception e) {
                                                    Log.d("delete signature", e.getMessage());
                                                }
                                            }
                                        }
                                        item.delete();
                                        aiList.remove(position);

                                    }
                                }
                            }).setPositiveButton(R.string.Cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                }
                            }).show();
                }

            });
            // Taps are ignored on tabs 1 and 2 while editing. Otherwise checkLogin runs first, and
            // the handler continues only after a successful login.
            parent.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if ((isEdit) && (index != 0)) return;
                    checkLogin(new LoginListener() {
                        public void onLoginSucceeded() {
                            hideSoftInput();
                            if (rl_pop.getVisibility() == View.VISIBLE) {
                                // Copy mode: the tapped report is reset to id -1, complete 0 and
                                // upload -1 before being passed as "ia". The object is the one
                                // held in aiList, so the in-memory row changes too.
                                IA tempIA = aiList.get(position);
                                tempIA.setId(-1);
                                tempIA.setComplete(0);
                                tempIA.setUpload(-1);
                                rl_pop.setVisibility(View.GONE);
                                Intent intent = new Intent(getActivity(), IAActivity.class);
                                intent.putExtra("ia", tempIA);
                                // Searches for the form type whose id equals the report's dbId, in
                                // the flat list or through every category. The first match starts
                                // IAActivity and returns.
                                if (!AppConfiguration.IA_CATEGORY) {
                                    for (int i = 0; i < queryIaEditorList.size(); i++) {
                                        IAEditor tempEditor = queryIaEditorList.get(i);
                                        if (tempEditor.getId().equals(tempIA.getDbId())) {
                                            intent.putExtra("iaEditor", tempEditor);
                                            getActivity().startActivity(intent);
                                            return;
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < groupList.size(); i++) {
                                        IACategory tempCategory = groupList.get(i);
                                        for (int j = 0; j < tempCategory.getIaTypes().size(); j++) {
                                            IAEditor tempEditor = tempCategory.getIaTypes().get(j);
                                            if (tempEditor.getId().equals(tempIA.getDbId())) {
                                                intent.putExtra("iaEditor", tempEditor);
                                                getActivity().startActivity(intent);
                                                return;
                                            }
                                        }
                                    }
                                }

                                // Reached only when no form type matched the report's dbId, so the
                                // activity is not started.
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("The IAEditor already be deleted/deactived at portal.example")
                                        .setPositiveButton(getString(R.string.OK),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                    }
                                                }).create().show();
                            } else {
                                // On tab 0 a row opens an empty form for queryIaEditorList at the
                                // same position. This requires sph.alreadySetup(), and the
                                // settings dialog is shown otherwise.
                                if (index == 0) {
                                    if (!sph.alreadySetup())
                                        showSettingsDialog();
                                    else {
                                        rl_pop.setVisibility(View.GONE);
                                        Intent intent = new Intent(getActivity(), IAActivity.class);
                                        intent.putExtra("iaEditor", queryIaEditorList.get(position));
                                        getActivity().startActivity(intent);
                                    }
                                } else {
                                    rl_pop.setVisibility(View.GONE);
                                    // On tabs 1 and 2 the stored report is opened unchanged,
                                    // together with the form type found by the same dbId search as
                                    // the copy path.
                                    IA tempIA = aiList.get(position);
                                    Intent intent = new Intent(getActivity(), IAActivity.class);
                                    intent.putExtra("ia", tempIA);
                                    if (!AppConfiguration.IA_CATEGORY) {
                                        for (int i = 0; i < queryIaEditorList.size(); i++) {
                                            IAEditor tempEditor = queryIaEditorList.get(i);
                                            if (tempEditor.getId().equals(tempIA.getDbId())) {
                                                intent.putExtra("iaEditor", tempEditor);
                                                getActivity().startActivity(intent);
                                                return;
                                            }
                                        }
                                    } else {
                                        for (int i = 0; i < groupList.size(); i++) {
                                            IACategory tempCategory = groupList.get(i);
                                            for (int j = 0; j < tempCategory.getIaTypes().size(); j++) {
                                                IAEditor tempEditor = tempCategory.getIaTypes().get(j);
                                                if (tempEditor.getId().equals(tempIA.getDbId())) {
                                                    intent.putExtra("iaEditor", tempEditor);
                                                    getActivity().startActivity(intent);
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                    // As in copy mode, this alert shows only when no form type
                                    // matched the report's dbId.
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("The IAEditor already be deleted/deactived at portal.example")
                                            .setPositiveButton(getString(R.string.OK),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                        }
                                                    }).create().show();
                                }
                            }
                        }
                    });
                }
            });
            return parent;
        }
    }
}
