package com.melnebex.hseq;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * The app's calls to the reporting server that run in the background; each listener is called on
 * the UI thread.
 */
public class NetworkService {

    public interface OnInfoTextDownloadedListener {
        void onSuccess();

        void onError(String errorMessage);
    }

    private static NetworkService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized NetworkService getInstance() {
        if (instance == null) instance = new NetworkService();
        return instance;
    }

    /**
     * Downloads the info text into the "infotext" pref.
     */
    public void downloadInfotext(Context context, final OnInfoTextDownloadedListener listener) {
        final SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String text = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN
                            + "backend.php?r=report/api/infotext&uid=" + AppConfiguration.UID, "");
                    sph.putValue("infotext", text);
                    sph.commit();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    public interface OnUploadFilesListener {
        void onSuccess(String response);

        void onError(String error);
    }

    /**
     * Uploads the files one by one under the server record (module and type name where they
     * belong, e.g. "quick" / "enclosure"); onSuccess gets the last answer, onError the first
     * failure.
     */
    public void uploadFiles(final List<String> paths, Context context, final String recordId, final String module,
                            final String type, final OnUploadFilesListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = "";
                    for (String path : paths) {
                        if (path == null || path.length() == 0) {
                            continue;
                        }
                        File file = new File(path);
                        List<String[]> params = new ArrayList<String[]>();
                        params.add(new String[]{"uid", AppConfiguration.UID});
                        params.add(new String[]{"id", recordId});
                        params.add(new String[]{"report", module});
                        params.add(new String[]{"sub_report", type});
                        response = new HttpsURLConnectionHelper().uploadFile(
                                CommonUtil.inputStream2Byte(new FileInputStream(file)), file.getName(), params, "filename");
                    }
                    final String answer = response;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(answer);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }
}
