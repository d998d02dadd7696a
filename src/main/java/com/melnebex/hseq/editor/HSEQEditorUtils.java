/*
 * Parses the editor configuration JSON, a top-level array of form definitions, into model objects
 * with fastjson. It produces a map of fields keyed by column, lists of inspection categories and
 * editors, and option or title lists for one named field. Each parser first maps an element's
 * scalar properties into a bean, then converts the nested label, option and checkpoint arrays one
 * by one and attaches them through setters. Language lookups turn the stored app language into a
 * server locale code with getDBLanguage and compare it with each label's language. The option
 * helpers read the editor string saved under "HSEQEditor" in preferences and look only at the
 * first definition in it.
 */
package com.melnebex.hseq.editor;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQLabel;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.editor.model.IACategory;
import com.melnebex.hseq.editor.model.IACheckpoint;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.Report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Stateless static helpers with no fields, so every call parses its input string again from
 * scratch.
 */
public class HSEQEditorUtils {

    /**
     * Builds the field map for one tab's definition, with each field's labels, help labels,
     * options and dropdown levels attached. The tab number picks the array element: tab 1 reads
     * index 0, and tabs 2 and 3 both read index 1.
     */
    public static Map<String, HSEQField> getHSEQFieldMap(Report report, String hseqEditorStr, int tab) {
        Map<String, HSEQField> hseqFieldMap = new HashMap<>();

        // Null or empty input gives an empty, mutable map, never null.
        if (hseqEditorStr == null || hseqEditorStr.length() == 0) {
            return hseqFieldMap;
        }

        JSONArray jsonArray = JSON.parseArray(hseqEditorStr);
        if (jsonArray == null || jsonArray.size() < 1) {
            return hseqFieldMap;
        }

        // Worked example: tab 3 gives t = 2, so getJSONObject(1) is read, the same element as tab
        // 2. The array must hold at least t elements.
        int t = tab == 3 ? 2 : tab;
        JSONObject jobj = jsonArray.getJSONObject(t - 1);
        // As a side effect, the chosen definition's "id" is written into the report as a string,
        // so numeric ids become text. Passing a null report skips this step.
        if (report != null) {
            report.setType_id(jobj.get("id").toString());
        }

        // The definition must carry a "fields" array, because size() is called on it without a
        // null check.
        JSONArray fields = jobj.getJSONArray("fields");
        if (fields.size() > 0) {
            for (int i = 0; i < fields.size(); ++i) {
                JSONObject field = (JSONObject) fields.get(i);
                // The bean mapping fills the field's own properties. The nested arrays below are
                // converted separately and assigned through setters.
                HSEQField hseqField = JSON.parseObject(field.toJSONString(), HSEQField.class);

                // "label" is required on every field, while "labelHelp" below is optional and is
                // set only when present.
                JSONArray jsonLabels = field.getJSONArray("label");
                ArrayList<HSEQLabel> labels = new ArrayList<>();
                for (int j = 0; j < jsonLabels.size(); ++j) {
                    HSEQLabel hseqLabel = JSON.parseObject(jsonLabels.getString(j), HSEQLabel.class);
                    labels.add(hseqLabel);
                }

                hseqField.setLabels(labels);

                //LabelHelp
                JSONArray jsonLabelHelps = field.getJSONArray("labelHelp");
                if (jsonLabelHelps != null) {
                    ArrayList<HSEQLabel> labelHelps = new ArrayList<>();
                    for (int j = 0; j < jsonLabelHelps.size(); ++j) {
                        HSEQLabel hseqLabel = JSON.parseObject(jsonLabelHelps.getString(j), HSEQLabel.class);
                        labelHelps.add(hseqLabel);
                    }
                    hseqField.setLabelHelps(labelHelps);
                }

                //Get the first level labels
                if (hseqField.getType().equals("dropdown2") || hseqField.getType().equals("dropdown3")) {
                    JSONArray jsonLabel2s = field.getJSONArray("label2");
                    ArrayList<HSEQLabel> label2s = new ArrayList<>();
                    for (int j = 0; j < jsonLabel2s.size(); ++j) {
                        HSEQLabel hseqLabel = JSON.parseObject(jsonLabel2s.getString(j), HSEQLabel.class);
                        label2s.add(hseqLabel);
                    }

                    hseqField.setLabel2s(label2s);

                    //Get the second option labels
                    if (hseqField.getType().equals("dropdown3")) {
                        JSONArray jsonLabel3s = field.getJSONArray("label3");
                        ArrayList<HSEQLabel> label3s = new ArrayList<>();
                        for (int j = 0; j < jsonLabel3s.size(); ++j) {
                            HSEQLabel hseqLabel = JSON.parseObject(jsonLabel3s.getString(j), HSEQLabel.class);
                            label3s.add(hseqLabel);
                        }

                        hseqField.setLabel3s(label3s);
                    }
                }


                // "options" is optional. A field without it gets no options from this loop.
                JSONArray jsonOptions = (JSONArray) field.get("options");
                if (jsonOptions != null) {
                    ArrayList<HSEQOption> options = new ArrayList<>();
                    //Need to process if it is a select item
                    for (int j = 0; j < jsonOptions.size(); ++j) {
                        JSONObject jsonOption = jsonOptions.getJSONObject(j);
                        HSEQOption hseqOption = JSON.parseObject(jsonOption.toJSONString(), HSEQOption.class);

                        // Each option must carry a "text" array of localised labels.
                        JSONArray jsonOptionLabels = jsonOption.getJSONArray("text");
                        ArrayList<HSEQLabel> optionLabels = new ArrayList<>();
                        for (int k = 0; k < jsonOptionLabels.size(); ++k) {
                            HSEQLabel hseqLabel = JSON.parseObject(jsonOptionLabels.get(k).toString(), HSEQLabel.class);
                            optionLabels.add(hseqLabel);
                        }

                        hseqOption.setLabels(optionLabels);

                        //It is a drop-down menu with a dropdown2 field,
                        // which has a dependency between the main option and the secondary option.
                        // if two level
                        if (hseqField.getType().equals("dropdown2") || hseqField.getType().equals("dropdown3")) {
                            JSONArray children = (JSONArray) jsonOption.get("children");
                            ArrayList<HSEQOption> childHSEQOptions = new ArrayList<>();
                            if (children != null) {
                                for (int k = 0; k < children.size(); ++k) {
                                    JSONObject child = children.getJSONObject(k);
                                    HSEQOption childHSEQOption = JSON.parseObject(child.toJSONString(), HSEQOption.class);
                                    JSONArray childOptionLabels = child.getJSONArray("text");
                                    ArrayList<HSEQLabel> childLabels = new ArrayList<>();
                                    for (int m = 0; m < childOptionLabels.size(); ++m) {
                                        HSEQLabel hseqLabel = JSON.parseObject(childOptionLabels.get(m).toString(), HSEQLabel.class);
                                        childLabels.add(hseqLabel);
                                    }

                                    // A third level is read only for dropdown3. The child's
                                    // children are replaced only when "children2" exists;
                                    // otherwise they stay as the bean mapping left them.
                                    if (hseqField.getType().equals("dropdown3")) {
                                        JSONArray children2 = (JSONArray) child.get("children");
                                        ArrayList<HSEQOption> childHSEQOptions2 = new ArrayList<>();
                                        if (children2 != null) {
                                            for (int k2 = 0; k2 < children2.size(); ++k2) {
                                                JSONObject child2 = children2.getJSONObject(k2);
                                                HSEQOption childHSEQOption2 = JSON.parseObject(child2.toJSONString(), HSEQOption.class);
                                                JSONArray childOptionLabels2 = child2.getJSONArray("text");
                                                ArrayList<HSEQLabel> childLabels2 = new ArrayList<>();
                                                for (int l2 = 0; l2 < childOptionLabels2.size(); ++l2) {
                                                    HSEQLabel hseqLabel = JSON.parseObject(childOptionLabels2.get(l2).toString(), HSEQLabel.class);
                                                    childLabels2.add(hseqLabel);
                                                }

                                                childHSEQOption2.setLabels(childLabels2);
                                                childHSEQOptions2.add(childHSEQOption2);
                                            }

                                            childHSEQOption.setChildren(childHSEQOptions2);
                                        }
                                    }

                                    childHSEQOption.setLabels(childLabels);
                                    childHSEQOptions.add(childHSEQOption);
                                }
                            }

                            hseqOption.setChildren(childHSEQOptions);
                        }

                        options.add(hseqOption);
                    }

                    hseqField.setOptions(options);
                }

                // Fields are keyed by column, so a later field with the same column replaces an
                // earlier one. For example, two fields with column "area" leave only the second in
                // the map.
                hseqFieldMap.put(hseqField.getColumn(), hseqField);
            }
        }

        return hseqFieldMap;
    }

