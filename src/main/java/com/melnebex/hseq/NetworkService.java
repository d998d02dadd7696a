/*
 * Runs each server request on a new background thread and reports back on the UI thread. A public
 * method builds an anonymous Call: its work() does the HTTP request, parsing and pref writes, then
 * the Runnable it returns, or its failed() message, is posted to the main-looper handler. Results
 * reach per-request listener interfaces with success and error callbacks. The handler is the only
 * state the calls share; each call makes its own SharedPreferencesHelper and
 * HttpsURLConnectionHelper. Push registration differs: it runs on a plain thread with no callback.
 */
package com.melnebex.hseq;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnebex.hseq.models.Check;
import com.melnebex.hseq.models.CheckItem;
import com.melnebex.hseq.models.CheckList;
import com.melnebex.hseq.models.CheckReturn;
import com.melnebex.hseq.util.DeviceUuidFactory;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import push.PushRegistry;

/**
 * The app's calls to the reporting server that run in the background; each listener is called on
 * the UI thread.
 */
public class NetworkService {

    public interface OnInfoTextDownloadedListener {
        void onSuccess();

        void onError(String errorMessage);
    }

    /**
     * Created lazily by getInstance; getInstance is synchronized, so two threads calling it first
     * still get the same object.
     */
    private static NetworkService instance;

    /**
     * Bound to the main looper, so whatever is posted here runs on the UI thread, whichever thread
     * posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized NetworkService getInstance() {
        if (instance == null) instance = new NetworkService();
        return instance;
    }

    /**
     * A call that runs on its own thread: work() returns what to run on the UI thread when it
     * succeeds; a failure goes to failed() on the UI thread.
     */
    private abstract class Call implements Runnable {
        /**
         * Runs on the background thread; it may block on the network and must not touch views
         * itself.
         */
        abstract Runnable work() throws Exception;

        abstract void failed(String message);

