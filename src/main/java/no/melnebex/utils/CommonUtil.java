/*
 * Static helpers used across the app: a network check, the app's private files folder, progress
 * dialog and toast shortcuts, reading a whole stream into bytes, SHA-256 hex digests and cleaning
 * file names.
 */
package no.melnebex.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class CommonUtil {

    public static boolean isConnecting(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The folder of the app's photos, signatures and PDFs, ending with a separator.
     */
    public static String getFilesPath(Context context) {
        File dir = context.getFilesDir();
        // mkdirs creates the folder if it is missing. The trailing separator lets callers append a
        // bare file name.
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    public static AlertDialog loadProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        // Returned without being shown and cannot be cancelled by the user, so the caller must
        // show and dismiss it.
        return dialog;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static byte[] inputStream2Byte(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Closes the given stream after a full read, but not when read throws.
        in.close();
        return out.toByteArray();
    }

    public static String getSHA256Str(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest(str.getBytes("UTF-8"))) {
                // Each byte becomes two lowercase hex digits, so a successful result is always 64
                // characters long.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure yields an empty string instead of an exception.
            return "";
        }
    }

    /**
     * Replaces the characters that a file name cannot hold with "_".
     */
    public static String filenameFilter(String name) {
        // Each backslash, slash, colon, *, ?, double quote, <, >, |, newline, carriage return or
        // tab becomes "_", so "a/b:c" turns into "a_b_c". A null name becomes "".
        return name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t]", "_");
    }

    public static String filterFileName(String name) {
        // Also trims the cleaned name, so " x " becomes "x".
        return filenameFilter(name).trim();
    }
}
