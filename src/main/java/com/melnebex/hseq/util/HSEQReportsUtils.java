/*
 * Builds the JSON bodies sent for checks, SJA/QRA assessments and inspections, and answers
 * dropdown lookups from JSON stored in SharedPreferencesHelper. Receiver lookups parse the
 * EMAILS_JSON list, field-option lookups parse the "HSEQEditor" sheets, and reference, site and
 * builder lookups parse the nested "HSEQCHECKEditor" field. Every list method puts a blank entry
 * first, and the index methods search those same lists, so a returned index is a position in a
 * list that starts with that blank. Nothing is cached: each call re-reads and re-parses the stored
 * JSON. The rest are small helpers for mandatory labels, field validation, casing, file reading
 * and MD5 hashing.
 */
package com.melnebex.hseq.util;

import android.content.Context;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQLabel;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Check;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.roscopeco.ormdroid.Entity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.HSEQUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;

public class HSEQReportsUtils {

    public static void setMandatory(TextView textView) {
        // The current text goes through string concatenation, which keeps its characters but drops
        // any earlier styling. Calling this twice on the same view adds a second asterisk.
        textView.setText(Html.fromHtml("<html>" + textView.getText() + "<font color=red>&nbsp;*</font></html>"));
    }

    /**
     * Returns true when the widget counts as empty: an EditText holding only whitespace, or a
     * Spinner still on position 0, the blank first entry the list builders below supply.
     */
    public static boolean badReportField(Object obj) {
    	boolean empty = true;
    	// The class must match exactly, so a subclass of EditText or Spinner falls to the last
    	// branch and is reported as not empty.
    	if(obj.getClass() == EditText.class){
    		EditText editText = (EditText) obj;
    		if (editText.getText().toString().trim().length()==0)
                empty = true;
    		else
    			empty = false;
    	}else if(obj.getClass() == Spinner.class){ 
	        Spinner spinner = (Spinner) obj;
	        if (spinner.getSelectedItemPosition() == 0) 
	            empty = true;
	        else
	        	empty = false;
    	}else{
    		// Unknown widget types are logged and treated as filled, so they never block a report.
    		Log.w(HSEQReportsUtils.class.getName(),"Unable to validate field");
    		empty = false;
    	}
    	return empty;
    }
    
    /**
     * Each space-separated word is passed through toProperCase and the results are joined with no
     * separator, e.g. "fire EXIT door" gives "FireExitDoor".
     */
    public static String toCamelCase(final String init) {
        final String[] words = init.split(" ");
        StringBuilder ret = new StringBuilder();
        for(int i=0; i<words.length; i++)
            ret.append(toProperCase(words[i]));

        return ret.toString();
    }

    static String toProperCase(final String s) {
        // An empty word, e.g. from a double space, is kept empty.
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }
    
    /** 
     * Retrieve whether or not the user has a SDCARD. 
     */  
    public static boolean hasSDCard() {  
        // True only while external storage reports the mounted state.
        String status = Environment.getExternalStorageState();  
        if (Environment.MEDIA_MOUNTED.endsWith(status))  
             return true;  
        return false;  
    } 
    
    /** 
     * Read the file contents into a string and return this. 
     */  
    public static String getContents(File aFile) {  
        // On an IOException the stack trace is printed and whatever was read before the failure is
        // returned, possibly an empty string.
        StringBuilder contents = new StringBuilder();  

        try {  
            // use buffering, reading one line at a time 
            // FileReader always assumes default encoding is OK! 
            BufferedReader input =  new BufferedReader(new FileReader(aFile));  
           try {  
               String line = null; // not declared within while loop 
               while (( line = input.readLine()) != null){  
                   contents.append(line);  
                   // Each line, including the last, gets the platform line separator, so a
                   // non-empty result always ends with one.
                   contents.append(System.getProperty("line.separator"));  
               }  
             } finally {  
               input.close();  
             }  
        }  
        catch (IOException ex){  
          ex.printStackTrace();  
        }  
        
        return contents.toString();  
    }
     
    /**
     * The body has a single key, e.g. {"uid":"<UID>"}, taken from AppConfiguration.UID.
     */
    public static String getCheckJson(Check check,Context context){
    	//send Json
		StringBuffer json = new StringBuffer();
		json.append("{");
		json.append("\"uid\":\"" + AppConfiguration.UID + "\"");
		
		json.append("}");
		return json.toString();
    }
    
