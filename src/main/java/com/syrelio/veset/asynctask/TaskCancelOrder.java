/*
 * Sends a cancel request for one order on a background thread and keeps the server's reply as text
 * for the caller. doInBackground puts the order id from its first argument into a form body,
 * attaches a cookie built from stored preferences, posts it, and turns the response into text
 * through the two GetText overloads. The caller reads that text through getResult once the task
 * has run; before then it is null.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;

public class TaskCancelOrder extends AsyncTask<String, Void, Void> {

	Context context;
	/**
	 * Set to "" at the start of each run, so a failed request leaves an empty string instead of an
	 * earlier reply.
	 */
	String result;
	HttpClient httpClient;
    AppPreferences appPreferences;

	public String getResult() {
        return result;
    }
	
    public TaskCancelOrder(Context _context) {
        this.context = _context;
        appPreferences = new AppPreferences(_context);
    }

    @Override
    protected Void doInBackground(String... params) {

        // params[0] must be the order id; running the task with no arguments throws
        // ArrayIndexOutOfBoundsException here.
        final List<NameValuePair> paramsCancel = new ArrayList<NameValuePair>();
        paramsCancel.add(new BasicNameValuePair("orderId", params[0]));

        httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("https://www.taxi-app.example/api_integration/index_client.php?command=rejectOrder");

        result = "";
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(paramsCancel));

            // The cookie is three name=value pairs joined by ";". Only the city id is URL-encoded;
            // the key and token are appended as stored. An UnsupportedEncodingException from the
            // encoder is an IOException, so it lands in the catch below.
            httpPost.addHeader("Cookie", "CITY_USER=" + URLEncoder.encode(appPreferences.getText("city_id"), "UTF-8") + ";" + "api_browser_key=" + appPreferences.getText("api_browser_key") + ";" + "api_token=" + appPreferences.getText("api_token"));

            BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient.execute(httpPost);
            result = TaskCancelOrder.GetText(httpResponse);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return null;
    }

    private static String GetText(InputStream in) {
        String text = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            try {
                // Every line gets a "\n", the last one too, so a body "a\r\nb" comes back as
                // "a\nb\n". An exception part way through leaves text as "".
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

    private static String GetText(HttpResponse response) {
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
}
