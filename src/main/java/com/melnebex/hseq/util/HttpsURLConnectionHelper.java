/*
 * Sends POST requests to the reporting server through HttpURLConnection. open sets the method, the
 * output flag and 30-second timeouts; a body is then written, and read turns the reply into a
 * UTF-8 string or throws IOException for any status but 200. getPostData chooses JSON or form
 * encoding from the body's first character. uploadFile builds a multipart body by hand, with the
 * form fields first and one file part last.
 */
package com.melnebex.hseq.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Posts to the reporting server: form or JSON bodies, and file uploads.
 */
public class HttpsURLConnectionHelper {
    private static final int TIMEOUT = 30000;

    /**
     * Posts the body (a JSON object, or form fields) and returns the server's answer.
     */
    public String getPostData(String url, String body) throws IOException {
        HttpURLConnection conn = open(url);
        // A body starting with "{" is sent as JSON. Anything else, null included, goes as form
        // data, so "a=1&b=2" is sent as x-www-form-urlencoded.
        conn.setRequestProperty("Content-Type", body != null && body.startsWith("{")
                ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8");
        OutputStream out = conn.getOutputStream();
        // A null body is written as zero bytes, so the request is still a POST, just with an empty
        // body.
        out.write((body == null ? "" : body).getBytes("UTF-8"));
        out.close();
        return read(conn);
    }

    /**
     * Uploads one file with its form fields ({name, value} pairs) as multipart/form-data.
     */
    public String uploadFile(byte[] data, String fileName, List<String[]> params, String fieldName) throws IOException {
        // A new random boundary for each upload. The UUID's hex digits without dashes make it
        // unlikely to occur inside field values or file bytes.
        String boundary = "----hseq" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection conn = open(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/upload");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        // Each entry is {name, value}: param[0] becomes the field name and param[1] its value,
        // written as is with no escaping.
        for (String[] param : params) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param[0]
                    + "\"\r\n\r\n" + param[1] + "\r\n").getBytes("UTF-8"));
        }
        // The file part is always labelled image/jpeg, whatever fileName says.
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fieldName
                + "\"; filename=\"" + fileName + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
        out.write(data);
        // The closing delimiter adds "--" after the boundary. The leading CRLF ends the file
        // bytes, as multipart requires.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
        return read(conn);
    }

    /**
     * The hash that goes with each report: the account's company id and user name.
     */
    public static String getKey(Context context) {
        SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        // Hashes the configured UID joined directly to the saved user name, with no separator.
        return HSEQReportsUtils.MD52(AppConfiguration.UID + sph.getValue(SharedPreferencesHelper.USER_NAME));
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    private String read(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // Any code but 200, including other 2xx codes, becomes an IOException carrying the code,
        // such as "HTTP 500".
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + code);
        }
        InputStream in = conn.getInputStream();
        String s = new String(CommonUtil.inputStream2Byte(in), "UTF-8");
        // inputStream2Byte has already closed the input stream by this point.
        conn.disconnect();
        return s;
    }
}