	/**
	 * Builds the assessment JSON by hand, escaping most text through HSEQUtils.string2Json.
	 * Several key names depend on isQRA(): QRA sends "comments", "qra_date", "process_step" and
	 * "potential_risks" where SJA sends "main_task", "sja_date", "title" and "potential_hazards".
	 */
	public static String getSJAJson(SJA sja,Context context){
    	//send Json
		StringBuffer json = new StringBuffer();
		json.append("{");
		json.append("\"uid\":\"" + AppConfiguration.UID + "\",");
		SharedPreferencesHelper prefs = new SharedPreferencesHelper(context);
		String suid = prefs.getValue(SharedPreferencesHelper.USER_SUBUID);
		// A missing or empty sub-user id is sent as "0".
		if(StringUtils.isEmpty(suid)) suid = "0";
		json.append("\"subuid\":\"" + suid + "\",");
		json.append("\"project_name\":\"" + HSEQUtils.string2Json(sja.getProjectName()) + "\",");
		if(sja.isQRA()){
			json.append("\"comments\":\"" + HSEQUtils.string2Json(sja.getMainTask()) + "\",");
		}else{
			json.append("\"main_task\":\"" + HSEQUtils.string2Json(sja.getMainTask()) + "\",");
		}
		
		// Site and builder are sent only when both configuration switches are on, and they are
		// written as they are, without going through string2Json.
		if(AppConfiguration.CHECK_IASJA_ENABLED && AppConfiguration.CHECK_CONNECTED_DROPDOWN){
			json.append("\"construction_site\":\"" + sja.getSite() + "\",");
			json.append("\"builder\":\"" + sja.getBuilding() + "\",");
		}
		json.append("\"location\":\"" + HSEQUtils.string2Json(sja.getLocation()) + "\",");
		json.append("\"performed_by\":\"" + HSEQUtils.string2Json(sja.getName()) + "\",");
		// Newlines are replaced with "<Br/>" before escaping, so multi-line text arrives as HTML
		// breaks; null becomes "".
		json.append("\"participants\":\"" + HSEQUtils.string2Json((sja.getParti() != null ? sja.getParti().replaceAll("\n", "<Br/>"):"")) + "\",");
		json.append("\"conclusion\":\"" + HSEQUtils.string2Json((sja.getConclusion() != null ? sja.getConclusion().replaceAll("\n", "<Br/>"):"")) + "\",");
		// Only getIsTotal() == 1 means "Yes"; every other value sends "No".
		json.append("\"risk_acceptable\":\"" + (sja.getIsTotal()==1?"Yes":"No") + "\",");
		
		if(sja.isQRA()){
			json.append("\"qra_date\":\"" + Utils.getDBDateFormat(sja.getDate()) + "\",");
		}else{
			json.append("\"sja_date\":\"" + Utils.getDBDateFormat(sja.getDate()) + "\",");
		}
		// "status" is the last scalar key and has no trailing comma. The subtasks array below adds
		// its own leading comma, so the object stays valid whether or not risks exist.
		json.append("\"status\":\"" + "Completed" + "\"");
		
		// Risks are loaded for this assessment's id in their stored sort order, and that order
		// becomes task_order.
		List<Risk> risks = Entity.query(Risk.class).executeOrderBySort(sja.getId());
		if(risks.size() > 0){
			json.append(",");
			json.append("\"subtasks\": [");
			for (int i = 0; i < risks.size(); i ++) {
				Risk risk = risks.get(i);
				// The first element opens with "{" and the later ones with ",{", so the array
				// never starts with a comma.
				if(i==0) json.append("{");
				else json.append(",{");
				json.append("\"uid\":\"" + AppConfiguration.UID + "\",");
				if(sja.isQRA()){
					json.append("\"process_step\":\"" + HSEQUtils.string2Json(risk.getSubtask()) + "\",");
					json.append("\"potential_risks\":\"" + HSEQUtils.string2Json((risk.getDesc() != null ? risk.getDesc().replaceAll("\n", "<Br/>"):"")) + "\",");
					
				}else{
					json.append("\"title\":\"" + HSEQUtils.string2Json(risk.getSubtask()) + "\",");
					json.append("\"potential_hazards\":\"" + HSEQUtils.string2Json((risk.getDesc() != null ? risk.getDesc().replaceAll("\n", "<Br/>"):"")) + "\",");
				}
				json.append("\"action_need\":\"" + HSEQUtils.string2Json((risk.getWhichActions() != null ? risk.getWhichActions().replaceAll("\n", "<Br/>"):"")) + "\",");
				int performAction = risk.getActionPerformed();
				// 0 means no answer and sends "", 1 sends "Yes", and any other value sends "No".
				json.append("\"action_performed\":\"" + (performAction==0?"":(performAction==1?"Yes":"No")) + "\",");
				// Risk levels map 1 to "green", 2 to "yellow" and 3 to "red"; any other value,
				// such as 0 for unset, sends "". The same mapping is used for new_risk_value.
				json.append("\"risk_value\":\"" + (risk.getRiskValue()==1?"green":(risk.getRiskValue()==2?"yellow":(risk.getRiskValue()==3?"red":""))) + "\",");
				json.append("\"new_risk_value\":\"" + (risk.getNewRiskValue()==1?"green":(risk.getNewRiskValue()==2?"yellow":(risk.getNewRiskValue()==3?"red":""))) + "\",");
				json.append("\"comments\":\"" + HSEQUtils.string2Json((risk.getAttr1() != null ? risk.getAttr1().replaceAll("\n", "<Br/>"):"")) + "\",");
				// task_order is the zero-based position in the sorted risk list, sent as a string,
				// e.g. "0" for the first subtask.
				json.append("\"task_order\":\"" + i + "\"");
				json.append("}");
			
			}
			
			json.append("]");
		}
		
		json.append("}");
		return json.toString();
    }
    
