/*
 * Performs one HTTP GET or POST and returns the body as text trimmed to start at its first '{', or
 * parses it into a JSONObject. The constructor only records the method and its parameters. Each
 * getStringResult or getJsonResult call first runs getInput, which opens the connection, sends any
 * POST body and stores the input stream. setStringResult then reads, trims and closes that stream
 * and the connection. Results live in fields and errors are printed, not thrown, so a call that
 * fails on first use returns null.
 */
package com.syrelio.veset.connection_processing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {
    public static final String POST = "post";
    public static final String GET = "get";

    private String stringUrl = "";
    private String stringResult;
    private JSONObject jsonResult;
    private String connectionType;
    private InputStream inputStream;
    private HttpURLConnection urlConnection;
    private String headerField = "";
    private String headerValue = "";
    private String postBody = "";

    /**
     * GET needs only stringParams[0], the URL. POST needs exactly four entries: URL, header name,
     * header value and body. Any other POST length leaves the URL empty, so the URL parse in
     * getInput fails.
     */
    public HttpClient(String connectionType, String[] stringParams) {
        this.connectionType = connectionType;
        if(connectionType.equals(GET)) {
            stringUrl = stringParams[0];
        } else if(connectionType.equals(POST)) {
            if(stringParams.length == 4) {
                stringUrl = stringParams[0];
                headerField = stringParams[1];
                headerValue = stringParams[2];
                postBody = stringParams[3];
            }
        }
    }

    private void getInput(int timeoutConn, int timeoutSo) {
        try {
            URL url = new URL(stringUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Timeouts apply only when both values are non-zero; a 0 for either keeps the
            // connection's defaults, as in the no-argument getters.
            if(!(timeoutConn == 0 || timeoutSo == 0)) {
                urlConnection.setConnectTimeout(timeoutConn);
                urlConnection.setReadTimeout(timeoutSo);
            }
            if(connectionType.equals(POST)) {
                urlConnection.setDoOutput(true);
                // The length is the UTF-8 byte count, not the char count, so it matches the bytes
                // written below; for example "é" is one char but two bytes.
                urlConnection.setFixedLengthStreamingMode(postBody.getBytes("UTF-8").length);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty(headerField, headerValue);
                urlConnection.setUseCaches(false);
                OutputStream output = new BufferedOutputStream(urlConnection.getOutputStream());
                output.write(postBody.getBytes("UTF-8"));
                output.close();
            }
            // getInputStream throws IOException for error status codes, which is caught below, so
            // no new stream is stored for that request.
            inputStream = new BufferedInputStream(urlConnection.getInputStream());
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void setStringResult() {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                // readLine strips line endings, so each line gets '\n' added back; a non-empty
                // result therefore ends with a newline before trimming.
                total.append(line).append('\n');
            }
            stringResult = total.toString();
            CharsEscapingClass charsEscapingClass = new CharsEscapingClass(stringResult);
            stringResult = charsEscapingClass.getString();
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    public String getStringResult() {
        getInput(0, 0);
        setStringResult();
        return stringResult;
    }

    public String getStringResult(int timeoutConn, int timeoutSo) {
        getInput(timeoutConn, timeoutSo);
        setStringResult();
        return stringResult;
    }

    private void setJsonResult() {
        try {
            // Parses the trimmed text. The empty string from a reply with no brace makes this
            // throw, and jsonResult keeps its earlier value.
            jsonResult = new JSONObject(stringResult);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getJsonResult() {
        getInput(0, 0);
        setStringResult();
        setJsonResult();
        return jsonResult;
    }

    public JSONObject getJsonResult(int timeoutConn, int timeoutSo) {
        getInput(timeoutConn, timeoutSo);
        setStringResult();
        setJsonResult();
        return jsonResult;
    }
}
