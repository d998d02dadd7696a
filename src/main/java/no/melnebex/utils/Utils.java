/*
 * Small static helpers for the app version, the Wi-Fi state, and the date and time texts the app
 * shows or sends to the server. Each method stands alone and keeps no state. The date helpers
 * always format with Locale.US, so the digits do not change with the device language.
 */
package no.melnebex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static String[] months = {"Jan.", "Feb.", "Mar.", "Apr.", "May.", "Jun.", "Jul.", "Aug.",
            "Sep.", "Oct.", "Nov.", "Dec."};

    public static String getAppVersionString(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null versionName gives an empty string, and so does a failed package lookup,
            // instead of an exception.
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isWifiNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // True only for an active, connected Wi-Fi network; mobile data or no network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * A date as the app shows it: "MM/dd/yyyy" for "en" with the US format, else "dd.MM.yyyy".
     */
    public static String formatDate(String lang, Date date) {
        String pattern = "en".equals(lang) && AppConfiguration.USA_DATEFORMAT ? "MM/dd/yyyy" : "dd.MM.yyyy";
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * An epoch time in milliseconds as "dd.MM.yyyy HH:mm".
     */
    public static String getDateByLong(long time) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(time));
    }

    /**
     * Minutes since midnight as "HH:mm".
     */
    public static String getHoursAndMinutesStringClock(int minutes) {
        // 75 gives 01:15. Values of 1440 or more give hours above 23, because nothing wraps.
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * A shown date ("dd.MM.yyyy[ HH:mm]" or "MM/dd/yyyy[ HH:mm]") in the server's format
     * "yyyy-MM-dd[ HH:mm]"; other text is returned as it is.
     */
    public static String getDBDateFormat(String date) {
        if (date == null) return "";
        String d = date.trim();
        String time = "";
        // Everything from the first space on, the space included, is kept as the time and appended
        // unchanged at the end.
        int space = d.indexOf(' ');
        if (space > 0) {
            time = d.substring(space);
            d = d.substring(0, space);
        }
        String[] parts;
        String day, month;
        // A slash marks the month-first form; otherwise dots are expected, so DD.MM.YYYY HH:mm
        // gives YYYY-MM-DD HH:mm. Text without exactly three parts is returned as passed in,
        // untrimmed.
        if (d.contains("/")) {
            parts = d.split("/");
            if (parts.length != 3) return date;
            month = parts[0];
            day = parts[1];
        } else {
            parts = d.split("\\.");
            if (parts.length != 3) return date;
            day = parts[0];
            month = parts[1];
        }
        return parts[2] + "-" + month + "-" + day + time;
    }
}