    /**
     * Builds the inspection JSON from the IA record and the checkpoints passed in, using the same
     * hand-written layout and escaping as getSJAJson.
     */
    public static String getIAJson(IA ia,List<Checkpoint> checkpoints,Context context){
    	//send Json
		StringBuffer json = new StringBuffer();
		json.append("{");
		json.append("\"uid\":\"" + AppConfiguration.UID + "\",");
		SharedPreferencesHelper prefs = new SharedPreferencesHelper(context);
		String suid = prefs.getValue(SharedPreferencesHelper.USER_SUBUID);
		if(StringUtils.isEmpty(suid)) suid = "0";
		json.append("\"subuid\":\"" + suid + "\",");
		
		// Receiver mail and setting id are sent only with automail on; nulls become "" and are not
		// escaped.
		if(AppConfiguration.AUTOMAIL_ENABLED){
			json.append("\"receiver_mail\":\"" + (ia.getEmailAddressReceiver() != null?ia.getEmailAddressReceiver():"")+ "\",");
			json.append("\"setting_id\":\"" + (ia.getSettingIdReceiver() != null?ia.getSettingIdReceiver():"")+ "\",");
		}
		json.append("\"company\":\"" + HSEQUtils.string2Json(ia.getCompany()) + "\",");
		
		if(AppConfiguration.CHECK_IASJA_ENABLED && AppConfiguration.CHECK_CONNECTED_DROPDOWN){
			json.append("\"construction_site\":\"" + ia.getSite() + "\",");
			json.append("\"builder\":\"" + ia.getBuilding() + "\",");
		}
		
		json.append("\"location\":\"" + HSEQUtils.string2Json(ia.getLocation()) + "\",");
		json.append("\"performed_by\":\"" + HSEQUtils.string2Json(ia.getName()) + "\",");
		// As in getSJAJson, a null participants or conclusion value sends "".
		json.append("\"participants\":\"" + HSEQUtils.string2Json((ia.getParti() != null ? ia.getParti().replaceAll("\n", "<Br/>"):"")) + "\",");
		json.append("\"conclusion\":\"" + HSEQUtils.string2Json((ia.getConclusion() != null ? ia.getConclusion().replaceAll("\n", "<Br/>"):"")) + "\",");
		// "inspection" carries the IA record's database id, and "ia_date" below uses the same
		// database date format as the SJA dates.
		json.append("\"inspection\":\"" + ia.getDbId() + "\",");
		
		json.append("\"ia_date\":\"" + Utils.getDBDateFormat(ia.getDate()) + "\",");
		// The inspection counts as completed unless at least one checkpoint has value 2; the loop
		// stops at the first such checkpoint and marks it "In Progress". An empty list stays
		// "Completed".
		String status = "Completed";
		for(int i=0;i<checkpoints.size();i++){
			Checkpoint cp = checkpoints.get(i);
			if(cp.getCheckpoint() == 2){
				status = "In Progress";
				break;
			}
		}
		json.append("\"status\":\"" + status + "\"");
		if(checkpoints.size() > 0){
			json.append(",");
			json.append("\"checkpoints\": [");
			for (int i = 0; i < checkpoints.size(); i ++) {
				Checkpoint checkpoint = checkpoints.get(i);
				if(i==0) json.append("{");
				else json.append(",{");
				json.append("\"uid\":\"" + AppConfiguration.UID + "\",");
				// The id is string concatenation of the checkpoint's db id and its 1-based
				// position, not a sum: a db id of 17 at position 0 gives "171".
				json.append("\"cp_id\":\"" + checkpoint.getDbId() + (i+1) + "\",");
				// Unlike the other text fields here, cp_value is written without string2Json.
				json.append("\"cp_value\":\"" + checkpoint.getCheckpointDBValue() + "\",");
				json.append("\"cause\":\"");
				// A cause is sent only for checkpoints with value 2 and a cause index above 0,
				// named from the 1-based index, e.g. index 2 gives "cause3". Index 0 sends an
				// empty cause.
				if(checkpoint.getCheckpoint()==2 && checkpoint.getCpIndex()>0){
					json.append(("cause"+(checkpoint.getCpIndex()+1)));
				}else{
					json.append("");
				}
				
				json.append("\",");
				// A null comment still sends "comments":"", so every checkpoint object has the
				// same keys.
				if(checkpoint.getComment()!=null){
					json.append("\"comments\":\"" + HSEQUtils.string2Json(checkpoint.getComment().replaceAll("\n", "<Br/>")) + "\"");
				}else{
					json.append("\"comments\":" + "\"\"");
				}
				json.append("}");
			
			}
			
			json.append("]");
		}
		
		json.append("}");
		return json.toString();
    }

    /**
     * Parses the stored receiver array with Gson into Mails objects and filters them by module.
     */
    public static List getReceiverList(SharedPreferencesHelper prefs,int type){
    	//type = 1  receivers with the ia module
    	//type = 0  receivers with the quick module
    	//type = -1 all receivers
    	String email_json = prefs.getValue(SharedPreferencesHelper.EMAILS_JSON);
		List emailList = new ArrayList();
		// A blank receiver is always at index 0, so list positions line up with a dropdown whose
		// first entry is empty.
		Mails defaultReceiver = new Mails();
		defaultReceiver.setEmail("");
		defaultReceiver.setSetting_id("");
		defaultReceiver.setFull_name("");
		emailList.add(defaultReceiver);
    	// With no stored JSON the result is just the blank receiver.
    	if(email_json != null && email_json.length() > 0){
	    	Gson gson = new Gson();
	    	JsonArray asJsonArray = new JsonParser().parse(email_json).getAsJsonArray();
	    	if(asJsonArray.size() > 0){
		    	for (int i = 0; i < asJsonArray.size(); i ++) {
		    		Mails emailGroup = gson.fromJson(asJsonArray.get(i), Mails.class);
		    		// Modules must appear wrapped in commas, e.g. ",ia,quick," matches type 1
		    		// while "ia,quick" does not. A type other than 1, 0 or -1 adds nothing beyond
		    		// the blank.
		    		if(type == 1 && emailGroup.getModules() != null && emailGroup.getModules().indexOf(",ia,") > -1  ){
		    			emailList.add(emailGroup);
		    		}else if(type == 0 && emailGroup.getModules() != null && emailGroup.getModules().indexOf(",quick,") > -1 ){
		    			emailList.add(emailGroup);
		    		}else if(type == -1){
		    			emailList.add(emailGroup);
		    		}
		    	}
	    	}
    	}
    	return emailList;
    }
    