    /**
     * Get the IA categories from the editor string.
     *
     * @param hseqEditorStr
     * @return
     */
    public static ArrayList<IACategory> getIACategoryList(String hseqEditorStr) {
        // Every element of the top-level array becomes one category, in array order. Each category
        // carries its labels and its editor types.
        ArrayList<IACategory> iaCategories = new ArrayList<>();

        // Null or empty input returns an empty list.
        if (hseqEditorStr == null || hseqEditorStr.length() == 0) {
            return iaCategories;
        }

        // An empty JSON array skips the loop and yields an empty list.
        JSONArray jsonArray = JSON.parseArray(hseqEditorStr);

        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            IACategory iaCategory = JSON.parseObject(jsonObject.toJSONString(), IACategory.class);

            // Every category must have a "label" array, and every label entry must be a JSON
            // object for the cast.
            JSONArray jsonLabels = jsonObject.getJSONArray("label");
            ArrayList<HSEQLabel> labels = new ArrayList<>();
            for (int j = 0; j < jsonLabels.size(); j++) {
                JSONObject jsonLabel = (JSONObject) jsonLabels.get(j);
                HSEQLabel hseqLabel = JSON.parseObject(jsonLabel.toJSONString(), HSEQLabel.class);
                labels.add(hseqLabel);
            }

            iaCategory.setLabels(labels);

            // "iaTypes" is required. An empty array serialises to "[]", which is non-empty text,
            // so getIAEditorList parses it into an empty editor list.
            JSONArray iaTypes = jsonObject.getJSONArray("iaTypes");
            // The types array is serialised again and handed to getIAEditorList, which parses that
            // string back into editors.
            iaCategory.setIaTypes(getIAEditorList(iaTypes.toJSONString()));

            iaCategories.add(iaCategory);
        }