        @Override
        public void run() {
            try {
                // work() runs on this thread first, and only its result is posted; an exception
                // anywhere in work() skips the success Runnable entirely.
                handler.post(work());
            } catch (final Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Listeners get only the exception's message, which can be null, for
                        // example for an exception created without one.
                        failed(e.getMessage());
                    }
                });
            }
        }

        void start() {
            // Each request gets its own new Thread, so several requests can run at the same time.
            new Thread(this).start();
        }
    }

    /**
     * Downloads the info text into the "infotext" pref.
     */
    public void downloadInfotext(Context context, final OnInfoTextDownloadedListener listener) {
        // Made on the calling thread from the given context, then used from the worker thread.
        final SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        new Call() {
            @Override
            Runnable work() throws Exception {
                // A POST with an empty body; all parameters are in the query string.
                String text = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN
                        + "backend.php?r=report/api/infotext&uid=" + AppConfiguration.UID, "");
                // The raw response is stored as is, with no parsing.
                sph.putValue("infotext", text);
                // Committed before onSuccess is posted, so the listener can read "infotext" from
                // the prefs right away.
                sph.commit();
                return new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess();
                    }
                };
            }

            @Override
            void failed(String message) {
                listener.onError(message);
            }
        }.start();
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
        new Call() {
            @Override
            Runnable work() throws Exception {
                String response = "";
                // Files go up one after another, and each upload blocks until its answer arrives.
                // An exception stops the loop, so files after the failing one are not sent, while
                // earlier ones stay uploaded.
                for (String path : paths) {
                    // Null or empty paths are skipped; if every path is skipped, or the list is
                    // empty, onSuccess gets "".
                    if (path == null || path.length() == 0) {
                        continue;
                    }
                    File file = new File(path);
                    List<String[]> params = new ArrayList<String[]>();
                    // Every file carries the same four form fields, so the server files each one
                    // under the same record and report type.
                    params.add(new String[]{"uid", AppConfiguration.UID});
                    params.add(new String[]{"id", recordId});
                    params.add(new String[]{"report", module});
                    params.add(new String[]{"sub_report", type});
                    // Each answer overwrites the last one; for ["a.jpg", "", "b.jpg"] two files go
                    // up and onSuccess gets b.jpg's answer.
                    response = new HttpsURLConnectionHelper().uploadFile(
                            CommonUtil.inputStream2Byte(new FileInputStream(file)), file.getName(), params, "filename");
                }
                // Copied into a final local so the anonymous Runnable can capture it.
                final String answer = response;
                return new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(answer);
                    }
                };
            }

            @Override
            void failed(String message) {
                listener.onError(message);
            }
        }.start();
    }

    public interface OnCheckListListener {
        void onSuccess(List<CheckList> list);

        void onError(String msg);
    }

    public interface OnCheckListener {
        void onUploadSuccess(CheckReturn response);

        void onDeleteSuccess(CheckReturn response);

        void onError(String error);
    }

    /**
     * Downloads the user's checks, keeps them in the SETTING_CHECKLIST pref and hands them over.
     */
    public void getCheckList(final OnCheckListListener listener, Context context) {
        final SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        new Call() {
            @Override
            Runnable work() throws Exception {
                String text = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN
                        + "sja/api/index.php?do=get_checks&uid=" + AppConfiguration.UID + "&app_user="
                        + URLEncoder.encode(sph.getValue(SharedPreferencesHelper.APP_USERNAME), "UTF-8"), "");
                // Parsed before anything is stored, so a response Gson cannot parse throws here
                // and leaves SETTING_CHECKLIST unchanged.
                final List<CheckList> list = new Gson().fromJson(text, new TypeToken<List<CheckList>>() {
                }.getType());
                // The raw JSON text is stored, not the parsed list.
                sph.putValue(SharedPreferencesHelper.SETTING_CHECKLIST, text);
                sph.commit();
                return new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(list);
                    }
                };
            }

            @Override
            void failed(String message) {
                listener.onError(message);
            }
        }.start();
    }

    /**
     * Checks the row in (no check-in time yet) or out; a check without id is created by its first check-in.
     */
    public void uploadCheck(Check check, CheckItem item, final OnCheckListener listener, Context context) {
        // When StringUtils.isEmpty reports the row's check-in time as empty, the row is checked
        // in, otherwise checked out; a row with check-in "1700000000000" and no check-out
        // therefore sends check_out.
        String action = StringUtils.isEmpty(item.getCheck_in()) ? "check_in" : "check_out";
        postCheck(action, check, item, listener, context);
    }

    public void deleteCheck(Check check, CheckItem item, final OnCheckListener listener, Context context) {
        postCheck("delete_check", check, item, listener, context);
    }

    /**
     * check_in, check_out and delete_check all send the same fields and differ only in the action
     * name in the URL.
     */
    private void postCheck(final String action, Check check, CheckItem item, final OnCheckListener listener, Context context) {
        SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        // Values are read now, on the calling thread, so changes made to check or item after this
        // call don't reach the request.
        final String[][] fields = {
                {"uid", AppConfiguration.UID},
                {"app_user", sph.getValue(SharedPreferencesHelper.APP_USERNAME)},
                {"check_id", check.getId()},
                {"inout_id", item.getId()},
                {"project_reference", check.getProject_reference()},
                {"construction_site", check.getConstruction_site()},
                {"builder", check.getBuilder()},
                {"name", check.getName()},
                {"birthdate", check.getBirthdate()},
                {"cardnumber", check.getCardnumber()},
                {"employer", check.getEmployer()},
                {"organization_number", check.getOrganization_number()}};
        new Call() {
            @Override
            Runnable work() throws Exception {
                StringBuilder body = new StringBuilder();
                // Builds a form body such as "uid=...&app_user=a+b&check_id=..."; a null value is
                // sent as an empty value, and URLEncoder turns spaces into '+'.
                for (String[] field : fields) {
                    if (body.length() > 0) body.append('&');
                    body.append(field[0]).append('=')
                            .append(URLEncoder.encode(field[1] == null ? "" : field[1], "UTF-8"));
                }
                String text = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN
                        + "sja/api/index.php?do=" + action, body.toString());
                final CheckReturn response = new Gson().fromJson(text, CheckReturn.class);
                // A delete answer must carry an inout_id as well; otherwise the raw text goes to
                // onError as "bad answer: ...".
                if (response == null || response.getInout_id() == null) {
                    throw new IOException("bad answer: " + text);
                }
                return new Runnable() {
                    @Override
                    public void run() {
                        // Only a delete goes to onDeleteSuccess; check_in and check_out both go to
                        // onUploadSuccess.
                        if (action.equals("delete_check")) listener.onDeleteSuccess(response);
                        else listener.onUploadSuccess(response);
                    }
                };
            }

            @Override
            void failed(String message) {
                listener.onError(message);
            }
        }.start();
    }

    /**
     * Registers this device for the push messages of the country chosen in Settings.
     */
    public void registerDeviceForPush(Activity activity) {
        // Both values are read on the calling thread, before the new thread starts.
        final String deviceId = new DeviceUuidFactory(activity).getDeviceUuid().toString();
        final String country = new SharedPreferencesHelper(activity).getValue(SharedPreferencesHelper.SETTING_COUNTRY);
        // A plain thread rather than a Call, so the outcome of the registration is not reported
        // back to the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PushRegistry.register(deviceId, country);
            }
        }).start();
    }
}
