/*
 * Collects the customer's phone number and name before an order is sent, stores both on the shared
 * Order, and asks the server whether this phone needs SMS confirmation. On confirm, the phone
 * reduced to digits must have exactly AaParams.COUNT_NUMBER digits and the name must be non-blank.
 * If the needSendSms reply gives result 0, the user goes straight to ReserveOrder when the order
 * has a date, or to TrackingOrder when it has none. If the reply gives 1, sendSms is called, and
 * SmsConfirm opens only when the server reports success. sendPost runs each request on a
 * MyTaskConfirm background task but waits for it with get(), so the menu handler blocks until the
 * reply arrives.
 */
package com.syrelio.veset;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelio.veset.connection_processing.CharsEscapingClass;
import com.syrelio.veset.helper.AaParams;
import com.syrelio.veset.helper.AppPreferences;
import com.syrelio.veset.models.Order;
import com.syrelio.veset.phone_mask.CountrySelect;
import com.syrelio.veset.phone_mask.InputMask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrder extends AppCompatActivity {

    EditText phone_field, name_field;
    AppPreferences appPrefs;
    Order _order;
    InputMask inputMask;
    /**
     * Holds the task started by the most recent sendPost call; each call replaces it.
     */
    MyTaskConfirm mt;
    boolean mFormatting;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_order);
        appPrefs = new AppPreferences (getApplicationContext());
        _order = new Order(getApplicationContext());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView)toolbar.getChildAt(0)).setText(getString(R.string.title_source_registration));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(AaParams.SHADOW_ELEVATION);
        phone_field = (EditText) findViewById(R.id.source_phone);
        name_field = (EditText) findViewById(R.id.source_name);
        // On first use no country is saved, so the default country and its mask are seeded from
        // resources before InputMask reads the mask below.
        if (appPrefs.getText("country").isEmpty()) {
            appPrefs.saveText("country_mask", getResources().getString(R.string.country_mask));
            appPrefs.saveText("country", getString(R.string.country));
        }
        findViewById(R.id.select_country).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CountrySelect.class);
                // Tags CountrySelect with "confirm" as the screen that launched it.
                intent.putExtra("country_back", "confirm");
                startActivity(intent);
            }
        });
        // InputMask is built from the saved mask and phone. The saved phone and name are put back
        // into the fields only when they are non-empty.
        inputMask = new InputMask(phone_field, appPrefs.getText("country_mask"), appPrefs.getText("phone"));
        ((Button)findViewById(R.id.select_country)).setText(appPrefs.getText("country"));
        if (appPrefs.getText("phone").length()>0)
            phone_field.setText(appPrefs.getText("phone"));
        if (appPrefs.getText("fio").length()>0)
            name_field.setText(appPrefs.getText("fio"));
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.order_confirm, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_confirm) {

            // Non-digits are stripped first. For example, "+7 (912) 345-67-89" becomes
            // "79123456789", which has 11 digits. The phone is stored on the order only when the
            // digit count equals COUNT_NUMBER; otherwise the order keeps its earlier phone.
            if (phone_field.getText().toString().trim().replaceAll("\\D+","").length() == AaParams.COUNT_NUMBER) {
                _order.setPhone(phone_field.getText().toString().trim().replaceAll("\\D+",""));
            }
            // The name is stored even when it is blank and even when the device is offline,
            // because this runs before the connectivity check.
            _order.setFio(name_field.getText().toString().trim());
            boolean res_sms = false;
            if (isOnline()) {
                boolean phone_count_number = false;
                boolean name_flag = false;
                if (name_field.getText().toString().trim().length() > 0) name_flag = true;
                if (phone_field.getText().toString().trim().replaceAll("\\D+","").length() == AaParams.COUNT_NUMBER) phone_count_number = true;
                // Both checks must pass before any request is made. In the else-if chain below, a
                // bad phone is reported first, so when both fields are wrong only the phone error
                // is shown.
                if (phone_count_number && name_flag) {
                    try {
                        List<NameValuePair> params2 = new ArrayList<NameValuePair>();
                        params2.add(new BasicNameValuePair("phone", phone_field.getText().toString().replaceAll("\\D+","")));
                        String resultSmsStr = sendPost("https://www.cab-service.example/api_integration/index_client.php?command=needSendSms", params2);
                        // Any exception thrown while posting or parsing, from here to the end of
                        // this block, lands in the catch at the bottom. There it is only printed,
                        // and the user gets no message.
                        CharsEscapingClass escapingClass = new CharsEscapingClass(resultSmsStr);
                        JSONObject result_sms = new JSONObject(escapingClass.getString());
                        if (result_sms.getInt("result") == 0) {
                            // A non-empty date on the order sends the user to the reservation
                            // screen; no date sends them to live tracking. Both screens get an
                            // empty "order_id".
                            if (_order.getThisDate().length() > 0) {
                                Intent intent = new Intent(this, ReserveOrder.class);
                                intent.putExtra("order_id", "");
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(this, TrackingOrder.class);
                                intent.putExtra("order_id", "");
                                startActivity(intent);
                            }
                        } else if (result_sms.getInt("result") == 1) {
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            try {
                                params.add(new BasicNameValuePair("phone", phone_field.getText().toString().replaceAll("\\D+","")));
                                String resultSms1Str = sendPost("https://www.cab-service.example/api_integration/index_client.php?command=sendSms", params);
                                CharsEscapingClass escapingClass1 = new CharsEscapingClass(resultSms1Str);
                                JSONObject resultSms1 = new JSONObject(escapingClass1.getString());
                                // The "result" field is itself a JSON string and is parsed a
                                // second time to read "success". For example,
                                // {"result":"{\"success\":true}"} sets res_sms to true.
                                JSONObject result_sms1 = new JSONObject(resultSms1.getString("result"));
                                res_sms = result_sms1.getBoolean("success");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            //если смс не отправлена, то показать уведомление
                            if (res_sms) {
                                Intent intent = new Intent(this, SmsConfirm.class);
                                intent.putExtra("phone", phone_field.getText().toString().replaceAll("\\D+",""));
                                startActivity(intent);
                            } else {
                                Toast toast = Toast.makeText(getApplicationContext(),
                                        getString(R.string.text_sms_fail), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        } else {
                            result_sms.getInt("result");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!phone_count_number) {
                    phone_field.setError(getString(R.string.valid2));
                    Toast toast = Toast.makeText(this, getString(R.string.valid2), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (!name_flag) {
                    name_field.setError(getString(R.string.valid4));
                    Toast toast = Toast.makeText(this, getString(R.string.valid4), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } else {
                // When offline only a toast is shown, but the phone and name set above stay on the
                // order.
                Toast.makeText(getApplicationContext(), getString(R.string.text_internet_access), Toast.LENGTH_LONG).show();
            }
        }
        if (item.getItemId() == android.R.id.home) {
            // Up starts Source explicitly instead of returning to whatever screen was under this
            // one.
            Intent intent = new Intent(this, Source.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, and that case counts
        // as offline.
        return nInfo != null && nInfo.isConnected();
    }
    /**
     * Form-encodes params, adds a Cookie header built from the saved api_browser_key and
     * api_token, and runs the POST on a new task. get() then blocks until the task finishes. The
     * result is null if encoding fails, if the wait is interrupted, or if the task fails. A new
     * task is made on every call because an AsyncTask instance can be executed only once.
     */
    public String sendPost(String url, List<NameValuePair> params) {

        String res = null;
        HttpPost httpPost = new HttpPost(url);
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params));
            httpPost.addHeader("Cookie", "api_browser_key=" + appPrefs.getText("api_browser_key").toString() + ";" + "api_token=" + appPrefs.getText("api_token").toString());
            mt = new MyTaskConfirm();
            mt.execute(httpPost);
            res = mt.get();
        } catch (ExecutionException | InterruptedException | IOException e) {
            e.printStackTrace();
        }
        return res;
    }
    class MyTaskConfirm extends AsyncTask<HttpPost, Void, String> // три типа параметров: 1 - входящий AsyncTask, 2 - ..., 3 - исходящий
    {
        //клиент для выполнения запроса в отдельном потоке
        HttpClient httpClient = new DefaultHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        //выполняем запрос и выходим из метода с результатом
        @Override
        protected String doInBackground(HttpPost... httpPost) {
            try {
                // Returns the response body as text, or null on a protocol or I/O error.
                BasicHttpResponse response = (BasicHttpResponse) httpClient.execute(httpPost[0]);
                //httpClient выполняет запрос, в ответ получает ответ от сервера
                return GetText(response);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        //получаем ответ от doInBackground
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
    /**
     * Reads the stream line by line and appends "\n" after each line, so "\r\n" endings come out
     * as "\n" and a non-empty result always ends in a newline. The bytes are decoded with the
     * platform default charset. Any read error is swallowed and the method returns "", dropping
     * any partial text. The stream is closed in every case.
     */
    public static String GetText(InputStream in) {
        String text = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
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
     * Any failure, including a response with no entity, yields "" instead of an exception.
     */
    public static String GetText(HttpResponse response) {
        String text = "";
        try {
            text = GetText(response.getEntity().getContent());
        } catch (Exception ex) {}
        return text;
    }
    private static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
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