        return iaCategories;
    }

    /**
     * Get the IAEditor list from the editor string.
     *
     * @param editorStr
     * @return
     */
    public static ArrayList<IAEditor> getIAEditorList(String editorStr) {
        // Builds editors from a JSON array, each with its labels and its checkpoints. Each
        // checkpoint gets its own localised texts.
        ArrayList<IAEditor> iaEditors = new ArrayList<>();
        if (editorStr == null || editorStr.length() == 0) {
            return iaEditors;
        }
        // No size check is needed here, because an empty array simply leaves the loop unentered.
        JSONArray iaEditorJsonArray = JSON.parseArray(editorStr);

        for (int j = 0; j < iaEditorJsonArray.size(); ++j) {
            JSONObject jsonObject = (JSONObject) iaEditorJsonArray.get(j);
            IAEditor iaEditor = JSON.parseObject(jsonObject.toJSONString(), IAEditor.class);

            JSONArray jsonLabels1 = jsonObject.getJSONArray("label");
            ArrayList<HSEQLabel> labels = new ArrayList<>();
            for (int k = 0; k < jsonLabels1.size(); k++) {
                JSONObject jsonLabel = (JSONObject) jsonLabels1.get(k);
                HSEQLabel hseqLabel = JSON.parseObject(jsonLabel.toJSONString(), HSEQLabel.class);
                labels.add(hseqLabel);
            }

            iaEditor.setLabels(labels);

            // "checkpoints" is required on every editor, and "text" is required on every
            // checkpoint.
            JSONArray checkpoints = jsonObject.getJSONArray("checkpoints");
            ArrayList<IACheckpoint> iaCheckpointsList = new ArrayList<>();
            for (int iCheckpoints = 0; iCheckpoints < checkpoints.size(); ++iCheckpoints) {
                JSONObject jsonCheckpoint = (JSONObject) checkpoints.get(iCheckpoints);
                IACheckpoint iaCheckpoint = JSON.parseObject(jsonCheckpoint.toJSONString(), IACheckpoint.class);

                JSONArray jsonLabels = jsonCheckpoint.getJSONArray("text");
                ArrayList<HSEQLabel> texts = new ArrayList<>();
                for (int iText = 0; iText < jsonLabels.size(); iText++) {
                    JSONObject jsonLabel = (JSONObject) jsonLabels.get(iText);
                    HSEQLabel hseqLabel = JSON.parseObject(jsonLabel.toJSONString(), HSEQLabel.class);
                    texts.add(hseqLabel);
                }

                iaCheckpoint.setTexts(texts);
                iaCheckpointsList.add(iaCheckpoint);
            }

            iaEditor.setCheckpoints(iaCheckpointsList);
            iaEditors.add(iaEditor);
        }

        return iaEditors;
    }

    /**
     * Get the language label according to the label list.
     *
     * @return
     */
    public static HSEQLabel getLanguageLabelByLabels(Context context, List<HSEQLabel> labels) {
        // A single label is returned without reading the language, even if its language differs.
        // The list must be non-empty, because both this shortcut and the fallback read element 0.
        if (labels.size() == 1) {
            return labels.get(0);
        }

        // A new preferences helper is created from the context on every call. The overload below
        // reuses one the caller already holds.
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);
        String language = sharedPreferencesHelper.getValue(SharedPreferencesHelper.LANGUAGE);
        String simpleLang = getDBLanguage(language);

        // The first label whose language equals the locale code wins. For example, the preference
        // "no" becomes "nb_NO", and the label stored as nb_NO is returned.
        for (int i = 0; i < labels.size(); ++i) {
            HSEQLabel label = labels.get(i);
            if (label.getLanguage().equals(simpleLang)) {
                return label;
            }
        }

        // When no label matches the current language, the first label is the fallback, so a text
        // is always shown.
        return labels.get(0);
    }

    /**
     * Get the matching language labels through preferences.
     *
     * @param sharedPreferencesHelper
     * @param labels
     * @return
     */
    public static HSEQLabel getLanguageLabelByLabels(SharedPreferencesHelper sharedPreferencesHelper, List<HSEQLabel> labels) {
        // Same selection as the context overload: a single label is returned at once, and
        // otherwise the first exact locale match or element 0.
        if (labels.size() == 1) {
            return labels.get(0);
        }

        String language = sharedPreferencesHelper.getValue(SharedPreferencesHelper.LANGUAGE);
        String simpleLang = getDBLanguage(language);

        for (int i = 0; i < labels.size(); ++i) {
            HSEQLabel label = labels.get(i);
            if (label.getLanguage().equals(simpleLang)) {
                return label;
            }
        }

        return labels.get(0);
    }

    /**
     * English - en
     * Norwegian - no
     * Polish - pl
     * Swedish - se
     * Danish - da
     * Netherlands - nl
     *
     * @param language App language setting，
     * @return The supported languages of the server.
     */
    public static String getDBLanguage(String language) {
        // A null or empty setting is replaced by the configured default language. That default
        // then goes through the same mapping below.
        if (language == null || language.length() == 0) {
            language = AppConfiguration.DEFAULT_LANG;
        }

        if (language.equals("en")) {
            return "en_US";
        } else if (language.equals("no")) {
            return "nb_NO";
        } else if (language.equals("pl")) {
            return "pl_PL";
        } else if (language.equals("da")) {
            return "da_DK";
        } else if (language.equals("se") || language.equals("sv") || language.equals("sv-SE") || language.equals("sv_SE")) {
            return "sv_SE";
        }
        else if (language.equals("nl")) {
            return "nl";
        }

        // Unknown codes pass through unchanged. For example, "de" stays "de", so it matches only
        // labels stored under exactly that code.
        return language;
    }

    /**
     * Return the options of the given field as HSEQOption, preceded by an empty option.
     *
     * @param fieldName
     * @return
     */
    public static List<HSEQOption> getFieldOptionList(String fieldName, SharedPreferencesHelper sharedPreferencesHelper) {
        // Index 0 always holds a blank HSEQOption, so the list is never empty and real options
        // start at index 1. The index and title helpers below rely on this offset.
        List<HSEQOption> typeList = new ArrayList<>();

        //Need to initialize first
        typeList.add(new HSEQOption());

        // The editor JSON is read from preferences under the key "HSEQEditor". A missing value
        // yields only the blank entry.
        String hseqEditorStr = sharedPreferencesHelper.getValue("HSEQEditor");
        if (hseqEditorStr == null || hseqEditorStr.length() == 0) {
            return typeList;
        }

        JSONArray jsonArray = JSON.parseArray(hseqEditorStr);
        // Only the first definition is searched, whatever tab the caller shows.
        JSONObject jobj = jsonArray.getJSONObject(0);

        JSONArray fields = jobj.getJSONArray("fields");
        if (fields.size() > 0) {
            for (int i = 0; i < fields.size(); ++i) {
                JSONObject field = (JSONObject) fields.get(i);
                HSEQField hseqField = JSON.parseObject(field.toJSONString(), HSEQField.class);

                //Find the HSEQ field with the name which is called with "fieldName"
                if (hseqField.getColumn().equals(fieldName)) {
                    JSONArray jsonOptions = (JSONArray) field.get("options");
                    if (jsonOptions != null) {
                        ArrayList<HSEQOption> options = new ArrayList<>();
                        //Need to process if it is a select item
                        for (int j = 0; j < jsonOptions.size(); ++j) {
                            JSONObject jsonOption = jsonOptions.getJSONObject(j);
                            HSEQOption hseqOption = JSON.parseObject(jsonOption.toJSONString(), HSEQOption.class);
                            // The option is added before its labels are set. The list holds the
                            // same object, so the labels are still visible afterwards.
                            options.add(hseqOption);

                            // Unlike getHSEQFieldMap, options here get only their labels, with no
                            // children for dropdown levels.
                            JSONArray jsonOptionLabels = jsonOption.getJSONArray("text");
                            ArrayList<HSEQLabel> optionLabels = new ArrayList<>();
                            for (int k = 0; k < jsonOptionLabels.size(); ++k) {
                                HSEQLabel hseqLabel = JSON.parseObject(jsonOptionLabels.get(k).toString(), HSEQLabel.class);
                                optionLabels.add(hseqLabel);
                            }

                            hseqOption.setLabels(optionLabels);
                        }

                        hseqField.setOptions(options);
                    }

                    typeList.addAll(hseqField.getOptions());
                    break;
                }
            }
        }

        return typeList;
    }

    /**
     * Return the option titles of the given field in the current language, preceded by an empty title.
     *
     * @param fieldName
     * @return
     */
    public static List getFieldTitleList(String fieldName, SharedPreferencesHelper sharedPreferencesHelper) {
        // Raw list of strings, where index 0 is "" to line up with the blank option.
        List typeList = new ArrayList<>();

        //Need to initialize first
        typeList.add("");
        String hseqEditorStr = sharedPreferencesHelper.getValue("HSEQEditor");
        if (hseqEditorStr == null || hseqEditorStr.length() == 0) {
            return typeList;
        }

        //Get the language can be displayed now
        String language = sharedPreferencesHelper.getValue(SharedPreferencesHelper.LANGUAGE);
        String simpleLang = getDBLanguage(language);

        //In the HSEQ form
        List<HSEQOption> optionList = getFieldOptionList(fieldName, sharedPreferencesHelper);
        for (int i = 0; i < optionList.size(); ++i) {
            HSEQOption hseqOption = optionList.get(i);
            //The [HSEQ field option text] list with a specified field.
            if (hseqOption.getLabels() == null) {
                continue;
            }

            //HSEQLabel
            for (int j = 0; j < hseqOption.getLabels().size(); ++j) {
                //HSEQ field option text
                HSEQLabel label = hseqOption.getLabels().get(j);

                //Current language, added to the title list
                if (label.getLanguage().equals(simpleLang)) {
                    typeList.add(label.getValue());
                    break;
                }
            }
        }

        return typeList;
    }


    /**
     * Get the field name according to the database ID.
     *
     * @param fieldName
     * @param dbId
     * @return db field name
     */
    public static String getFieldNameByDbId(String fieldName, String dbId, SharedPreferencesHelper sharedPreferencesHelper) {
        // A missing id or helper gives "", and so does a failed lookup, so callers never receive
        // null.
        if (dbId == null || sharedPreferencesHelper == null) {
            return "";
        }

        List<HSEQOption> optionList = getFieldOptionList(fieldName, sharedPreferencesHelper);
        for (int i = 0; i < optionList.size(); ++i) {
            HSEQOption hseqOption = optionList.get(i);
            // Options are matched by id. The loop keeps going after a match that has no label in
            // the current language, so a later option with the same id can still supply the name.
            if (!dbId.equals(hseqOption.getId()) || hseqOption.getLabels() == null) {
                continue;
            }

            //Get the language can be displayed now
            String language = sharedPreferencesHelper.getValue(SharedPreferencesHelper.LANGUAGE);
            String simpleLang = getDBLanguage(language);
            for (int j = 0; j < hseqOption.getLabels().size(); ++j) {
                HSEQLabel label = hseqOption.getLabels().get(j);
                if (label.getLanguage().equals(simpleLang)) {
                    return label.getValue();
                }
            }
        }

        return "";
    }

    /**
     * Get option index in fieldName and the dbId is matched.
     *
     * @param fieldName
     * @param dbId
     * @return
     */
    public static int getFieldOptionIndexByDbId(String fieldName, String dbId, SharedPreferencesHelper sharedPreferencesHelper) {
        //Return -1 if parameter is null
        if (dbId == null || sharedPreferencesHelper == null) {
            // Returns -1 for missing input, the same value as for no match.
            return -1;
        }

        //In the HSEQ form
        List<HSEQOption> optionList = getFieldOptionList(fieldName, sharedPreferencesHelper);
        for (int i = 0; i < optionList.size(); ++i) {
            HSEQOption hseqOption = optionList.get(i);
            // The index counts the blank placeholder at 0, so the first real option is 1. This
            // matches positions in getFieldOptionList, and in getFieldTitleList only when every
            // option has a label in the current language.
            if (dbId.equals(hseqOption.getId())) {
                return i;
            }
        }

        return -1;
    }

}
