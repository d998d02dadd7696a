package no.melnebex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Files shared with other apps (camera, mail) through the app's FileProvider.
 */
public class FileUtils {

    /**
     * The folder where the camera writes its picture.
     */
    public static String getFileDir(Context context) {
        File dir = new File(context.getFilesDir(), "camera");
        // Creates the folder on first use; an existing folder is left as it is.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Opens the camera to write its picture into the file; the result comes back with the code.
     */
    public static void startActionCapture(Activity activity, File file, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera gets a content uri rather than a file path; writing through it needs the
        // grant flags below.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(activity, file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A content uri of the file that other apps may read.
     */
    public static Uri getUriForFile(Context context, File file) {
        // The authority has to match the one the app's FileProvider is declared with, and the file
        // has to lie under a path configured for it.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
