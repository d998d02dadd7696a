package no.melnebex.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;

/**
 * Pieces of the XML copy of a report.
 */
public class XMLUtils {

    /**
     * The file's bytes in Base64, or "" when it cannot be read.
     */
    public static String getImageBase64Str(String path) {
        try {
            byte[] data = CommonUtil.inputStream2Byte(new FileInputStream(new File(path)));
            // NO_WRAP keeps line breaks out of the element text.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * One field as an element named after its title, e.g. ("Report by", "Ann") gives
     * "<ReportBy>Ann</ReportBy>".
     */
    public static String getFieldXML(String title, String value) {
        String tag = toCamelCase(title);
        // & is replaced first; done later it would turn the & of &lt; into &amp;lt;.
        String text = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + tag + ">" + text + "</" + tag + ">" + "\n";
    }

    /**
     * The words with their first letters upper-case, joined, with anything that cannot stand in
     * an element name left out: "report by" gives "ReportBy".
     */
    public static String toCamelCase(String text) {
        StringBuilder sb = new StringBuilder();
        if (text != null) {
            // Splits on runs of anything but letters and digits; a leading separator yields an
            // empty first word, hence the length check. Only first letters change: "GPS data"
            // gives "GPSData".
            for (String word : text.trim().split("[^\\p{L}\\p{N}]+")) {
                if (word.length() > 0) {
                    sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
            }
        }
        // An element name cannot be empty or start with a digit: null or "" gives "Field", "2nd
        // check" gives "Field2ndCheck".
        if (sb.length() == 0 || !Character.isLetter(sb.charAt(0))) {
            sb.insert(0, "Field");
        }
        return sb.toString();
    }
}
