package no.melnebex;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnebex.hseq.LoginActivity;
import com.melnebex.hseq.MasterActivity;

import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Base of the tabs that MasterActivity hosts: the prefs helper, the language, the login and setup
 * gates that forms pass.
 */
public class BaseHSEQFragment extends Fragment {

    public interface LoginListener {
        void onLoginSucceeded();
    }

    protected SharedPreferencesHelper sph;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach(Context) is not called on older platforms, so onCreateView fills sph there
        // instead.
        sph = new SharedPreferencesHelper(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (sph == null) sph = new SharedPreferencesHelper(getActivity());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void setLanguage() {
        LanguageUtil.setDefaultLocale(getActivity(), sph.getValue(SharedPreferencesHelper.LANGUAGE));
    }

    /**
     * Runs the listener when the user is logged in; otherwise leads to the login screen.
     */
    public void checkLogin(LoginListener listener) {
        // A LOGIN pref that was never written counts as logged out.
        if (sph.getBoolean(SharedPreferencesHelper.LOGIN, false)) {
            listener.onLoginSucceeded();
        } else {
            // The listener is not called after this login. The user has to start the form again.
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    /**
     * Tells the user the settings are missing and takes them to Settings.
     */
    public void showSettingsDialog() {
        // The OK button casts the host to MasterActivity, so this only works for tabs hosted
        // there.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.settings_missing)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MasterActivity) getActivity()).showTab(R.id.menu_settings);
                    }
                })
                .show();
    }
}
