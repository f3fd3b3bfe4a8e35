/*
 * Second step of phone login: the user types a code received by SMS, and the screen trades the
 * phone number and code for an API key and token. A five-minute CountDownTimer started in onCreate
 * shows mm:ss; when it ends, a resend button replaces the timer, and SendSms asks for a new code
 * and restarts the countdown. Both requests go through sendPost, which adds a cookie from saved
 * prefs, runs MyTaskConfirm and waits for its string result. On a successful login the key and
 * token are stored, and the user moves to ReserveOrder when the pending order has a date,
 * otherwise to TrackingOrder.
 */
package com.syrelio.veset;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelio.veset.connection_processing.CharsEscapingClass;
import com.syrelio.veset.helper.AaParams;
import com.syrelio.veset.helper.AppPreferences;
import com.syrelio.veset.models.Order;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsConfirm extends AppCompatActivity {
    TextView sms_info, sms_context, minutes, seconds;
    EditText sms_text;
    CountDownTimer timer;
    AppPreferences appPrefs;
    MyTaskConfirm mt;
    /**
     * Phone number from the launching intent; only the login request uses it.
     */
    String reg_phone;
    /**
     * Pending order whose date decides which screen follows a successful login.
     */
    Order _order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sms_confirm);
        _order = new Order(this);

        Toolbar tlb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tlb);
        TextView title = (TextView)tlb.getChildAt(0);
        title.setText(getString(R.string.title_confirmation_sms));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(AaParams.SHADOW_ELEVATION);

        appPrefs = new AppPreferences(getApplicationContext());
        sms_info = (TextView) findViewById(R.id.sms_info);
        sms_text = (EditText) findViewById(R.id.sms_text);
        sms_context = (TextView) findViewById(R.id.sms_context);
        minutes = (TextView) findViewById(R.id.tv_min);
        seconds = (TextView) findViewById(R.id.tv_sec);
        // The launching intent must carry a "phone" extra.
        reg_phone = getIntent().getExtras().getString("phone");

        // Counts down 300000 ms, ticking once per 1000 ms.
        timer = new CountDownTimer(5*60*1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // For example, with 185000 ms left, 185000 % 3600000 is 185000 and 185000 / 60000
                // is 3, shown as "03". Then 185000 % 60000 is 5000 and 5000 / 1000 is 5, shown as
                // "05". Single digits get a leading zero.
                String temp_min = String.valueOf((millisUntilFinished % (3600 * 1000)) / (60 * 1000));
                minutes.setText(temp_min.length()>1?temp_min:"0"+temp_min);
                String temp_sec = String.valueOf((millisUntilFinished % (3600 * 1000)) % (60 * 1000) / 1000);
                seconds.setText(temp_sec.length()>1?temp_sec:"0"+temp_sec);
            }

            // When the countdown ends, the timer is hidden and the resend button shown.
            public void onFinish() {
                findViewById(R.id.btn_sms_confirm).setVisibility(View.VISIBLE);
                findViewById(R.id.sms_timer).setVisibility(View.GONE);
            }
        }.start();

    }

    /**
     * Hides the resend button and restarts the countdown before sending, so the screen shows
     * waiting while the request runs.
     */
    public void SendSms(View view) {
        findViewById(R.id.btn_sms_confirm).setVisibility(View.GONE);
        findViewById(R.id.sms_timer).setVisibility(View.VISIBLE);
        timer.start();
        String url = "https://www.taxi-api.example/api_integration/index_client.php?command=sendSms";
        // parameters to regestration
        List<NameValuePair> params = new ArrayList<>();
        // Uses the phone stored in prefs, not the reg_phone extra that login uses.
        params.add(new BasicNameValuePair("phone", appPrefs.getText("phone")));
        try {
            String resp = sendPost(url, params);
            CharsEscapingClass escapingClass = new CharsEscapingClass(resp);
            JSONObject o = new JSONObject(escapingClass.getString());
            // The reply's "result" field holds a JSON string that is parsed a second time; its
            // "success" flag decides the outcome.
            JSONObject result_sms = new JSONObject(o.getString("result"));
            boolean res_sms = result_sms.getBoolean("success");
            if (res_sms == false) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.text_sms_fail), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                timer.cancel(); // remove counter if for some reason sms doesn't send
                findViewById(R.id.btn_sms_confirm).setVisibility(View.VISIBLE);
                findViewById(R.id.sms_timer).setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // an unreadable reply sent no SMS either, so the resend button comes back
            timer.cancel();
            findViewById(R.id.btn_sms_confirm).setVisibility(View.VISIBLE);
            findViewById(R.id.sms_timer).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its callbacks no longer update views after the activity is
        // destroyed.
        timer.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.order_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Confirm sends the phone number and the typed code; the reply decides between moving on
        // and flagging a wrong code.
        if (item.getItemId() == R.id.action_confirm) {
            String url = "https://www.taxi-api.example/api_integration/index_client.php?command=login";
            // parameters to regestration
            List<NameValuePair> params = new ArrayList<>();
            try {
                params.add(new BasicNameValuePair("phone", reg_phone));
                params.add(new BasicNameValuePair("smsCode", sms_text.getText().toString()));
                // send request
                String resp = sendPost(url, params);
                CharsEscapingClass escapingClass = new CharsEscapingClass(resp);
                JSONObject o = new JSONObject(escapingClass.getString());
                // As with SMS sending, "result" is a nested JSON string that holds "success",
                // "browserKey" and "token".
                JSONObject result_sms = new JSONObject(o.getString("result"));
                if (result_sms.getBoolean("success")) {
                    // save browser api key and token for further requests
                    appPrefs.saveText("api_browser_key", result_sms.getString("browserKey"));
                    appPrefs.saveText("api_token", result_sms.getString("token"));
                    // A non-empty date on the pending order leads to ReserveOrder, otherwise to
                    // TrackingOrder. Both get an empty order_id extra.
                    if (_order.getThisDate().length()>0) {
                        Intent intent = new Intent(SmsConfirm.this, ReserveOrder.class);
                        intent.putExtra("order_id", "");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(SmsConfirm.this, TrackingOrder.class);
                        intent.putExtra("order_id", "");
                        startActivity(intent);
                    }
                } else {
                    // alert with error if we have wrong code
                    sms_text.setError(getString(R.string.text_wrong_code));
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.text_wrong_code), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            } catch (JSONException e) {
                // A reply that is not the expected JSON is only logged; the user stays on this
                // screen without a message.
                e.printStackTrace();
            }
        }

        if (item.getItemId() == android.R.id.home) {
            // Home behaves like the back key.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    // send request
    public String sendPost(String url, List<NameValuePair> list) {
        HttpPost request = new HttpPost(url);
        String resp = null;
        try {
            request.setEntity(new UrlEncodedFormEntity(list));
            request.addHeader("Cookie", "CITY_USER=" + URLEncoder.encode(appPrefs.getText("city_id"), "UTF-8") + ";api_browser_key="+appPrefs.getText("api_browser_key")+";api_token="+appPrefs.getText("api_token"));
            // A fresh task per call, since an AsyncTask instance runs only once.
            mt = new MyTaskConfirm();
            mt.execute(request);
            resp =  mt.get();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Reads every line and appends "\n" after each. Any read or close error is swallowed, so a
     * failed read returns "", and the stream is closed in every case.
     */
    public static String GetText(InputStream in) {
        String text = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            text = sb.toString();
        } catch (Exception ex) {
        } finally {
            try {
                in.close();
            } catch (Exception ex) {
            }
        }
        return text;
    }

    /**
     * Returns the raw body without escaping; the callers of sendPost apply CharsEscapingClass
     * themselves.
     */
    public static String GetText(HttpResponse response) {
        String text = "";
        try {
            text = GetText(response.getEntity().getContent());
        } catch (Exception ex) {
        }
        return text;
    }

    /**
     * Runs one HttpPost off the UI thread and returns the body text, or null if execute throws
     * IOException.
     */
    class MyTaskConfirm extends AsyncTask<HttpPost, Void, String> {
        HttpClient httpClient;

        MyTaskConfirm() {
            // Each task creates its own client and shuts it down after its single request.
            httpClient = new DefaultHttpClient();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(HttpPost... req) {
            String result = null;
            try {
                BasicHttpResponse response = (BasicHttpResponse) httpClient.execute(req[0]);
                result = GetText(response);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Reached after both success and IOException, so the client is always shut down before
            // returning.
            httpClient.getConnectionManager().shutdown();
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Unlike GetText, an IOException here is logged and whatever was read before the failure is
     * still returned.
     */
    private static String convertStreamToString(InputStream is) {
        /*
         * To convert the InputStream to String we use the
         * BufferedReader.readLine() method. We iterate until the
         * BufferedReader return null which means there's no more
         * data to read. Each line will appended to a StringBuilder
         * and returned as String.
         */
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