    //tra ve ds Full name 
    public static List getReceiverFullNameList(SharedPreferencesHelper prefs,int type){
    	//type = 1  receivers with the ia module
    	//type = 0  receivers with the quick module
    	//type = -1 all receivers
    	String email_json = prefs.getValue(SharedPreferencesHelper.EMAILS_JSON);
    	List emailList = new ArrayList();
		emailList.add("");
    	if(email_json != null && email_json.length() > 0){
	    	Gson gson = new Gson();
	    	JsonArray asJsonArray = new JsonParser().parse(email_json).getAsJsonArray();
	    	if(asJsonArray.size() > 0){
		    	for (int i = 0; i < asJsonArray.size(); i ++) {
		    		Mails emailGroup = gson.fromJson(asJsonArray.get(i), Mails.class);
		    		if(type == 1 && emailGroup.getModules() != null && emailGroup.getModules().indexOf(",ia,") > -1  ){
		    			emailList.add(emailGroup.getFull_name());
		    		}else if(type == 0 && emailGroup.getModules() != null && emailGroup.getModules().indexOf(",quick,") > -1 ){
		    			emailList.add(emailGroup.getFull_name());
		    		}else if(type == -1){
		    			emailList.add(emailGroup.getFull_name());
		    		}
		    	}
	    	}
    	}
    	return emailList;
    }
    
    //get full name by Setting_ID
    public static String getFullNameBySettingId(String settingId,SharedPreferencesHelper prefs){
    	String result = "";
    	if(settingId != null && prefs != null){ 		
	    	List lstReceiver = getReceiverList(prefs,-1);
			for(int i = 0 ;i< lstReceiver.size(); i++){
				if(settingId.equals(((Mails)lstReceiver.get(i)).getSetting_id())){
					result = ((Mails)lstReceiver.get(i)).getFull_name();
					break;
				}
			}
    	}
		return result;
    }  
    
    /**
     * Returns a position in getReceiverList for the same type, so the first real receiver is 1. An
     * empty settingId matches the blank entry and returns 0; null input or no match returns -1.
     */
    public static int getReceiverIndexBySettingId(String settingId,SharedPreferencesHelper prefs,int type){
    	//type = 1  receivers with the ia module
    	//type = 0  receivers with the quick module
    	//type = -1 all receivers
    	int result = -1;
    	if(settingId != null && prefs != null){ 		
	    	List lstReceiver = getReceiverList(prefs,type);
			for(int i = 0 ;i< lstReceiver.size(); i++){
				if(settingId.equals(((Mails)lstReceiver.get(i)).getSetting_id())){
					result = i;
					break;
				}
			}
    	}
		return result;
    }    
    
