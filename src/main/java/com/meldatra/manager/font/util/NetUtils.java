/*
 * Reports whether a connected network is active, joins a server, a path and encoded query
 * parameters into a url, and fetches a url's body by GET. buildUrl and httpGet are independent of
 * each other. httpGet takes any url string, such as one from buildUrl, and turns every failure
 * into an empty string rather than an exception.
 */
package com.meldatra.manager.font.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Network state, url building and plain HTTP GET.
 */
public class NetUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // No default network gives null here, which counts as unavailable; a network that is still
        // connecting reports isConnected false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** server + path + "?" + the url-encoded (UTF-8) parameters. */
    public static String buildUrl(String server, String path, List<NameValuePair> params) {
        // No separator is added between server and path, so one of them must carry the slash.
        StringBuilder sb = new StringBuilder(server).append(path);
        // A null or empty list leaves the url without a question mark.
        if (params != null && !params.isEmpty()) {
            sb.append('?');
            try {
                for (int i = 0; i < params.size(); i++) {
                    NameValuePair p = params.get(i);
                    if (i > 0) {
                        sb.append('&');
                    }
                    // URLEncoder uses form encoding, so a space becomes '+'. For server S, path
                    // /list and params q="a b" and flag with a null value, the result is
                    // S/list?q=a+b&flag.
                    sb.append(URLEncoder.encode(p.getName(), "UTF-8"));
                    if (p.getValue() != null) {
                        sb.append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
                    }
                }
            } catch (java.io.UnsupportedEncodingException e) {
                // Every Java platform supports UTF-8, so this branch is not expected to run.
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    /** The body of url (UTF-8), "" on any failure. */
    public static String httpGet(Context context, String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(20000);
            con.setReadTimeout(20000);
            // Integer division keeps the class of the status: 204 gives 2 and the body is read,
            // while 404 gives 4 and returns "" without reading the error body.
            if (con.getResponseCode() / 100 != 2) {
                return "";
            }
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Malformed urls, non-HTTP urls, timeouts and I/O errors all come back as "", the same
            // value as an empty body.
            return "";
        } finally {
            // disconnect runs on every path, including the early return for a non-2xx status.
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
