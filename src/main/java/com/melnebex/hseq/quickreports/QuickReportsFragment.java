/*
 * Shows six quick-report form buttons plus archive and menu buttons, and keeps cached editor
 * definitions fresh in shared preferences. When the view is created with no cached IA editor, a
 * blocking progress dialog covers one sequential fetch of every editor definition. Each time the
 * fragment becomes visible, and once from onActivityCreated, separate threads refresh each
 * definition and re-check the stored login; when online with sync enabled, they also upload
 * reports saved offline. Worker threads write results into the inherited preference helper sph and
 * report back through Handlers, which dismiss the dialog on the handler's thread. A button click
 * records its number in index, passes the base class login check, then opens the matching form
 * screen.
 */
package com.melnebex.hseq.quickreports;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melnebex.hseq.LoginActivity;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.ia.IAActivity;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASButton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QuickReportsFragment extends BaseHSEQFragment{

    /**
     * Bound in onCreateView and given click handlers in onActivityCreated, which Android calls
     * later, so the fields are set before use; the buttons stand for forms 1 to 6.
     */
    private ASButton button1, button2, button3, button4, button5, button6;

    private ImageButton archiveButton;
    private ImageButton menuButton;
    /**
     * Number of the last clicked form button; open() reads it after the login check, so it must be
     * set before checkLogin is called.
     */
    private int index;
    /**
     * Shared by the initial load and the offline upload; whichever worker finishes dismisses the
     * dialog currently stored here.
     */
    private AlertDialog mProgressDialog;
    /**
     * Filled on the UI thread in onHiddenChanged and then iterated by UploadOfflineReportsThread.
     */
    private List<Report> offLineReports;


    /**
     * Receives LoadThread's result; success and failure both just close the dialog, so the screen
     * is not left blocked after the load ends.
     */
    private Handler mHandlerEditor = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(mProgressDialog != null) mProgressDialog.dismiss();
        }
    };

    /**
     * Clears the login flag and stored credentials and commits them, then starts the login screen;
     * LoadLoginThread calls this when the server rejects the stored login.
     */
    private void logout() {
        sph.putBoolean(SharedPreferencesHelper.LOGIN, false);
        sph.putValue(SharedPreferencesHelper.APP_PASSWORD, null);
        sph.putValue(SharedPreferencesHelper.APP_USERNAME, null);
        sph.commit();
        Intent intent = new Intent();
        intent.setClass(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Receives UploadOfflineReportsThread's result; only the dialog dismissal has an effect.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:  // success
                    break;
            }
            if(mProgressDialog != null) mProgressDialog.dismiss();
        }
    };

    /**
     * Shows the loading dialog before starting LoadThread, whose message through mHandlerEditor is
     * what closes it.
     */
    private void loadProgress(){
        mProgressDialog = CommonUtil.loadProgressDialog(getActivity(), getResources().getString(R.string.loading));
        mProgressDialog.show();
        new Thread(new LoadThread()).start();
    }

    /**
     * Last fetched editor definitions; each is also stored in sph under its own key, and open()
     * and postString read those stored copies.
     */
    private String hseqIAEditorJson;
    private String hseqProjectIAEditorJson;
    private String hseqEditorJson;
    private String hseqCheckEditorJson;

    /**
     * The refresh threads run in parallel and ignore their errors, keeping the previous cached
     * value. Offline reports are uploaded only when connected and both SYNC and SEND_TO_DB are on,
     * and the dialog is shown only if at least one report is pending.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            new Thread(new LoadIAEditorTypeThread()).start();
            new Thread(new LoadProjectIAEditorTypeThread()).start();
            new Thread(new LoadHSEQEditorTypeThread()).start();
            new Thread(new LoadLoginThread()).start();
            if(AppConfiguration.CHECK_ENABLED){
                new Thread(new LoadCheckThread()).start();
            }
            if(CommonUtil.isConnecting(getActivity()) && AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB){
                // Upload 2 marks a pending report; uploadReport sets 1 once the server accepts it,
                // so it is not picked up on the next pass.
                offLineReports = Entity.query(Report.class).where(Query.eql("upload", 2)).execute200OrderByIdDesc();
                if(offLineReports != null && offLineReports.size() > 0){
                    mProgressDialog = CommonUtil.loadProgressDialog(getActivity(), getResources().getString(R.string.sentingToDatabase));
                    mProgressDialog.show();
                    new Thread(new UploadOfflineReportsThread()).start();
                }
            }
        }
    }

    /**
     * Uploads each pending report in turn, then signals mHandler, which closes the sending dialog.
     */
    private class UploadOfflineReportsThread implements  Runnable{
        @Override
        public void run() {
            Message msg = new Message();
            try{
                for(int i = 0; i< offLineReports.size(); i++){
                    Report report = offLineReports.get(i);
                    // a report that fails stays pending; the others are still uploaded
                    try{
                        uploadReport(report);
                    }catch(Exception ex){
                    }
                }
                // Reached whenever the loop ends, because each report's failure is caught inside
                // it.
                msg.what = 1;
            }catch(Exception ex){
                msg.what = 0;
            }
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Posts the report form, reads the new server id from the reply and marks the report uploaded
     * before sending any pictures. Any failure before the mark is rethrown wrapped, and the report
     * stays pending.
     */
    private void uploadReport(Report report) throws Exception{
        try{
            String strResult = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN+"backend.php?r=report/api/add", postString(report));
            Gson gson = new Gson();
            ReturnModel returnModel = gson.fromJson(strResult, ReturnModel.class);
            // A missing or non-numeric id throws here, before the report is marked, so it is
            // retried on the next visible pass.
            int id = Integer.parseInt(returnModel.getId());
            // Saved through the ORM right away, so a later picture failure cannot make the report
            // pending again.
            report.setUpload(1);
            report.save();
            if(report.getImagePath1() != null && report.getImagePath1().length() > 0){
                String filesPath = CommonUtil.getFilesPath(getActivity());
                String path; FileInputStream fis;
                // Form fields sent with every picture; the new report id ties each file to the
                // report.
                List<String[]> myParams = new ArrayList<String[]>();
                myParams.add(new String[]{"uid", AppConfiguration.UID});
                myParams.add(new String[]{"id", id+""});
                myParams.add(new String[]{"report", "quick"});
                myParams.add(new String[]{"sub_report", "enclosure"});
                // picture upload failures do not fail the report upload
                try{
                    // imagePath1 holds the form's photo paths joined by "###"
                    String[] photos = report.getImagePath1().split("###");
                    // Files are named id_position.jpg, with position counted from 1 over all
                    // segments, empty ones included. For id 57 and "a###b" they are 57_1.jpg and
                    // 57_2.jpg; for "###b", b is still sent as 57_2.jpg.
                    for(int n = 0; n < photos.length; n++){
                        if(photos[n].length() == 0) continue;
                        // a missing or failed photo does not stop the next ones
                        try{
                            fis = new FileInputStream(new File(photos[n]));
                            byte[] data = CommonUtil.inputStream2Byte(fis);
                            String result = new HttpsURLConnectionHelper().uploadFile(data, id+"_"+(n+1)+".jpg", myParams, "filename");
                            Log.d("upload picture", result);
                        }catch(Exception ex){
                        }
                    }

                    // Unlike imagePath1, this holds a file name without folder or extension,
                    // resolved under the app files path with .jpg added. A failure here also skips
                    // imagePath3, since both share the outer catch.
                    if(report.getImagePath2() != null && report.getImagePath2().length() > 0){
                        path = filesPath+report.getImagePath2()+".jpg";
                        fis = new FileInputStream(new File(path));
                        byte[] data = CommonUtil.inputStream2Byte(fis);
                        String result = new HttpsURLConnectionHelper().uploadFile(data, id+"_2.jpg", myParams, "filename");
                        Log.d("upload picture", result);
                    }

                    if(report.getImagePath3() != null && report.getImagePath3().length() > 0){
                        path = filesPath+report.getImagePath3()+".jpg";
                        fis = new FileInputStream(new File(path));
                        byte[] data = CommonUtil.inputStream2Byte(fis);
                        String result = new HttpsURLConnectionHelper().uploadFile(data, id+"_3.jpg", myParams, "filename");
                        Log.d("upload picture", result);
                    }
                }catch(Exception ex){
                }
            }
        }catch(Exception ex){
            throw new Exception(ex);
        }
    }

    /**
     * Builds the form-encoded body for the report add request. It sends fixed account fields,
     * automail fields when enabled, then one field per text or spinner item in the report's JSON.
     */
    private String postString(Report report){
        StringBuffer sb = new StringBuffer();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", AppConfiguration.UID));
        params.add(new BasicNameValuePair("hr_hash", HttpsURLConnectionHelper.getKey(getActivity())));
        params.add(new BasicNameValuePair("os", "Android"));
        params.add(new BasicNameValuePair("HrReport[uid]", AppConfiguration.UID));
        params.add(new BasicNameValuePair("HrReport[type_id]", report.getType_id() + ""));
        params.add(new BasicNameValuePair("HrReport[status]", "Open"));
        // The field name comes from configuration; the value is the first and second settings
        // joined by a space, so "A" and "B" give "A B".
        params.add(new BasicNameValuePair("HrReport["+AppConfiguration.REPORTBY_ID+"]", sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2)));
        if(AppConfiguration.AUTOMAIL_ENABLED){
            params.add(new BasicNameValuePair("HrReport[receiver_mail]", report.getReceiverMailAddress()));
            params.add(new BasicNameValuePair("HrReport[setting_id]", report.getReceiverMailSettingId()));
            params.add(new BasicNameValuePair("HrReport[your_mail]", sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL)));
        }
        // json array
        List<ReportItem> items = new ArrayList<>();
        Gson gson = new Gson();
        JsonParser parser = new JsonParser();
        // Anything other than a JSON array yields no item fields; the request still carries the
        // fixed fields.
        JsonElement jsonElement = parser.parse(report.getJson());
        if (jsonElement.isJsonArray()) {
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonElement itemElement = jsonArray.get(i);
                ReportItem item = gson.fromJson(itemElement, ReportItem.class);
                items.add(item);
            }
        }
        // Field definitions from the cached HSEQEditor JSON, keyed by database id, used to turn a
        // spinner position into an option id.
        Map<String, HSEQField> fieldMap = HSEQEditorUtils.getHSEQFieldMap(report, sph.getValue("HSEQEditor"), report.getIndexOfReport());
        for (int i = 0; i < items.size(); i++) {
            ReportItem item = items.get(i);
            if(item.getFieldType() == ReportItem.FieldTypeEnum.textfield || item.getFieldType() == ReportItem.FieldTypeEnum.largetext){
                // dates go in the server format, as the form sends them when online
                boolean date = item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date || item.getTextfieldType() == ReportItem.TextFieldTypeEnum.datetime;
                params.add(new BasicNameValuePair("HrReport["+item.getDbId()+"]", date ? Utils.getDBDateFormat(item.getValue()) : item.getValue()));
            }else if(item.getFieldType() == ReportItem.FieldTypeEnum.spinner){
                HSEQField field = fieldMap.get(item.getDbId());
                int index = item.getIndex();
                if(field != null){
                    ArrayList<HSEQOption> options = field.getOptions();
                    // Position 0 sends nothing, and positions 1 to size map to options[index-1].
                    // With 3 options, index 2 sends the second option's id, while 0 or 4 send
                    // nothing.
                    if(options != null && index > 0 && options.size() + 1 > index){
                        HSEQOption option = options.get(index-1);
                        params.add(new BasicNameValuePair("HrReport["+item.getDbId()+"]", option.getId()));
                    }
                }
            }
        }
        // Joins the pairs as name=value with & between them. Values are Uri-encoded and null
        // becomes empty; names are sent as they are, so the value "a b" for HrReport[7] goes out
        // as HrReport[7]=a%20b.
        for(int i = 0; i< params.size(); i++){
            NameValuePair nameValuePair = params.get(i);
            if(i != 0){
                sb.append("&");
            }
            sb.append(nameValuePair.getName());
            sb.append("=");
            sb.append(nameValuePair.getValue() == null ? "" : Uri.encode(nameValuePair.getValue()));
        }
        return sb.toString();
    }

    /**
     * Fetches every editor definition one after another, then commits once. A failure at any step
     * skips the remaining fetches and the commit, yet the handler still closes the dialog.
     */
    private class LoadThread implements Runnable{
        @Override
        public void run() {
            Message msg = new Message();
            try{
                // IA_CATEGORY picks the categories endpoint over the types endpoint; the project
                // IA editor below makes the same choice.
                hseqIAEditorJson = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN+(AppConfiguration.IA_CATEGORY?"backend.php?r=report/api/readIaCategories&uid=" : "backend.php?r=report/api/readIaTypes&uid=")+AppConfiguration.UID, "");
                sph.putValue("HSEQIAEditor", hseqIAEditorJson);

                hseqProjectIAEditorJson = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN+(AppConfiguration.IA_CATEGORY ? "backend.php?r=report/api/readIaLswCategories&uid=" : "backend.php?r=report/api/readIaLswTypes&uid=")+AppConfiguration.UID, "");
                sph.putValue("HSEQIAEditor2", hseqProjectIAEditorJson);

                hseqEditorJson = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN+"backend.php?r=report/api/readTypes&uid="+AppConfiguration.UID, "");
                sph.putValue("HSEQEditor",hseqEditorJson);

                if(AppConfiguration.CHECK_ENABLED){
                    hseqCheckEditorJson = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN+"backend.php?r=report/api/readField&uid="+AppConfiguration.UID+"&id="+AppConfiguration.CHECK_CONNECTED_DROPDOWN_ID, "");
                    sph.putValue("HSEQCHECKEditor",hseqCheckEditorJson);
                }

                if(AppConfiguration.AUTOMAIL_ENABLED){
                    String emailsJson = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN+"sja/api/index.php?do=get_emails&send_type=Receiver&uid="+AppConfiguration.UID, "");
                    sph.putValue(SharedPreferencesHelper.EMAILS_JSON, emailsJson);
                }

                sph.commit();
                msg.what = 1;
            } catch (Exception e) {
                e.printStackTrace();
                msg.what = 0;
            }
            mHandlerEditor.sendMessage(msg);
        }
    }

    /**
     * Each of these single-definition threads refreshes and commits its own key, so one failing
     * request does not stop the others; errors are ignored and the old cached value stays.
     */
    private class LoadIAEditorTypeThread implements Runnable{
        @Override
        public void run() {
            try {
                hseqIAEditorJson = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN+(AppConfiguration.IA_CATEGORY?"backend.php?r=report/api/readIaCategories&uid=" : "backend.php?r=report/api/readIaTypes&uid=")+AppConfiguration.UID, "");
                sph.putValue("HSEQIAEditor", hseqIAEditorJson);
                sph.commit();
            } catch (Exception e) {
            }
        }
    }

    private class LoadProjectIAEditorTypeThread implements Runnable{
        @Override
        public void run() {
            try {
                hseqProjectIAEditorJson = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN+(AppConfiguration.IA_CATEGORY ? "backend.php?r=report/api/readIaLswCategories&uid=" : "backend.php?r=report/api/readIaLswTypes&uid=")+AppConfiguration.UID, "");
                sph.putValue("HSEQIAEditor2", hseqProjectIAEditorJson);
                sph.commit();
            } catch (Exception e) {
            }
        }
    }

    private class LoadHSEQEditorTypeThread implements Runnable{
        @Override
        public void run() {
            try {
                hseqEditorJson = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN+"backend.php?r=report/api/readTypes&uid="+AppConfiguration.UID, "");
                sph.putValue("HSEQEditor",hseqEditorJson);
                sph.commit();
            } catch (Exception e) {
            }
        }
    }

    private class LoadCheckThread implements Runnable{
        @Override
        public void run() {
            try {
                String checkFieldId = AppConfiguration.CHECK_CONNECTED_DROPDOWN_ID;
                // Without a connected dropdown id there is no field to read, so nothing is
                // fetched.
                if(StringUtils.isEmpty(checkFieldId)){
                    return;
                }
                hseqCheckEditorJson = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN+"backend.php?r=report/api/readField&uid="+AppConfiguration.UID+"&id="+checkFieldId, "");
                sph.putValue("HSEQCHECKEditor",hseqCheckEditorJson);
                sph.commit();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replays the stored login to the server to refresh per-user settings, and only runs when both
     * username and password are non-empty. A reply counts as valid only with ret "ok", code "0"
     * and the same uid as the app; any other reply logs out. An exception is only printed, so a
     * network failure keeps the user logged in.
     */
    private class LoadLoginThread implements Runnable{
        @Override
        public void run() {
            try {
                SharedPreferencesHelper helper = new SharedPreferencesHelper(getActivity());
                String username = helper.getValue(SharedPreferencesHelper.APP_USERNAME);
                String password = helper.getValue(SharedPreferencesHelper.APP_PASSWORD);
                if(username != null && username.length() > 0 && password != null && password.length() > 0){
                    StringBuffer sb = new StringBuffer();
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("uid", "-1"));
                    params.add(new BasicNameValuePair("os", "Android"));
                    params.add(new BasicNameValuePair("app_user", username));
                    params.add(new BasicNameValuePair("app_password", password));
                    params.add(new BasicNameValuePair("description", LoginActivity.getDescriptionJson(getActivity())));
                    for(int i = 0; i< params.size(); i++){
                        NameValuePair nameValuePair = params.get(i);
                        if(i != 0){
                            sb.append("&");
                        }
                        sb.append(nameValuePair.getName());
                        sb.append("=");
                        sb.append(Uri.encode(nameValuePair.getValue()));
                    }
                    // An empty or unparsable reply makes the field reads below throw, which lands
                    // in the catch rather than in logout.
                    String strResult = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN+"backend.php?r=report/api/login", sb.toString());
                    Log.d("submit", strResult);
                    Gson gson = new Gson();
                    ReturnModel returnModel = gson.fromJson(strResult, ReturnModel.class);
                    if(returnModel.getRet().equals("ok") && returnModel.getCode().equals("0") && AppConfiguration.UID.equals(returnModel.getUid())){
                        sph.putValue(SharedPreferencesHelper.CHECK_CONNECTED_DROPDOWN_ID, returnModel.getMember().getCheck_construction_site());
                        sph.putValue(SharedPreferencesHelper.CD_LINK, returnModel.getMember().getControlled_documents());
                        sph.putValue(SharedPreferencesHelper.CD_LINK2, returnModel.getMember().getControlled_documents2());
                        sph.putValue(SharedPreferencesHelper.USER_LOGO, returnModel.getMember().getUi_logo());
                        sph.putValue(SharedPreferencesHelper.USER_SUBUID, returnModel.getSubuid());
                        sph.putValue(SharedPreferencesHelper.USER_FULLNAME, returnModel.getFull_name());

                        String controlled_documents = returnModel.getMember().getControlled_documents();
                        String controlled_documents2 = returnModel.getMember().getControlled_documents2();
                        // The documents tab is shown when either link is non-empty and hidden only
                        // when both are empty.
                        if(StringUtils.isEmpty(controlled_documents) && StringUtils.isEmpty(controlled_documents2)){
                            sph.putBoolean(SharedPreferencesHelper.TAB_CD, false);
                        }else{
                            sph.putBoolean(SharedPreferencesHelper.TAB_CD, true);
                        }

                        sph.commit();
                    }else{
                        logout();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs after onCreateView, so the buttons exist. The final onHiddenChanged(false) starts the
     * refresh and upload work on first display, because Android only sends that callback when the
     * hidden state changes.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onButtonClickListener(button1, 1);
        onButtonClickListener(button2, 2);
        onButtonClickListener(button3, 3);
        onButtonClickListener(button4, 4);
        onButtonClickListener(button5, 5);
        onButtonClickListener(button6, 6);
        archiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ReportsArchiveActivity.class);
                getActivity().startActivity(intent);
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MasterActivity)getActivity()).toggle();
            }
        });
        onHiddenChanged(false);
    }

    /**
     * The form number is captured per button, and open runs only from the base class's login
     * success callback.
     */
    private void onButtonClickListener(ASButton button, final int i){
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                index = i;
                checkLogin(new LoginListener() {
                    @Override
                    public void onLoginSucceeded() {
                        open();
                    }
                });
            }
        });
    }

    /**
     * Without completed setup, the settings dialog is shown instead. Form 2 opens the IA screen
     * with the first cached IA editor and does nothing when none is cached; every other number
     * opens the quick report screen with that number passed as "index".
     */
    private void open(){
        if(!sph.alreadySetup()){
            showSettingsDialog();
        }else{
            if(index == 2){
                String iaEditorJson = sph.getValue("HSEQIAEditor");
                ArrayList<IAEditor> iaEditors = HSEQEditorUtils.getIAEditorList(iaEditorJson);
                if(iaEditors == null || iaEditors.size() == 0){
                    return;
                }
                Intent intent = new Intent(getActivity(), IAActivity.class);
                intent.putExtra("iaEditor", iaEditors.get(0));
                getActivity().startActivity(intent);
            }else{
                Intent intent = new Intent(getActivity(), QuickReportActivity.class);
                intent.putExtra("index", index);
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * An empty cached IA editor is taken as the first run and triggers the full blocking load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if(sph.getValue("HSEQIAEditor").length() == 0){
            loadProgress();
        }

        View view = inflater.inflate(R.layout.quick_reports_fragment, container, false);
        button1 = (ASButton)view.findViewById(R.id.form1);
        button2 = (ASButton)view.findViewById(R.id.form2);
        button3 = (ASButton)view.findViewById(R.id.form3);
        button4 = (ASButton)view.findViewById(R.id.form4);
        button5 = (ASButton)view.findViewById(R.id.form5);
        button6 = (ASButton)view.findViewById(R.id.form6);
        archiveButton = (ImageButton)view.findViewById(R.id.archiveButton);
        menuButton = (ImageButton)view.findViewById(R.id.buttonMenu);
        return view;
    }

    /**
     * In landscape or portrait the saved language, when set, is applied again so the chosen locale
     * holds after the configuration change; other orientation values leave the locale alone.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
            if(language != null && language.length() >= 1){
                LanguageUtil.setDefaultLocale(getActivity(), language);
            }
        }else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
            if(language != null && language.length() >= 1){
                LanguageUtil.setDefaultLocale(getActivity(), language);
            }
        }
    }

}