	/**
	 * Finds the field whose column equals id in the stored editor sheets and returns its options
	 * after a blank option at index 0. Each option's labels are read from its "text" array and
	 * attached with setLabels.
	 */
	public static List<HSEQOption> getOptionList(String id, SharedPreferencesHelper prefs){
		List<HSEQOption> result = new ArrayList<HSEQOption>();
		result.add(new HSEQOption());
		
		String value = prefs.getValue("HSEQEditor");
		if(value != null && value.length() != 0){
			// The stored value is an array of sheets, each holding a "fields" array. Only the
			// first sheet is searched here; the second is tried below.
			JSONArray jarr = JSON.parseArray(value);
			
			
			// first sheet
			JSONArray farr = jarr.getJSONObject(0).getJSONArray("fields");
	        if(farr.size() > 0){
	        	for (int i = 0; i < farr.size(); i ++) {
	        		JSONObject jobj = (JSONObject) farr.get(i);
					HSEQField model = JSON.parseObject(jobj.toJSONString(), HSEQField.class);
					// Fields are matched on column only; the first match ends the search.
					if(!model.getColumn().equals(id))
						continue;
					
					JSONArray jarr_option = (JSONArray)jobj.get("options");
					if(jarr_option != null) {
						ArrayList<HSEQOption> ol = new ArrayList<HSEQOption> ();
						for(int j = 0; j < jarr_option.size(); j++) {
							JSONObject joo = jarr_option.getJSONObject(j);
							HSEQOption option = JSON.parseObject(joo.toJSONString(), HSEQOption.class);
							ol.add(option);
							
							JSONArray jal = joo.getJSONArray("text");
							ArrayList<HSEQLabel> ll = new ArrayList<HSEQLabel>();							
							for (int k = 0; k < jal.size(); k++) {
								HSEQLabel hl = JSON.parseObject(jal.get(k).toString(), HSEQLabel.class);
								ll.add(hl);
							}
							option.setLabels(ll);
						}
						model.setOptions(ol);
					}
					
					result.addAll(model.getOptions());					
					break;
				}
	        }
	        
	        // second sheet, when nothing was found in the first
	        if(jarr.size() > 1 && result.size() == 1) {
	        	JSONArray farr2 = jarr.getJSONObject(1).getJSONArray("fields");
		        if(farr2.size() > 0){
		        	for (int i = 0; i < farr2.size(); i ++) {
		        		JSONObject jobj = (JSONObject) farr2.get(i);
						HSEQField model = JSON.parseObject(jobj.toJSONString(), HSEQField.class);
						if(!model.getColumn().equals(id))
							continue;
						
						JSONArray jarr_option = (JSONArray)jobj.get("options");
						if(jarr_option != null) {
							ArrayList<HSEQOption> ol = new ArrayList<HSEQOption> ();
							for(int j = 0; j < jarr_option.size(); j++) {
								JSONObject joo = jarr_option.getJSONObject(j);
								HSEQOption option = JSON.parseObject(joo.toJSONString(), HSEQOption.class);
								ol.add(option);
								
								JSONArray jal = joo.getJSONArray("text");
								ArrayList<HSEQLabel> ll = new ArrayList<HSEQLabel>();							
								for (int k = 0; k < jal.size(); k++) {
									HSEQLabel hl = JSON.parseObject(jal.get(k).toString(), HSEQLabel.class);
									ll.add(hl);
								}
								option.setLabels(ll);
							}
							model.setOptions(ol);
						}
						
						result.addAll(model.getOptions());					
						break;
					}
		        }
	        }
		}
        return result;
	}
	
	/**
	 * Returns the labels in the current database language, led by "" so positions match a dropdown
	 * that starts blank.
	 */
	public static List getTitleList(String id, SharedPreferencesHelper prefs){
		List titleList = new ArrayList();
		titleList.add("");
		
		String value = prefs.getValue("HSEQEditor");
		if(value == null || value.length() == 0)
			return titleList;
		
		String locale = prefs.getValue(SharedPreferencesHelper.LANGUAGE);
		// The stored language setting is converted by HSEQEditorUtils.getDBLanguage before labels
		// are compared with it.
		locale = HSEQEditorUtils.getDBLanguage(locale);
		
		List<HSEQOption> options = getOptionList(id, prefs);
		for(int i = 0; i < options.size(); i++) {
			HSEQOption option = options.get(i);
			// An option with no label in this language adds no title, so positions in this list
			// can drift from getOptionList.
			if(option.getLabels() == null)
				continue;
			
			for (int k = 0; k < option.getLabels().size(); k++) {
            	HSEQLabel label = option.getLabels().get(k);
        		if(label.getLanguage().equals(locale)) {
        			titleList.add(label.getValue());
        			break;
        		}
            }
		}
		
		return titleList;
	}
	
	//tra ve ds'label' title theo db_id
	public static String getLableTitleByDbId(Context context,String id, SharedPreferencesHelper prefs){
		String result = "";
		// A null id returns "" before the stored JSON is parsed. The null check after parsing
		// returns "" when no array is obtained.
		if(id == null) return result;
		
		JSONArray jarr = JSON.parseArray(prefs.getValue("HSEQEditor"));
		if(jarr == null) return result;
		JSONArray farr = jarr.getJSONObject(0).getJSONArray("fields");
        if(farr.size() > 0){
        	for (int i = 0; i < farr.size(); i ++) {
        		JSONObject jobj = (JSONObject) farr.get(i);
				HSEQField model = JSON.parseObject(jobj.toJSONString(), HSEQField.class);
				if(model.getColumn().equals(id) || (model.getColumn2() != null && model.getColumn2().equals(id)) || (model.getColumn3() != null && model.getColumn3().equals(id))){
					JSONArray jarr_label = (JSONArray)jobj.get("label");
					ArrayList<HSEQLabel> ll = new ArrayList<HSEQLabel>();
					for(int j = 0; j < jarr_label.size(); j++) {
						JSONObject joo = jarr_label.getJSONObject(j);
						HSEQLabel label = JSON.parseObject(joo.toJSONString(), HSEQLabel.class);
						ll.add(label);
					}
					HSEQLabel hl = HSEQEditorUtils.getLanguageLabelByLabels(context, ll);
					result = hl.getValue();
					break;
				}
			}
        }
		
        return result;
	}
	
	/**
	 * Returns the label of the option with id db_id within field id, chosen through the
	 * prefs-based getLanguageLabelByLabels. Empty inputs, no match or a match without labels give
	 * "".
	 */
	public static String getValueByDbId(String id, String db_id,
			SharedPreferencesHelper prefs) {
		String result = "";
		if(StringUtils.isEmpty(id) || prefs == null || StringUtils.isEmpty(db_id)) return result;
		List<HSEQOption> options = getOptionList(id, prefs);
		for(int i = 0; i < options.size(); i++) {
			HSEQOption option = options.get(i);
			if (db_id.equals(option.getId()) && option.getLabels() != null) {
				HSEQLabel label = HSEQEditorUtils.getLanguageLabelByLabels(prefs, option.getLabels());
				result = label.getValue();
				break;
			}
		}
		
		return result;
	}

