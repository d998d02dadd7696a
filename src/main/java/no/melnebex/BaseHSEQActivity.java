/*
 * Common parent for the app's activities. onCreate creates the SharedPreferencesHelper and applies
 * the saved language before the platform's onCreate. The class also offers a keyboard-hiding
 * helper and a toast-then-finish helper.
 */
package no.melnebex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Base of the app's screens: the prefs helper, the chosen language, the keyboard.
 */
public class BaseHSEQActivity extends Activity {

    protected SharedPreferencesHelper sph;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sph = new SharedPreferencesHelper(this);
        // Runs before super.onCreate, and so before any subclass calls setContentView, so views
        // are inflated with the chosen locale. Subclasses must call super.onCreate before using
        // sph.
        LanguageUtil.setDefaultLocale(this, sph.getValue(SharedPreferencesHelper.LANGUAGE));
        super.onCreate(savedInstanceState);
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        // When no view has focus, the window's decor view still supplies a token for closing the
        // keyboard. peekDecorView returns null if the window has no decor yet.
        if (view == null) view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the message and leaves the screen.
     */
    public void backAndShowMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }
}
