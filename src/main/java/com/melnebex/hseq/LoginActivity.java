/*
 * Signs a user in, either against a remote reports server or against a hashed username and
 * password pair held in the app configuration, choosing by a configuration flag. A click on the
 * next button checks that both fields are non-blank, then next() either hashes the salted password
 * locally and compares it, or shows a progress dialog and runs LoadThread on a background thread.
 * LoadThread posts a form to the server, stores the returned profile in shared preferences on
 * success, and sends a result code to mHandler. mHandler runs on the main thread, opens
 * MasterActivity or shows an error, and then dismisses the dialog.
 */
package com.melnebex.hseq;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.util.DeviceUuidFactory;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends BaseHSEQActivity implements View.OnClickListener {

    private EditText passwordET;

    private EditText usernameET;

    /**
     * Created anew for each server login attempt in next(), and dismissed by mHandler whatever the
     * result code.
     */
    private AlertDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.b_next).setOnClickListener(this);
        passwordET = (EditText) findViewById(R.id.et_password);
        usernameET = (EditText) findViewById(R.id.et_username);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.b_next:
                // The text is trimmed first, so a field of only spaces counts as empty and never
                // reaches next().
                if (usernameET.getText().toString().trim().length() == 0 || passwordET.getText().toString().trim().length() == 0) {
                    Toast.makeText(this, R.string.login_bad_credentials, Toast.LENGTH_SHORT).show();
                    return;
                }
                next();
                break;
        }
    }

    /**
     * Collects app and device details into a map and returns them as pretty-formatted JSON. The
     * key order follows the HashMap, so it is not fixed. devicename and isp are always sent empty,
     * and nettype is either "Wifi" or "Other".
     */
    public static String getDescriptionJson(Context context) {
        Map<String, String> map = new HashMap<>();
        map.put("app_name", AppConfiguration.APP_NAME);
        map.put("client_name", AppConfiguration.CUSTOMER_NAME);
        map.put("version", Utils.getAppVersionString(context));
        DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(context);
        UUID uuid = deviceUuidFactory.getDeviceUuid();
        map.put("unioncode", uuid.toString());
        map.put("osversion", Build.VERSION.RELEASE);
        map.put("model", Build.BRAND + " " + Build.MODEL);
        map.put("devicename", "");
        map.put("nettype", Utils.isWifiNetworkAvailable(context) ? "Wifi" : "Other");
        map.put("isp", "");
        return JSON.toJSONString(map, true);
    }

    private void next() {
        // Focus is cleared so that neither field reopens the keyboard while the dialog or the next
        // screen is shown.
        hideKeyboard();
        usernameET.clearFocus();
        passwordET.clearFocus();
        //对HSEQ报告服务器进行登录
        if (AppConfiguration.LOGIN_BY_HSEQREPORTS) {
            mProgressDialog = CommonUtil.loadProgressDialog(this, "");
            mProgressDialog.show();
            new Thread(new LoadThread()).start();
            // Returns at once; the result arrives later through mHandler, so nothing after this
            // line runs for a server login.
            return;
        }
        //本地校验用户名和加盐的SHA-256密码
        String username = usernameET.getText().toString().trim();
        String password = passwordET.getText().toString().trim();
        // The fixed prefix is joined before hashing, so for the password "abc" the string hashed
        // is "velbrookabc". The result must equal the stored LOGIN_PASSWORD string exactly.
        String saltedPassword = "velbrook".concat(password);
        String passwordHash = CommonUtil.getSHA256Str(saltedPassword);
        if (username.equals(AppConfiguration.LOGIN_USERNAME) && passwordHash.equals(AppConfiguration.LOGIN_PASSWORD)) {
            View v = getWindow().peekDecorView();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            // The LOGIN flag is written only on a match, so a failed attempt leaves the stored
            // state unchanged.
            sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
            sph.commit();
            Intent intent = new Intent(LoginActivity.this, MasterActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP together with finish() removes this screen, so going back
            // from MasterActivity does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_bad_credentials), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Created while the activity is constructed, so messages are handled on the main thread and
     * may touch views and start activities. The codes are 1 for accepted, 0 for rejected by the
     * server and 2 for any exception in LoadThread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                View v = getWindow().peekDecorView();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
                sph.commit();
                Intent intent = new Intent(LoginActivity.this, MasterActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else if (msg.what == 0) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_bad_credentials), Toast.LENGTH_LONG).show();
            } else if (msg.what == 2) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
            }
            // Runs for every code, so the dialog is closed after both success and failure.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    };


    /**
     * Runs off the main thread; it reads the two fields directly and reports back only through
     * mHandler.
     */
    private class LoadThread implements Runnable {
        @Override
        public void run() {
            Message message = new Message();
            try {
                StringBuffer buf = new StringBuffer();
                List<NameValuePair> params = new ArrayList<>();
                // On the path from next() the flag is set, so uid is sent as "-1".
                params.add(new BasicNameValuePair("uid", AppConfiguration.LOGIN_BY_HSEQREPORTS ? "-1" : AppConfiguration.UID));
                params.add(new BasicNameValuePair("os", "Android"));
                params.add(new BasicNameValuePair("app_user", usernameET.getText().toString().trim()));
                // The password is sent as MD52 of the trimmed text, the same value stored under
                // APP_PASSWORD on success.
                params.add(new BasicNameValuePair("app_password", HSEQReportsUtils.MD52(passwordET.getText().toString().trim())));
                params.add(new BasicNameValuePair("description", getDescriptionJson(LoginActivity.this)));
                // Builds a URL-encoded form body, for example "uid=-1&os=Android&app_user=..."
                // with "&" placed only between pairs.
                for (int i = 0; i < params.size(); i++) {
                    NameValuePair param = params.get(i);
                    if (i != 0)
                        buf.append("&");
                    buf.append(param.getName());
                    buf.append("=");
                    buf.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                HttpsURLConnectionHelper urlConnectionHelper = new HttpsURLConnectionHelper();
                String response = urlConnectionHelper.getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/login", buf.toString());
                Log.d("submit", response);
                // An unparsable or empty response, or a missing field in the model, throws and is
                // reported as code 2 rather than 0.
                ReturnModel returnModel = new Gson().fromJson(response, ReturnModel.class);
                // The returned uid must also equal the configured UID; a server "ok" for another
                // account still counts as rejected.
                if (returnModel.getRet().equals("ok") && returnModel.getCode().equals("0") && AppConfiguration.UID.equals(returnModel.getUid())) {
                    sph.putValue(SharedPreferencesHelper.USER_ID, returnModel.getUid());
                    sph.putValue(SharedPreferencesHelper.USER_NAME, usernameET.getText().toString().trim());
                    sph.putValue(SharedPreferencesHelper.USER_LOGO, returnModel.getMember().getUi_logo());
                    sph.putValue(SharedPreferencesHelper.CHECK_CONNECTED_DROPDOWN_ID, returnModel.getMember().getCheck_construction_site());
                    sph.putValue(SharedPreferencesHelper.CD_LINK, returnModel.getMember().getControlled_documents());
                    sph.putValue(SharedPreferencesHelper.CD_LINK2, returnModel.getMember().getControlled_documents2());
                    sph.putValue(SharedPreferencesHelper.USER_SUBUID, returnModel.getSubuid());
                    sph.putValue(SharedPreferencesHelper.USER_FULLNAME, returnModel.getFull_name());
                    sph.putValue(SharedPreferencesHelper.APP_USERNAME, usernameET.getText().toString().trim());
                    sph.putValue(SharedPreferencesHelper.APP_PASSWORD, HSEQReportsUtils.MD52(passwordET.getText().toString().trim()));
                    String cdLink = returnModel.getMember().getControlled_documents();
                    String cdLink2 = returnModel.getMember().getControlled_documents2();
                    // The controlled-documents tab is enabled when at least one of the two links
                    // is non-empty.
                    if (StringUtils.isEmpty(cdLink) && StringUtils.isEmpty(cdLink2))
                        sph.putBoolean(SharedPreferencesHelper.TAB_CD, false);
                    else sph.putBoolean(SharedPreferencesHelper.TAB_CD, true);
                    sph.commit();
                    message.what = 1;
                } else
                    message.what = 0;

            } catch (Exception e) {
                message.what = 2;
            }
            // Sent in every case, because the catch block also sets a code, so the progress dialog
            // is always dismissed.
            mHandler.sendMessage(message);
        }
    }

}
