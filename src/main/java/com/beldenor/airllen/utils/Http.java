/*
 * Two blocking helpers over HttpURLConnection: post sends a JSON body and returns the reply text,
 * and ping only checks that the server at Url.mUrl answers. Both use the 5 s connect and read
 * timeout and always disconnect in finally. Any exception is printed and turned into null or
 * false, so callers test a single failure value.
 */
package com.beldenor.airllen.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP calls to the vendor server; run them off the main thread.
 */
public class Http {
    private static final int TIMEOUT = 5000;// ms

    /*POST JSON，返回响应内容，任何失败返回 null*/
    public static String post(String url, String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            // Encoded as UTF-8 to match the charset named in the Content-Type header.
            out.write(json.getBytes("UTF-8"));
            out.close();
            // Any status but 200, other 2xx codes included, gives null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                body.write(buf, 0, len);
            }
            in.close();
            // Bytes are gathered whole before decoding, so a multibyte character split across two
            // reads stays intact.
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /*服务器是否应答（任何 HTTP 状态码都算）*/
    public static boolean ping() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(Url.mUrl).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // getResponseCode sends the request itself; any positive code, even 404 or 500, counts
            // as an answer.
            return conn.getResponseCode() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }
}
