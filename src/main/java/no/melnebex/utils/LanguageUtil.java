package no.melnebex.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageUtil {

    /**
     * Makes the given language code ("en", "no", "pl", "da", "sv") the locale of the app's
     * resources; an empty code leaves the device language.
     */
    public static void setDefaultLocale(Context context, String lang) {
        // A code of only spaces counts as empty too.
        if (StringUtils.isEmpty(lang)) return;
        // "no" is looked up as "nb" so the Bokmål resources are used.
        Locale locale = new Locale(lang.equals("no") ? "nb" : lang);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
        Context app = context.getApplicationContext();
        // The application context is updated too, so texts read through it match those of the
        // screen.
        if (app != null && app != context) {
            app.getResources().updateConfiguration(config, app.getResources().getDisplayMetrics());
        }
    }
}
