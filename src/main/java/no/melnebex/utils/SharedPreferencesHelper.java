/*
 * Wraps one private Android SharedPreferences file, by default "hseq", with key constants and
 * typed read and write methods. Every write goes through a single editor made in the constructor,
 * and nothing is stored until commit() or apply() runs. Reads go straight to the stored
 * preferences, so a staged but uncommitted value is not seen. removeAll clears one numbered group
 * of keys and commits at once. The setup checks and the logo decoder are built on getValue.
 */
package no.melnebex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Map;

public class SharedPreferencesHelper {
    public static String TIMESHEETS_FREE_CREDITS_SET = "timesheets_free_credits_set";
    public static String TIMESHEETS_FREE_CREDITS = "timesheets_free_credits";
    public static String TIMESHEETS_LAST_RESET_TIMESTAMP = "timesheets_last_reset_timestamp";

    public static String IA_HELPDIALOG_NEVERSHOWAGAIN = "ia_helpdialog_nevershowagain";
    public static String IA_VERSION_NEVERSHOWAGAIN = "ia_version_nevershowagain";
    public static String CHECK_HELPDIALOG_NEVERSHOWAGAIN = "check_helpdialog_nevershowagain";
    public static String CHECKSUB_HELPDIALOG_NEVERSHOWAGAIN = "checksub_helpdialog_nevershowagain";

    //tab order settings
    public static String TAB_CHECK = "tab_check";
    public static String TAB_IA = "tab_ia";
    public static String TAB_QUICKREPORTS = "tab_quickreports";
    public static String TAB_SJA = "tab_sja";
    public static String TAB_TIMESHEETS = "tab_timesheets";
    public static String TAB_CD = "tab_cd";

    /**
     * SETTING3 is checked together with SETTING201, SETTING202 and SETTING203 by both setup checks
     * below, so a blank value in any of them counts as not set up.
     */
    public static String SETTING12 = "setting12";
    public static String SETTING13 = "setting13";

    public static String SETTING201 = "setting201";
    public static String SETTING202 = "setting202";
    public static String SETTING203 = "setting203";

    public static String LANGUAGE = "lanuage";

    public static String TYPE_OF_INCIDENT = "typeOfIncident";
    public static String LOCATION = "location";

    public static String USER_ID = "USER_ID";
    public static String USER_SUBUID = "USER_SUBUID";

    public static String USER_NAME = "USER_NAME";
    public static String USER_FULLNAME = "USER_FULLNAME";
    public static String USER_LOGO = "USER_LOGO";
    public static String LOGIN = "login";

    public static String APP_USERNAME = "APP_USERNAME";
    public static String APP_PASSWORD = "APP_PASSWORD";
    public static String CHECK_CONNECTED_DROPDOWN_ID = "CHECK_CONNECTED_DROPDOWN_ID";
    public static String CD_LINK = "CD_LINK";
    public static String CD_LINK2 = "CD_LINK2";
    public static String DEPARTMENT = "department";
    /**
     * The one-argument constructor uses this as the file name, so helpers built from it share one
     * store.
     */
    public static String DEFAULT_PREFERENCE_NAME = "hseq";
    public static String SETTINGLOCATION = "SETTINGLOCATION";
    public static String DATE = "date";
    public static String PROJECT_NAME = "projectName";
    public static String CONTACT_NAME = "contactName";

    /**
     * removeAll reads DESC, PIC_PATH1 to PIC_PATH3, EMAIL, CONTACT_NAME, DOIT and several earlier
     * keys as prefixes with a numeric suffix, e.g. "desc" with 2 gives the key "desc2".
     */
    public static String DESC = "desc";
    public static String PIC_PATH1 = "picPath1";
    public static String PIC_PATH2 = "picPath2";
    public static String PIC_PATH3 = "picPath3";
    public static String PIC_PATH4 = "picPath4";
    public static String PIC_PATH5 = "picPath5";
    public static String PIC_PATH6 = "picPath6";
    public static String PIC_PATH7 = "picPath7";
    public static String PIC_PATH8 = "picPath8";

    public static String DOIT = "doit";

    public static String EMAIL = "email";
    public static String EMAILS_JSON = "EMAILS_JSON";

    public static String SETTING1 = "setting1";
    public static String SETTING2 = "setting2";
    public static String SETTING3 = "setting3";
    public static String SETTING4 = "setting4";
    public static String SETTING5 = "setting5";
    public static String SETTING6 = "setting6";
    public static String SETTING7 = "setting7";
    public static String SETTING8 = "setting8";

