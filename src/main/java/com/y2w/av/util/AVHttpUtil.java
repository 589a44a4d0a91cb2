/*
 * Makes blocking HTTP GET and POST requests with form-encoded parameters and returns the response
 * body as UTF-8 text. Both go through open, which sets 10-second connect and read timeouts and,
 * when the token is non-empty, an Authorization header of AVConfig.Token_Prefix plus the token.
 * encode builds the name=value list, and read takes the body from the normal or the error stream
 * and then disconnects.
 */
package com.y2w.av.util;

import com.y2w.av.base.AVConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class AVHttpUtil {

    /**
     * Sends the params as a form body. The body of an error answer is returned too, since the
     * server reports errors there; an unreachable server throws.
     */
    public static String post(String token, String url, Map<String, String> params) throws IOException {
        HttpURLConnection connection = open(token, url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(encode(params).getBytes("UTF-8"));
        out.close();
        return read(connection);
    }

    /**
     * Sends the params in the query string.
     */
    public static String get(String token, String url, Map<String, String> params) throws IOException {
        String query = encode(params);
        // An empty map gives an empty query, so no bare "?" is appended.
        HttpURLConnection connection = open(token, query.length() == 0 ? url : url + "?" + query);
        connection.setRequestMethod("GET");
        return read(connection);
    }

    private static HttpURLConnection open(String token, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        if (!AVStringUtil.isEmpty(token)) {
            connection.setRequestProperty("Authorization", AVConfig.Token_Prefix + token);
        }
        return connection;
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            // Keys and values are encoded separately, so {"q": "a b&c"} becomes q=a+b%26c and a
            // value's & can't split the pair.
            builder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // A status of 400 or above reads the error stream, so a 502 carrying an HTML page returns
        // that page's text; a null error stream gives an empty string.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream; 0 can't occur with this non-empty buffer.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
        }
        connection.disconnect();
        // Decoded as UTF-8 whatever charset the response declares.
        return body.toString("UTF-8");
    }
}