	/**
	 * The index is a position in getOptionList, which starts with the blank option, so it can be
	 * used directly as a dropdown position; -1 means not found or bad input.
	 */
	public static int getIndexByDbOptionId(String id, String db_id, SharedPreferencesHelper prefs) {
		int result = -1;
		if(StringUtils.isEmpty(id) || prefs == null || StringUtils.isEmpty(db_id)) return result;
		List<HSEQOption> options = getOptionList(id, prefs);
		for(int i = 0; i < options.size(); i++) {
			HSEQOption option = options.get(i);
			if (db_id.equals(option.getId())) {
				result = i;
				break;
			}
		}
		
		return result;
	}
    
	
	/**
	 * Parses the single reference field stored under "HSEQCHECKEditor" and returns its options
	 * after a blank option. The field's type decides the depth: "dropdown2" also loads each
	 * option's children (sites), and "dropdown3" also loads the children's children (builders).
	 */
	public static List<HSEQOption> getRefOptionList(SharedPreferencesHelper prefs) {
		List<HSEQOption> result = new ArrayList<HSEQOption>();
		result.add(new HSEQOption());		
		String value = prefs.getValue("HSEQCHECKEditor");
		if( value== null || value.length() == 0)
			return result;
		
		// The same text is parsed twice: once into an HSEQField for its type, and once as a raw
		// object to walk the nested "options", "children" and "text" arrays.
		HSEQField ref = JSON.parseObject(value, HSEQField.class);
		
		JSONObject jRef = JSONObject.parseObject(value);
		// Without an "options" key only the blank option is returned.
		if (jRef.containsKey("options"))
		{
			JSONArray jarr_option = (JSONArray)jRef.get("options");
			if(jarr_option != null) {
				ArrayList<HSEQOption> ol = new ArrayList<HSEQOption> ();
				for(int j = 0; j < jarr_option.size(); j++) {
					JSONObject joo = jarr_option.getJSONObject(j);
					HSEQOption option = JSON.parseObject(joo.toJSONString(), HSEQOption.class);
					ol.add(option);
					
					JSONArray jal = joo.getJSONArray("text");
					ArrayList<HSEQLabel> ll = new ArrayList<HSEQLabel>();							
					for (int k = 0; k < jal.size(); k++) {
						HSEQLabel hl = JSON.parseObject(jal.get(k).toString(), HSEQLabel.class);
						ll.add(hl);
					}
					option.setLabels(ll);
					
					// additional level list (site and builder)					
					if (ref.getType().equals("dropdown2") || ref.getType().equals("dropdown3"))
					{
						JSONArray jcArr = (JSONArray)joo.get("children");
						ArrayList<HSEQOption> cl = new ArrayList<HSEQOption> ();
						if (jcArr != null)
						{
							for(int k = 0; k < jcArr.size(); k++) {
								JSONObject jo = jcArr.getJSONObject(k);
								HSEQOption opt = JSON.parseObject(jo.toJSONString(), HSEQOption.class);
								
								JSONArray jtArr = jo.getJSONArray("text");
								ArrayList<HSEQLabel> tl = new ArrayList<HSEQLabel>();							
								for (int m = 0; m < jtArr.size(); m++) {
									HSEQLabel hl = JSON.parseObject(jtArr.get(m).toString(), HSEQLabel.class);
									tl.add(hl);
								}
								
								// Builders are read only for "dropdown3", so a "dropdown2" site
								// never gets children.
								if (ref.getType().equals("dropdown3"))
								{
									JSONArray jbArr = (JSONArray)jo.get("children");
									ArrayList<HSEQOption> bl = new ArrayList<HSEQOption> ();
									if (jbArr != null)
									{
										for(int m = 0; m < jbArr.size(); m++) {
											JSONObject kjo = jbArr.getJSONObject(m);
											HSEQOption kopt = JSON.parseObject(kjo.toJSONString(), HSEQOption.class);
											
											JSONArray jkArr = kjo.getJSONArray("text");
											ArrayList<HSEQLabel> kl = new ArrayList<HSEQLabel>();							
											for (int n = 0; n < jkArr.size(); n++) {
												HSEQLabel kh = JSON.parseObject(jkArr.get(n).toString(), HSEQLabel.class);
												kl.add(kh);
											}
											kopt.setLabels( kl );
											bl.add( kopt );
										}
										opt.setChildren( bl );
									}	
								}
								// Site labels are attached after the builder loop; the order of
								// these two steps does not affect the result.
								opt.setLabels( tl );
								cl.add( opt );
							}
						}
						option.setChildren( cl );
					}
				}
				ref.setOptions(ol);
			}
			result.addAll(ref.getOptions());
		}		
		return result;
	}
	
	
    /**
     * Reference titles in the current language, built the same way as getTitleList, including a
     * leading "" and dropping options that lack a label in this language.
     */
    public static List<String> getRefTitleList(SharedPreferencesHelper prefs) {
		List<String> result = new ArrayList<String>();
		result.add("");
		
		String value = prefs.getValue("HSEQCHECKEditor");
		if(value == null || value.length() == 0)
			return result;
		
		String locale = prefs.getValue(SharedPreferencesHelper.LANGUAGE);
		locale = HSEQEditorUtils.getDBLanguage(locale);
		
		List<HSEQOption> options = getRefOptionList(prefs);
		for(int i = 0; i < options.size(); i++) {
			HSEQOption option = options.get(i);
			if(option.getLabels() == null)
				continue;
			
			for (int k = 0; k < option.getLabels().size(); k++) {
            	HSEQLabel label = option.getLabels().get(k);
        		if(label.getLanguage().equals(locale)) {
        			result.add(label.getValue());
        			break;
        		}
            }
		}
		
		return result;
	}
    
