package com.melnebex.hseq;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.melnebex.hseq.check.CheckMainFragment;
import com.melnebex.hseq.ia.IAMain2Fragment;
import com.melnebex.hseq.ia.IAMainFragment;
import com.melnebex.hseq.info.InfoFragment;
import com.melnebex.hseq.quickreports.QuickReportsFragment;

import java.util.LinkedHashMap;
import java.util.Map;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.kingspan.R;

/**
 * The main screen: hosts the app's tabs, shows one at a time, and switches between them from the
 * side menu that toggle() opens and closes.
 */
public class MasterActivity extends BaseHSEQActivity {

    private final Map<Integer, Fragment> tabs = new LinkedHashMap<>();
    private View sideMenu;
    private Fragment current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);
        sideMenu = findViewById(R.id.side_menu);

        addTab(R.id.menu_quickreports, new QuickReportsFragment());
        addTab(R.id.menu_info, new InfoFragment());
        addTab(R.id.menu_ia, new IAMainFragment());
        addTab(R.id.menu_ia2, new IAMain2Fragment());
        addTab(R.id.menu_check, new CheckMainFragment());

        showTab(R.id.menu_quickreports);
    }

    private void addTab(final int menuId, Fragment fragment) {
        tabs.put(menuId, fragment);
        findViewById(menuId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(menuId);
                toggle();
            }
        });
    }

    /**
     * Shows the tab of the given menu entry and hides the one shown before.
     */
    public void showTab(int menuId) {
        Fragment fragment = tabs.get(menuId);
        if (fragment == null || fragment == current) return;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (current != null) ft.hide(current);
        if (fragment.isAdded()) ft.show(fragment);
        else ft.add(R.id.content, fragment);
        ft.commit();
        getFragmentManager().executePendingTransactions();
        current = fragment;
    }

    public void toggle() {
        sideMenu.setVisibility(sideMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && sideMenu.getVisibility() == View.VISIBLE) {
            toggle();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
