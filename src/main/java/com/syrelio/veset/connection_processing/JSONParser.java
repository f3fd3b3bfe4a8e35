/*
 * Turns one HTTP call into a JSON object. The request is built according to the method, sent with
 * DefaultHttpClient, and its body is read in full as UTF-8. The body is then passed through
 * CharsEscapingClass and parsed. Every failure along the way ends in null.
 */
package com.syrelio.veset.connection_processing;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Sends one request and reads the reply as a JSON object: "GET" puts the params on the URL as a
 * query, "POST" sends them as a form. Returns null when the request or the parse fails.
 */
public class JSONParser {

    /**
     * An empty cookie means no Cookie header is added.
     */
    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
        return makeHttpRequest(url, method, params, "");
    }

    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params, String cookie) {
        try {
            HttpUriRequest request;
            // Only the exact text "POST" posts; "post" or any other value sends a GET.
            if (method.equals("POST")) {
                HttpPost httpPost = new HttpPost(url);
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                request = httpPost;
            } else {
                // Example: url "a?command=x" with street=Len gives "a?command=x&street=Len"; a url
                // without "?" has the query joined with "?" instead.
                request = new HttpGet(url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8"));
            }
            if (cookie.length() > 0) {
                request.addHeader("Cookie", cookie);
            }
            HttpResponse httpResponse = new DefaultHttpClient().execute(request);

            BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are put back as "\n", so the text keeps its lines before it is
                // parsed.
                sb.append(line).append("\n");
            }
            reader.close();

            return new JSONObject(new CharsEscapingClass(sb.toString()).getString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Callers must check for null before reading the result.
        return null;
    }
}