    public static String SETTING_LOCATION1 = "setting_locaion1";
    public static String SETTING_LOCATION1_STRING = "setting_locaion1_str";
    public static String SETTING_LOCATION2 = "setting_locaion2";
    public static String SETTING_LOCATION2_STRING = "setting_locaion2_str";
    public static String SETTING_LOCATION3 = "setting_locaion3";
    public static String SETTING_LOCATION3_STRING = "setting_locaion3_str";
    public static String SETTING_SCHEDULE_SET = "setting_schedule_set";
    public static String SETTING_STARTING_ENDING_SET = "setting_starting_ending_set";

    /**
     * The schedule keys follow a two-digit suffix: the first digit picks regular (0), overtime 50
     * (1) or lunch (2), and the second picks Monday to Friday (0), Saturday (1) or Sunday (2),
     * e.g. "setting_schedule_21" is lunch on Saturday.
     */
    public static String SETTING_OVERTIME50_MONFRI = "setting_schedule_10";
    public static String SETTING_OVERTIME50_SAT = "setting_schedule_11";
    public static String SETTING_OVERTIME50_SUN = "setting_schedule_12";

    public static String SETTING_LUNCH_MONFRI = "setting_schedule_20";
    public static String SETTING_LUNCH_SAT = "setting_schedule_21";
    public static String SETTING_LUNCH_SUN = "setting_schedule_22";

    public static String SETTING_REGULAR_MONFRI = "setting_schedule_00";
    public static String SETTING_REGULAR_SAT = "setting_schedule_01";
    public static String SETTING_REGULAR_SUN = "setting_schedule_02";

    public static String SETTING9 = "setting9";
    public static String SETTING10 = "setting10";
    public static String SETTING11 = "setting11";
    public static String SETTING9_INDEX = "setting9_index";

    public static String SETTING_CHECKLIST = "SETTING_CHECKLIST";

    public static String SETTING_LOGO = "settingLogo";

    public static String SETTING_COUNTRY = "settingCountry";
    public static String SETTING_COUNTRY_INT = "settingCountryInt";

    public static String SETTING_EMAIL = "setting14";

    public static String PREFERENCE_YOUR_EMAIL = "setting61";

    public static String PREFERENCE_RECEIVER_IA = "PREFERENCE_RECEIVER_IA=";
    public static String PREFERENCE_RECEIVER = "PREFERENCE_RECEIVER";
    public static String PHONE_LOCALE = "locale";



    /**
     * The one editor is shared by every put, remove and removeAll call, so edits from different
     * callers build up together and are all written by the next commit() or apply().
     */
    SharedPreferences.Editor editor;

    Context context;

    SharedPreferences sp;

    /**
     * A null context throws IllegalArgumentException, so sp and editor are never null once
     * construction succeeds.
     */
    public SharedPreferencesHelper(Context ctx, String preferenceName) {
        if (ctx != null) {
            context = ctx;
            sp = ctx.getSharedPreferences(preferenceName,
                    Context.MODE_PRIVATE);

            editor = sp.edit();
        } else {
            throw new IllegalArgumentException(
                    "The context should be not null");
        }
    }

    public SharedPreferencesHelper(Context ctx) {
        this(ctx, DEFAULT_PREFERENCE_NAME);
    }

    /**
     * The put methods only stage a value on the editor. The boxed parameters of the typed variants
     * are unboxed, so passing null to them throws NullPointerException.
     */
    public void putValue(String key, String value) {
        editor.putString(key, value);
    }

    public void putInt(String key, Integer value) {
        editor.putInt(key, value);
    }

    public void putFloat(String key, Float value) {
        editor.putFloat(key, value);
    }

    public void putBoolean(String key, Boolean value) {
        editor.putBoolean(key, value);
    }

    public void putLong(String key, Long value) {
        editor.putLong(key, value);
    }
    /**
     * This reads committed data only. A key stored under another type, such as an int, makes
     * getString throw ClassCastException instead of returning the default.
     */
    public String getValue(String key) {
        // if the key not exist in preferences, the default value will return as ""
        return sp.getString(key, "");
    }
    public int getInt(String key) {
        // if the key not exist in preferences, the default value will return as 0
        return sp.getInt(key, 0);
    }

    public long getlong(String key) {
        // if the key not exist in preferences, the default value will return as 0
        return sp.getLong(key, 0);
    }
    public boolean getBoolean(String key, boolean defaultValue) {
        // if the key not exist in preferences, defaultValue is returned
        return sp.getBoolean(key, defaultValue);
    }

    public float getFloat(String key) {
        // if the key not exist in preferences, the default value will return as 0.0
        return sp.getFloat(key, 0);
    }