    /**
     * Returns the sites under the reference option with id refId, after a blank at index 0. An
     * empty refId, an unknown refId or a reference with no sites gives an empty list with no
     * blank.
     */
    public static List<HSEQOption> getSiteOptionList(String refId, SharedPreferencesHelper prefs ) {
		if( StringUtils.isEmpty( refId ) ) return new ArrayList<HSEQOption>();
		
		List<HSEQOption> lstRef = getRefOptionList( prefs );
		for(int i = 0; i < lstRef.size(); i++) {
			HSEQOption optRef = lstRef.get(i);
			if (optRef.getId() != null && optRef.getId().equals( refId ))
			{
				List<HSEQOption> lst = optRef.getChildren();
				if ( lst == null || lst.size() == 0)
				{
					return new ArrayList<HSEQOption>();
				}
				
				// Inserting the blank changes only this call's list, because getRefOptionList
				// rebuilds every option and children list on each call.
				lst.add(0, new HSEQOption());
				return lst;
			}
		}		
		return new ArrayList<HSEQOption>();
	}
    
    /**
     * Site titles in the current language. Unlike getRefTitleList, no extra "" is added and an
     * option without labels adds "", so the blank site at index 0 gets a title whenever its labels
     * are null.
     */
    public static List<String> getSiteTitleList(String refId, SharedPreferencesHelper prefs) {
    	List<HSEQOption> opt = getSiteOptionList( refId, prefs );
    	List<String> result = new ArrayList<String> ();
    	
    	String locale = prefs.getValue(SharedPreferencesHelper.LANGUAGE);
		locale = HSEQEditorUtils.getDBLanguage(locale);
    	
		for(int i = 0; i < opt.size(); i++) {
			HSEQOption option = opt.get(i);
			if ( option.getLabels() != null )
			{
				for (int k = 0; k < option.getLabels().size(); k++) {
	            	HSEQLabel label = option.getLabels().get(k);
	        		// An option whose labels lack this language adds nothing, which shifts later
	        		// titles against getSiteOptionList.
	        		if(label.getLanguage().equals(locale)) {
	        			result.add(label.getValue());
	        			break;
	        		}
	            }
			} 
			else result.add( "" );
		}    	
    	return result;
    }
    
    /**
     * Goes through getSiteOptionList, so an unknown refId or siteId gives an empty list. Otherwise
     * the builders under the matching site are returned after a blank at index 0.
     */
    public static List<HSEQOption> getBuilderOptionList(String refId, String siteId, SharedPreferencesHelper prefs ) {
		if( StringUtils.isEmpty( refId ) ) return new ArrayList<HSEQOption>();
		
		List<HSEQOption> lstRef = getSiteOptionList( refId, prefs );
		for(int i = 0; i < lstRef.size(); i++) {
			HSEQOption optRef = lstRef.get(i);
			// The null-id check skips entries without an id, so the search never matches on a
			// missing id.
			if (optRef.getId() != null && optRef.getId().equals( siteId ))
			{
				List<HSEQOption> lst = optRef.getChildren();
				if ( lst == null || lst.size() == 0)
				{
					return new ArrayList<HSEQOption>();
				}
				
				lst.add(0, new HSEQOption());
				return lst;
			}
		}		
		return new ArrayList<HSEQOption>();
	}
    
    /**
     * Builder titles, built exactly as getSiteTitleList builds site titles, so the same rules for
     * blanks and missing languages apply.
     */
    public static List<String> getBuilderTitleList(String refId, String siteId, SharedPreferencesHelper prefs) {
    	List<HSEQOption> opt = getBuilderOptionList( refId, siteId, prefs );
    	List<String> result = new ArrayList<String> ();
    	
    	String locale = prefs.getValue(SharedPreferencesHelper.LANGUAGE);
		locale = HSEQEditorUtils.getDBLanguage(locale);
    	
		for(int i = 0; i < opt.size(); i++) {
			HSEQOption option = opt.get(i);
			if ( option.getLabels() != null )
			{
				for (int k = 0; k < option.getLabels().size(); k++) {
	            	HSEQLabel label = option.getLabels().get(k);
	        		if(label.getLanguage().equals(locale)) {
	        			result.add(label.getValue());
	        			break;
	        		}
	            }
			} 
			else result.add( "" );
		}    	
    	return result;
    }
    
    /**
     * Returns the reference's label in the current language, or "" when the id is unknown, the
     * option has no labels, or none is in this language.
     */
    public static String getRefByDbId(String optRefId, SharedPreferencesHelper prefs) {
		String result = "";
		if(optRefId == null || prefs == null) return result;		
		List<HSEQOption> options = getRefOptionList(prefs);
		for(int i = 0; i < options.size(); i++) {
			HSEQOption option = options.get(i);			
			if (optRefId.equals(option.getId()) && option.getLabels() != null) {
				String locale = prefs.getValue(SharedPreferencesHelper.LANGUAGE);
				locale = HSEQEditorUtils.getDBLanguage(locale);
				
				for(int j = 0; j < option.getLabels().size(); j++) {
	            	HSEQLabel label = option.getLabels().get(j);
	        		if(label.getLanguage().equals(locale)) {
	        			return label.getValue();
	        		}
	            }
			}
		}
		
		return result;
	}
    
