package com.melnebex.hseq;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melnebex.hseq.util.DeviceUuidFactory;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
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

    /**
     * Registers this device for the push messages of the country chosen in Settings.
     */
    public void registerDeviceForPush(Activity activity) {
        final String deviceId = new DeviceUuidFactory(activity).getDeviceUuid().toString();
        final String country = new SharedPreferencesHelper(activity).getValue(SharedPreferencesHelper.SETTING_COUNTRY);
        new Thread(new Runnable() {
            @Override
            public void run() {
                PushRegistry.register(deviceId, country);
            }
        }).start();
    }
}
