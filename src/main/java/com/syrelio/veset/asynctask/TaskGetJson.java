/*
 * Posts a form supplied by the caller to a URL supplied by the caller, with the stored session
 * cookie, and keeps the reply text. The constructor takes the form pairs and doInBackground takes
 * the URL as its first argument. The reply is read through GetJson after the run. GetText is
 * public, so the same body-reading steps can be called from outside this task.
 */
package com.syrelio.veset.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.syrelio.veset.connection_processing.CharsEscapingClass;
import com.syrelio.veset.helper.AppPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;

public class TaskGetJson extends AsyncTask<String, Void, Void> {

    Context context;
    List<NameValuePair> params;
	AppPreferences appPrefs;
	HttpClient httpClient = new DefaultHttpClient();
    /**
     * Not reset before a request, so it stays null until a request succeeds. After an IOException
     * it keeps whatever value it held before.
     */
    String result;
	
    public String GetJson() {
        return result;
    }

    public TaskGetJson(Context _context, List<NameValuePair> _params) {
        this.context = _context;
        this.params = _params;
    }

    @Override
    protected Void doInBackground(String... param) {

        appPrefs = new AppPreferences(this.context);

        try {
            // param[0] is used as the whole request URL.
            HttpPost httpPost = new HttpPost(param[0]);
            // The pairs are sent as the caller built them, form-encoded with UTF-8.
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            // Only the city id is URL-encoded; the key and token are appended as stored. An
            // encoding failure is an IOException and goes to the catch below.
            httpPost.addHeader("Cookie", "CITY_USER=" + URLEncoder.encode(appPrefs.getText("city_id"), "UTF-8") + ";" + "api_browser_key=" + appPrefs.getText("api_browser_key") + ";" + "api_token=" + appPrefs.getText("api_token"));

            BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient.execute(httpPost);
            result = TaskGetJson.GetText(httpResponse);

        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return null;
    }

    public static String GetText(InputStream in) {
        String text = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            try {
                // Every line gets a "\n", the last one too, so "a\r\nb" comes back as "a\nb\n". An
                // exception part way through leaves text as "".
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                text = sb.toString();
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            try {
                in.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return text;
    }

    public static String GetText(HttpResponse response) {
        String text = "";
        try {
            // If reading the body fails, "" is returned. If only the CharsEscapingClass step
            // fails, the raw body text is returned.
            text = GetText(response.getEntity().getContent());
            CharsEscapingClass escapingClass = new CharsEscapingClass(text);
            text = escapingClass.getString();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return text;
    }

    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
