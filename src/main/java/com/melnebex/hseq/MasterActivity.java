/*
 * Holds the main screen built from activity_master: six tab fragments are registered against
 * side-menu entries, and one of them is shown in R.id.content at a time. Switching tabs keeps
 * every added fragment alive by hiding and showing it rather than replacing it. Three menu entries
 * follow TAB_* prefs read through sph; they are re-read at start and on each "VISIBLE_TABS"
 * broadcast from inside the app. The side menu opens and closes through toggle(), which both menu
 * clicks and the Back key use.
 */
package com.melnebex.hseq;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.activeandroid.ActiveAndroid;
import com.melnebex.hseq.check.CheckMainFragment;
import com.melnebex.hseq.ia.IAMain2Fragment;
import com.melnebex.hseq.ia.IAMainFragment;
import com.melnebex.hseq.info.InfoFragment;
import com.melnebex.hseq.quickreports.QuickReportsFragment;
import com.melnebex.hseq.setting.SettingsFragment;

import java.util.LinkedHashMap;
import java.util.Map;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * The main screen: hosts the app's tabs, shows one at a time, and switches between them from the
 * side menu that toggle() opens and closes.
 */
public class MasterActivity extends BaseHSEQActivity {

    /**
     * Menu entry id to its fragment, filled by addTab in onCreate; showTab only shows ids found
     * here, so an unregistered id is ignored.
     */
    private final Map<Integer, Fragment> tabs = new LinkedHashMap<>();
    /** The TAB_* pref that switches a tab's menu entry on and off, and that entry. */
    private final Map<String, Integer> tabPrefs = new LinkedHashMap<>();
    /**
     * The side menu view; toggle() and onKeyDown read its visibility to know whether the menu is
     * open.
     */
    private View sideMenu;
    /**
     * The fragment now shown, or null before the first showTab; showTab hides it before showing
     * the next.
     */
    private Fragment current;

    /** Settings sends "VISIBLE_TABS" when the user changed which tabs are shown. */
    private final BroadcastReceiver visibleTabsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showVisibleTabs();
        }
    };

    /**
     * The order matters: setContentView must come before addTab, because addTab looks up the menu
     * views to attach click listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);
        sideMenu = findViewById(R.id.side_menu);
        // ActiveAndroid is set up here, before showTab adds the first fragment.
        ActiveAndroid.initialize(this);

        // Info, IA 2 and Settings get no tabPrefs entry, so showVisibleTabs never hides their menu
        // entries.
        addTab(R.id.menu_quickreports, new QuickReportsFragment());
        tabPrefs.put(SharedPreferencesHelper.TAB_QUICKREPORTS, R.id.menu_quickreports);
        addTab(R.id.menu_info, new InfoFragment());
        addTab(R.id.menu_ia, new IAMainFragment());
        tabPrefs.put(SharedPreferencesHelper.TAB_IA, R.id.menu_ia);
        addTab(R.id.menu_ia2, new IAMain2Fragment());
        addTab(R.id.menu_check, new CheckMainFragment());
        tabPrefs.put(SharedPreferencesHelper.TAB_CHECK, R.id.menu_check);
        addTab(R.id.menu_settings, new SettingsFragment());

        // Applies the saved prefs once at start; the receiver registered next only covers later
        // changes.
        showVisibleTabs();
        IntentFilter filter = new IntentFilter("VISIBLE_TABS");
        // The three-argument overload exists from API 33; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts sent from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(visibleTabsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(visibleTabsReceiver, filter);

        // The language change restarts the app with "forceSettings" to come back to Settings.
        showTab(getIntent().getBooleanExtra("forceSettings", false) ? R.id.menu_settings : R.id.menu_quickreports);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that isn't registered
        // throws IllegalArgumentException.
        unregisterReceiver(visibleTabsReceiver);
        super.onDestroy();
    }

    private void showVisibleTabs() {
        for (Map.Entry<String, Integer> tab : tabPrefs.entrySet()) {
            // A pref that was never written counts as true, so a fresh install shows every entry.
            findViewById(tab.getValue()).setVisibility(sph.getBoolean(tab.getKey(), true) ? View.VISIBLE : View.GONE);
        }
    }

    private void addTab(final int menuId, Fragment fragment) {
        tabs.put(menuId, fragment);
        // menuId is final so the anonymous listener can capture it.
        findViewById(menuId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(menuId);
                // The menu is open while an entry is clicked, so this closes it, even when the
                // clicked tab is already shown.
                toggle();
            }
        });
    }

    /**
     * Shows the tab of the given menu entry and hides the one shown before.
     */
    public void showTab(int menuId) {
        Fragment fragment = tabs.get(menuId);
        // Clicking the tab already shown does nothing, and an id without a tab does nothing
        // either.
        if (fragment == null || fragment == current) return;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (current != null) ft.hide(current);
        // A fragment is added only the first time; after that it is only shown again, so its views
        // and state are kept.
        if (fragment.isAdded()) ft.show(fragment);
        else ft.add(R.id.content, fragment);
        ft.commit();
        // Runs the commit at once, so isAdded() is already true on the next call; otherwise two
        // quick switches could add the same fragment twice and throw.
        getFragmentManager().executePendingTransactions();
        current = fragment;
    }

    public void toggle() {
        // Any state other than VISIBLE, including INVISIBLE, counts as closed and opens the menu.
        sideMenu.setVisibility(sideMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open menu first and consumes the key; with the menu closed it goes on to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && sideMenu.getVisibility() == View.VISIBLE) {
            toggle();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
