/*
 * Hosts the user's list of check entries. It shows the copy cached in preferences at once, then
 * refreshes from NetworkService; pull-to-refresh and any return from CheckActivity also force a
 * reload. The new button and row taps both go through open, which requires check setup and refuses
 * a new check-in while a listed entry still has status "in". checkLists is shared by refresh,
 * getList and open.
 */
package com.melnebex.hseq.check;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Check;
import com.melnebex.hseq.models.CheckList;
import com.melnebex.hseq.util.HSEQReportsUtils;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.ASImageButton;

import org.json.JSONArray;
import org.json.JSONException;

public class CheckMainFragment extends BaseHSEQFragment {
    private ASImageButton buttonMenu;
    private ASImageButton newButton;
    private ListView mListView;
    private CheckAdapter checkAdapter;
    private SwipeRefreshLayout srl_list;
    private Handler handler = new Handler();
    private SwipeRefreshLayout.OnRefreshListener listener;
    /**
     * The latest loaded entries. refresh and getList replace this list as a whole, and open's
     * check-in guard reads it.
     */
    private List<CheckList> checkLists = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.check_main_fragment, container, false);
        buttonMenu = (ASImageButton) rootView.findViewById(R.id.buttonMenu);
        newButton = (ASImageButton) rootView.findViewById(R.id.buttonNew);
        srl_list = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_list);
        srl_list.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        srl_list.setProgressViewOffset(false, 0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                        getResources().getDisplayMetrics()));
        mListView = (ListView) rootView.findViewById(R.id.lv_checks);
        checkAdapter = new CheckAdapter(this);
        mListView.setAdapter(checkAdapter);
        // Runs on every view creation, but the dialog only appears until its never-again flag is
        // set.
        CheckHelpDialog.showIfNeeded(getActivity(), false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Delays getList by 500 ms on a new Handler; every spinner-driven reload, whether
                // from a swipe or started in code, goes through this delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getList();
                    }
                }, 500);
            }
        };
        srl_list.setOnRefreshListener(listener);
        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MasterActivity) getActivity()).toggle();
            }
        });
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(null);
            }
        });
        // Calling onHiddenChanged(false) directly makes the initial load take the same path as
        // showing the fragment again.
        onHiddenChanged(false);
    }

    private void refresh() {
        SharedPreferencesHelper sph = new SharedPreferencesHelper(getActivity());
        // The cache holds a JSON array, and each element's string form is parsed with Gson into a
        // CheckList.
        String value = sph.getValue(SharedPreferencesHelper.SETTING_CHECKLIST);
        if (value != null) {
            // A new list is assigned rather than clearing the old one. If parsing fails, the field
            // holds an empty or partial list while the adapter keeps its previous data.
            checkLists = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(value);
                Gson gson = new Gson();
                for (int i = 0; i < jsonArray.length(); i++) {
                    CheckList checkList = gson.fromJson(jsonArray.getString(i), CheckList.class);
                    checkLists.add(checkList);
                }
                checkAdapter.setData(checkLists, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Whether the cache parsed or not, a network fetch follows at once, without starting
            // the spinner.
            getList();
        } else {
            // With nothing cached, the spinner is turned on and the listener is called by hand,
            // because setRefreshing does not invoke onRefresh itself.
            srl_list.post(new Runnable() {
                @Override
                public void run() {
                    srl_list.setRefreshing(true);
                    listener.onRefresh();
                }
            });
        }
    }

    private boolean checkNetwork() {
        // The check fails only when offline while AppConfiguration.SEND_TO_DB is set; with
        // SEND_TO_DB off, the fetch is attempted even without a connection.
        if (!CommonUtil.isConnecting(getActivity()) && AppConfiguration.SEND_TO_DB) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.failToDatabase)
                    .setMessage(R.string.noInternet)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            return false;
        } else {
            return true;
        }
    }

    public void getList() {
        // Stops the spinner here because no callback will come to clear it.
        if (!checkNetwork()) {
            srl_list.setRefreshing(false);
            return;
        }
        NetworkService.getInstance().getCheckList(new NetworkService.OnCheckListListener() {
            @Override
            public void onSuccess(List<CheckList> list) {
                // The old list is emptied, then the received list becomes both the field and the
                // adapter's data.
                checkLists.clear();
                CheckMainFragment.this.checkLists = list;
                srl_list.setRefreshing(false);
                checkAdapter.setData(checkLists, true);
            }

            @Override
            public void onError(String msg) {
                // On error the previous rows stay and only a toast is shown.
                srl_list.setRefreshing(false);
                Toast.makeText(srl_list.getContext(), R.string.check_send_fail, Toast.LENGTH_LONG).show();
            }
        }, getActivity());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {

            super.setLanguage();
            refresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from the started activity, including a cancel, triggers a reload with the
        // spinner shown, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
        //  refresh data
        srl_list.post(new Runnable() {
            @Override
            public void run() {
                srl_list.setRefreshing(true);
                listener.onRefresh();
            }
        });
    }

    public void open(CheckList checkList) {
        // Without completed check setup, the settings dialog opens instead, for new entries and
        // existing rows alike; sph is inherited.
        if (!sph.alreadySetupCheck()) {
            showSettingsDialog();
            return;
        }
        // A null entry means a new check-in. It is refused while any listed entry has status "in",
        // and the first such entry's site is named in the alert.
        if (checkList == null && checkLists != null && checkLists.size() > 0) {
            for (int i = 0; i < checkLists.size(); i++) {
                Check check = checkLists.get(i).getCheck();
                if (check.getStatus() != null && check.getStatus().equals("in")) {
                    String message = getResources().getString(R.string.check_cannot_checkin);
                    String constructionSite = check.getConstruction_site();
                    // The "%@" placeholder is replaced with the site, looked up the same way
                    // CheckAdapter builds its subtitle when the dropdown flag is on.
                    message = message.replace("%@", AppConfiguration.CHECK_CONNECTED_DROPDOWN ? HSEQReportsUtils.getSiteByDbId(check.getProject_reference(), check.getConstruction_site(), sph) : constructionSite);
                    new AlertDialog.Builder(getActivity())
                            .setMessage(message)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                    return;
                }
            }
        }
        Intent it = new Intent(getActivity(), CheckActivity.class);
        if (checkList != null)
            it.putExtra("CheckList", checkList);
        // An existing entry travels as the "CheckList" extra; a new check-in sends no extra.
        startActivityForResult(it, 1);
    }
}
