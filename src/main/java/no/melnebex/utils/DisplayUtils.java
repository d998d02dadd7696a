package no.melnebex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

/**
 * Reads the photos from the camera and the gallery, scaled down to at most MAX_SIZE px a side.
 */
public class DisplayUtils {

    private static final int MAX_SIZE = 1280;

    private static DisplayUtils instance;

    public static synchronized DisplayUtils getInstance() {
        if (instance == null) instance = new DisplayUtils();
        return instance;
    }

    /**
     * The camera's picture, or null when the file holds none.
     */
    public Bitmap getBitmapFromCameraFile(File file) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the size into outWidth and outHeight, so no pixels are
        // allocated for a picture that may be very large.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        // If the file is no picture, outWidth and outHeight stay negative and sampleSize gives 1,
        // so the second decode also returns null.
        opts.inSampleSize = sampleSize(opts);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
    }

    /**
     * The picture chosen in the gallery, or null when it cannot be read.
     */
    public Bitmap getBitmapFromGalleryUri(Context context, Uri uri) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opts);
            in.close();
            opts.inSampleSize = sampleSize(opts);
            opts.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    private int sampleSize(BitmapFactory.Options opts) {
        int sample = 1;
        // Halves until the longer side fits, e.g. 4000 px: 4000/2 = 2000, 4000/4 = 1000 ≤ 1280, so
        // sample 4.
        while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIZE) {
            sample *= 2;
        }
        return sample;
    }
}