    /**
     * A null or empty refId makes getSiteOptionList return an empty list, so the result is "".
     */
    public static String getSiteByDbId(String refId, String optSiteId, SharedPreferencesHelper prefs) {
		String result = "";
		if(optSiteId == null || prefs == null) return result;		
		List<HSEQOption> options = getSiteOptionList( refId, prefs );
		for(int i = 0; i < options.size(); i++) {
			HSEQOption option = options.get(i);			
			if (optSiteId.equals(option.getId()) && option.getLabels() != null) {
				String locale = prefs.getValue(SharedPreferencesHelper.LANGUAGE);
				locale = HSEQEditorUtils.getDBLanguage(locale);
				
				for(int j = 0; j < option.getLabels().size(); j++) {
	            	HSEQLabel label = option.getLabels().get(j);
	        		if(label.getLanguage().equals(locale)) {
	        			return label.getValue();
	        		}
	            }
			}
		}
		
		return result;
	}
    
    /**
     * Resolves the builder through refId then siteId; the label rules are the same as in
     * getRefByDbId.
     */
    public static String getBuilderByDbId(String refId, String siteId, String optBuilderId, SharedPreferencesHelper prefs) {
		String result = "";
		if(siteId == null || optBuilderId == null || prefs == null) return result;		
		List<HSEQOption> options = getBuilderOptionList( refId, siteId, prefs );
		for(int i = 0; i < options.size(); i++) {
			HSEQOption option = options.get(i);			
			if (optBuilderId.equals(option.getId()) && option.getLabels() != null) {
				String locale = prefs.getValue(SharedPreferencesHelper.LANGUAGE);
				locale = HSEQEditorUtils.getDBLanguage(locale);
				
				for(int j = 0; j < option.getLabels().size(); j++) {
	            	HSEQLabel label = option.getLabels().get(j);
	        		if(label.getLanguage().equals(locale)) {
	        			return label.getValue();
	        		}
	            }
			}
		}
		
		return result;
	}

    /**
     * Returns a position in getRefOptionList, where 0 is the blank, so the first real reference is
     * 1; -1 means not found.
     */
    public static int getRefIndexByDbId(String optRefId, SharedPreferencesHelper prefs) {
		int result = -1;
		if(optRefId == null || prefs == null) return result;		
		List<HSEQOption> options = getRefOptionList( prefs );
		for(int i = 0; i < options.size(); i++) {			
			if (optRefId.equals(options.get(i).getId())) {
				result = i;
				break;
			}
		}
		
		return result;
	}
    
    /**
     * Returns a position in getSiteOptionList for that reference, counting its leading blank; -1
     * when any input is null or the site is absent.
     */
    public static int getSiteIndexByDbId(String refId, String optSiteId, SharedPreferencesHelper prefs) {
		int result = -1;
		if(refId == null || optSiteId == null || prefs == null) return result;		
		List<HSEQOption> options = getSiteOptionList( refId, prefs );
		for(int i = 0; i < options.size(); i++) {			
			if (optSiteId.equals(options.get(i).getId())) {
				result = i;
				break;
			}
		}
		
		return result;
	}
    
    /**
     * Returns a position in the builder list under the given reference and site, counting its
     * leading blank; -1 otherwise.
     */
    public static int getBuilderIndexByDbId(String refId, String siteId, String optBuilderId, SharedPreferencesHelper prefs) {
		int result = -1;
		if(refId == null || siteId == null || optBuilderId == null || prefs == null) return result;		
		List<HSEQOption> options = getBuilderOptionList( refId, siteId, prefs );
		for(int i = 0; i < options.size(); i++) {			
			if (optBuilderId.equals(options.get(i).getId())) {
				result = i;
				break;
			}
		}
		
		return result;
	}
    
	// MD5 as lowercase hex string
    public static String MD52(String str) 
    {    	
        StringBuffer md5Value = new StringBuffer();
        try 
        {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        // The string is encoded with the platform default charset, so text outside ASCII can
	        // hash differently on devices with different defaults.
	        byte[] digestData = md.digest(str.getBytes());        
	        for (int ctr=0; ctr<digestData.length; ctr++) {
				// Masking with 0xFF turns the signed byte into 0–255, e.g. byte -1 becomes "ff"
				// instead of a negative value.
				String twoDigits =
	                (Integer.toHexString(0xFF & digestData [ctr]));
	            // Single-digit values are left-padded, e.g. 0x0A gives "0a", so the 16 digest
	            // bytes always make 32 hex characters.
	            if (twoDigits.length() == 1)
	                twoDigits = "0" + twoDigits;
	            md5Value.append(twoDigits);
	        }
        }
        catch (NoSuchAlgorithmException exp)
        {
        	// Do nothing
        } 
        
        // If MD5 were unavailable, the exception is swallowed and "" is returned.
        return md5Value.toString();    	    	
    }
}
