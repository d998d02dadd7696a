/*
 * Build-wide settings kept as public static fields that other classes read directly: feature
 * switches, the server address and ids used in requests. They are static but not final, so a
 * change at run time is seen by every reader.
 */
package no.melnebex.utils;

/**
 * The app's build settings. Switches turn the app's parts on; BASE_DOMAIN is where the reporting
 * server answers (it ends with "/").
 */
public class AppConfiguration {
    public static String APP_NAME = "HSEQ";
    public static String CUSTOMER_NAME = "Our company";

    /**
     * Request URLs are built by appending paths to this value, as in BASE_DOMAIN +
     * "backend.php?r=report/api/upload", so it must end with "/".
     */
    public static String BASE_DOMAIN = "http://127.0.0.1:8765/";
    /**
     * Joined with the saved user name and hashed to make the key in
     * HttpsURLConnectionHelper.getKey.
     */
    public static String UID = "1";
    public static String REPORTBY_ID = "reported_by";
    public static String DEFAULT_LANG = "en";

    public static boolean LOGIN_BY_HSEQREPORTS = true;
    public static String LOGIN_USERNAME = "";
    public static String LOGIN_PASSWORD = "";

    public static boolean SEND_TO_DB = true;
    public static boolean SYNC = true;
    public static boolean EMAIL_ENABLED = true;
    public static boolean AUTOMAIL_ENABLED = true;
    public static boolean AUTO_MAIL_BY_REPORTTYPE = false;
    public static boolean ENCLOSED_XML_TO_MAIL = false;
    public static boolean CUSTOM_MAIL_PDF = false;
    public static boolean USA_DATEFORMAT = false;
    public static boolean HAS_MULTIPLE_LANGS = true;
    public static boolean TIMESHEETS_ENABLED = true;
    public static boolean IA_CATEGORY = false;
    public static boolean CREATE_QUICKRPORT_FROMSJAIA = true;
    public static int QR_MAX_ENCLOSUREIMAGE_SIZE = 3;

    public static boolean CHECK_ENABLED = true;
    public static boolean CHECK_IASJA_ENABLED = false;
    public static boolean CHECK_CONNECTED_DROPDOWN = true;
    public static boolean CHECK_CONNECTED_DROPDOWN_SINGLE_LEVEL = false;
    public static String CHECK_CONNECTED_DROPDOWN_SINGLE_LEVEL_KEY = "t2";
    public static String CHECK_CONNECTED_DROPDOWN_ID = "1";
}