    /**
     * commit() writes synchronously and returns whether the write succeeded. apply() below queues
     * the write in the background and gives no result, so use commit when the outcome matters.
     */
    public boolean commit() {
        return editor.commit();
    }

    public void apply() {
        editor.apply();
    }

    /**
     * The contains test looks at committed data. A key that was put but not yet committed is
     * therefore not staged for removal, and its pending value will still be written.
     */
    public void remove(String key) {
        if (sp.contains(key)) {
            editor.remove(key);
        }
    }

    /**
     * The map holds only committed entries. It doesn't show edits still pending on the editor.
     */
    public Map<String, ?> getAll() {
        return sp.getAll();
    }

    /**
     * This builds each key as prefix plus num, e.g. num 3 removes "date3", "location3",
     * "department3" and so on. Of the picture keys, only PIC_PATH1 to PIC_PATH3 are cleared.
     */
    public void removeAll(int num){
        if (sp.contains(DATE + num)) {
            editor.remove(DATE + num);
        }
        if (sp.contains(LOCATION + num)) {
            editor.remove(LOCATION + num);
        }
        if (sp.contains(DEPARTMENT + num)) {
            editor.remove(DEPARTMENT + num);
        }
        if (sp.contains(TYPE_OF_INCIDENT + num)) {
            editor.remove(TYPE_OF_INCIDENT + num);
        }
        if (sp.contains(PROJECT_NAME + num)) {
            editor.remove(PROJECT_NAME + num);
        }
        if (sp.contains(DESC + num)) {
            editor.remove(DESC + num);
        }
        if (sp.contains(PIC_PATH1 + num)) {
            editor.remove(PIC_PATH1 + num);
        }
        if (sp.contains(PIC_PATH2 + num)) {
            editor.remove(PIC_PATH2 + num);
        }
        if (sp.contains(PIC_PATH3 + num)) {
            editor.remove(PIC_PATH3 + num);
        }
        if (sp.contains(EMAIL + num)) {
            editor.remove(EMAIL + num);
        }
        if (sp.contains(CONTACT_NAME + num)) {
            editor.remove(CONTACT_NAME + num);
        }
        if (sp.contains(DOIT + num)) {
            editor.remove(DOIT + num);
        }
        // This commit also writes any other edits pending on the shared editor, not just these
        // removals.
        editor.commit();
    }

    /**
     * Returns true only when SETTING1 and SETTING2 have non-whitespace text. When
     * AppConfiguration.CHECK_ENABLED is set, SETTING3, SETTING201, SETTING202 and SETTING203 must
     * also have text. A missing key reads as "" and a value of "  " trims to empty, so both give
     * false.
     */
    public boolean alreadySetup() {
        String setting1 = getValue(SETTING1);
        String setting2 = getValue(SETTING2);

        if(setting1.trim().length() == 0 || setting2.trim().length() == 0){
            return false;
        }

        if (AppConfiguration.CHECK_ENABLED) {
            String settingcheck1 = getValue(SETTING3);
            String settingcheck2 = getValue(SETTING201);
            String settingcheck3 = getValue(SETTING202);
            String settingcheck4 = getValue(SETTING203);
            if (settingcheck1.trim().length() == 0 || settingcheck2.trim().length() == 0
                    || settingcheck3.trim().length() == 0 || settingcheck4.trim().length() == 0) {
                return false;
            }
        }
        return true;
    }


    /**
     * Requires the same six settings as alreadySetup with the check flag on, whatever the flag's
     * value.
     */
    public boolean alreadySetupCheck() {
        String setting1 = getValue(SETTING1);
        String setting2 = getValue(SETTING2);

        String settingcheck1 = getValue(SETTING3);
        String settingcheck2 = getValue(SETTING201);
        String settingcheck3 = getValue(SETTING202);
        String settingcheck4 = getValue(SETTING203);
        if(setting1.trim().length() == 0 || setting2.trim().length() == 0 || settingcheck1.trim().length() == 0
                || settingcheck2.trim().length() == 0 || settingcheck3.trim().length() == 0
                || settingcheck4.trim().length() == 0){
            return false;
        }
        return true;
    }

    /**
     * Reads SETTING_LOGO as Base64 text and decodes it with the default flags. If decoding throws,
     * the stack trace is printed and null is returned, so callers must handle a null result.
     */
    public byte[] getSettingLogo() {
        try {
            String base64Logo = getValue(SharedPreferencesHelper.SETTING_LOGO);
            return Base64.decode(base64Logo, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
