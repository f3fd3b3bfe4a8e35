/*
 * Shows one pre-booked taxi order, counts down to its booked time, and watches the server until
 * the order leaves the "new" status. With an empty order_id extra it sends a new order built from
 * saved preferences through TrackingCreateOrder; otherwise it loads the order from the local
 * database. TaskInfoOrder polls the server in the background and stores each raw reply in
 * info_text, and a 3-second Timer reads that reply on the main thread to update the database and
 * switch to OrderInfo or TrackingOrder. The fields id, info_text and getInfo are shared by the
 * activity, its inner tasks and the timer threads. onStart builds the countdown and the timer, and
 * onStop cancels them.
 */
package com.syrelio.veset;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelio.veset.asynctask.TaskCancelOrder;
import com.syrelio.veset.asynctask.TaskCreateOrder;
import com.syrelio.veset.connection_processing.CharsEscapingClass;
import com.syrelio.veset.db.DbOrderTaxi;
import com.syrelio.veset.helper.AppPreferences;
import com.syrelio.veset.models.OrderTaxi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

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

/**
 * The countdown, the timer and the background poll all hang off this activity's lifecycle and
 * share its fields, so all three must be started and stopped together.
 */
public class ReserveOrder extends AppCompatActivity {
    AppPreferences appPrefs;
    TextView hours, minutes, seconds, day;
    LinearLayout dop;
    DbOrderTaxi dbOrderTaxi;
    /**
     * id stays empty until it comes from the extra or from the create reply, and polling sends
     * nothing while it is empty. info_text holds the last raw reply, written by the background
     * thread and read on the main thread.
     */
    String id, info_text;
    TrackingCreateOrder createOrder;
    TrackingCancelOrder cancelOrder;
    /**
     * timer is rebuilt in every onStart, because its duration depends on the current time.
     */
    CountDownTimer timer;
    Activity activity;
    TimerTask doAsynchronousTaskInfo, doAsynchronousTaskNotification;
    Handler handlerTaskInfo, handlerTaskNotification;
    Timer timerInfo, timerNotification;
    Toolbar toolbar;
    /**
     * time_order is the booked time in milliseconds since the epoch, compared directly with the
     * device clock in onStart.
     */
    long time, time_order;
    /**
     * getInfo is the loop condition of TaskInfoOrder. Clearing it ends the loop after the current
     * pass, within about one second.
     */
    boolean getInfo;
    TaskInfoOrder infoOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reserve_order);
        activity = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.getChildAt(0)).setText(getString(R.string.title_order));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        appPrefs = new AppPreferences(getApplicationContext());
        id = "";
        info_text = "";
        getInfo = true;
        hours = (TextView) findViewById(R.id.order_hour);
        minutes = (TextView) findViewById(R.id.order_min);
        seconds = (TextView) findViewById(R.id.order_sec);
        day = (TextView) findViewById(R.id.order_day);
        dop = (LinearLayout) findViewById(R.id.list_dopservice);
        dbOrderTaxi = new DbOrderTaxi(getApplicationContext());
        LayoutInflater inflater = getLayoutInflater();
        // The cancel button needs a server order id, so it stays disabled until one is known.
        findViewById(R.id.btn_cancel_order).setEnabled(false);
        // СОЗДАЕМ ЗАКАЗ
        if (getIntent().getExtras().getString("order_id").length() == 0) {
            ((TextView) findViewById(R.id.order_source_a)).setText(Html.fromHtml(
                    "<big><font color='#000000'>" + appPrefs.getText("from_street") + " " + appPrefs.getText("from_house") + "</font></big>" + "<br><font color='#818181'>" + appPrefs.getText("from_city") + "</font>"
            ));
            // An empty destination street means a trip with only a pickup point, so the second
            // address row is hidden.
            if (appPrefs.getText("to_street").length() > 0) {
                ((TextView) findViewById(R.id.order_source_b)).setText(Html.fromHtml(
                        "<big><font color='#000000'>" + appPrefs.getText("to_street") + " " + appPrefs.getText("to_house") + "</font></big>" + "<br><font color='#818181'>" + appPrefs.getText("to_city") + "</font>"
                ));
            } else {
                findViewById(R.id.order_source_b_layout).setVisibility(View.GONE);
            }
            ((TextView) findViewById(R.id.order_source_time)).setText(getString(R.string.text_orderinfo_time) + '\n' + appPrefs.getText("this_date").replace(" ", " в "));
            // date_unix must hold a plain number; anything else makes Long.valueOf throw a
            // NumberFormatException and onCreate fails.
            time_order = Long.valueOf(appPrefs.getText("date_unix"));
            createOrder = new TrackingCreateOrder(getApplicationContext());
            // The "prior" argument goes to TaskCreateOrder, and the reply is handled in
            // TrackingCreateOrder.onPostExecute, which sets id.
            createOrder.execute("prior");
            // тип авто и тариф
            if (!appPrefs.getText("tab_tariff_radio").isEmpty()) {
                View item = inflater.inflate(R.layout.item_service, null, false);
                ((TextView) item.findViewById(R.id.item_service)).setText(appPrefs.getText("tab_tariff_radio"));
                dop.addView(item);
            }
            // доп услуги
            if (appPrefs.getText("tab_tariff_checkbox").length() > 0) {
                // Each comma-separated piece becomes one row, kept as stored with no trimming, so
                // "A, B" gives "A" and " B".
                String[] dopArr = appPrefs.getText("tab_tariff_checkbox").split(",");
                for (String s : dopArr) {
                    View item = inflater.inflate(R.layout.item_service, null, false);
                    ((TextView) item.findViewById(R.id.item_service)).setText(s);
                    dop.addView(item);
                }
            }
        } else {
            // An existing order already has a server id, so polling can send requests from its
            // first pass.
            id = getIntent().getExtras().getString("order_id");
            ((TextView) toolbar.getChildAt(0)).setText(getString(R.string.title_order));
            findViewById(R.id.btn_cancel_order).setEnabled(true);
            // ПОЛУЧАЕМ ЗАКАЗ ИЗ БАЗЫ

            List<OrderTaxi> ordersTaxi = dbOrderTaxi.getOrderTaxi("orderid", getIntent().getExtras().getString("order_id"));
            // The database must hold a row for this id; an empty list makes get(0) throw.
            OrderTaxi orderTaxi = ordersTaxi.get(0);
            ((TextView) findViewById(R.id.order_source_a)).setText(Html.fromHtml(
                    "<big><font color='#000000'>" + orderTaxi.getSourceFrom() + " " + orderTaxi.getHouseFrom() + "</font></big>" + "<br><font color='#818181'>" + orderTaxi.getCityFrom() + "</font>"
            ));
            if (orderTaxi.getSourceTo().length() > 0) {
                ((TextView) findViewById(R.id.order_source_b)).setText(Html.fromHtml(
                        "<big><font color='#000000'>" + orderTaxi.getSourceTo() + " " + orderTaxi.getHouseTo() + "</font></big>" + "<br><font color='#818181'>" + orderTaxi.getCityTo() + "</font>"
                ));
            } else {
                ((RelativeLayout) findViewById(R.id.order_source_b_layout)).setVisibility(View.GONE);
            }
            ((TextView) findViewById(R.id.order_source_time)).setText(getString(R.string.text_orderinfo_time) + '\n' + orderTaxi.getTimeReserveOrder().replace(" ", " в "));
            // The booked time is taken from the stored row, not from preferences, so it is
            // independent of the last order entered.
            time_order = Long.valueOf(orderTaxi.getDateUnix());
            // тип авто и тариф
            if (!orderTaxi.getTariffName().isEmpty()) {
                View item = inflater.inflate(R.layout.item_service, null, false);
                ((TextView) item.findViewById(R.id.item_service)).setText(orderTaxi.getTariffName());
                dop.addView(item);
            }
            // доп услуги
            if (orderTaxi.getDopService().length() > 0) {
                String[] dopArr = orderTaxi.getDopService().split(",");
                for (String s : dopArr) {
                    View item = inflater.inflate(R.layout.item_service, null, false);
                    ((TextView) item.findViewById(R.id.item_service)).setText(s);
                    dop.addView(item);
                }
            }
        }
        // For a new order the loop only sleeps until the create reply fills id.
        infoOrder = new TaskInfoOrder();
        infoOrder.execute();
    }
    // дни
    private String getDay(Long count_day) {
        // These are three plural forms: index 0 for units 1, index 1 for units 2 to 4, and index 2
        // for everything else.
        String[] lang_day = {getString(R.string.text_days_1),getString(R.string.text_days_3),getString(R.string.text_days_5)};
        try {
            // mass lists the units digits that take the middle form.
            ArrayList<Integer> mass = new ArrayList<>();
            mass.add(2);
            mass.add(3);
            mass.add(4);
            // These are the units digit (edinicy) and the tens digit (desyatki). Any number
            // ending in 10..19 takes the third form, so 11, 12 and 112 all use text_days_5.
            Long edinicy = count_day % 10;
            Long desyatki = (count_day / 10) % 10;
            if (desyatki == 1) {
                return lang_day[2];
            }
            // 21 ends in 1 and gives index 0, 23 gives index 1, and 25 or 0 falls through to index
            // 2.
            if (edinicy == 1) {
                return lang_day[0];
            } else if (mass.contains(edinicy.intValue())) {
                return lang_day[1];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This return is reached for units 0 and 5 to 9, for the teens, and after any exception.
        return lang_day[2];
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The countdown is built at each start from the time left now.
        time = Calendar.getInstance().getTime().getTime();
        // Only the raw offset in whole hours is used, so daylight time is ignored and integer
        // division drops half hours (+5:30 becomes 5).
        int time_zone = TimeZone.getDefault().getRawOffset() / 3600000;
        // The duration is the booked time minus now minus the zone offset. With the order
        // 10,800,000 ms ahead in zone +1, the count starts at 7,200,000 ms (2 h) and ticks each
        // second.
        timer = new CountDownTimer((time_order - time) - time_zone * 3600000, 1000) {
            @Override
            public void onTick(long l) {
                //ОПРЕДЕЛЯЕМ ДНИ
                if ((l / 86400000L) == 0) {
                    day.setVisibility(View.GONE);
                } else {
                    day.setText(String.valueOf(l / 86400000L) + " " + getDay(l / 86400000L));
                }
                // ОПРЕДЕЛЯЕМ ЧАСЫ
                String h;
                // Under 24 whole hours the raw hour count is shown. From a day on the remainder
                // is used: 24h gives "1 день" and hours "00", 50h gives day 2 and hours "02".
                if ((l / 3600000L) < 24) {
                    h = String.valueOf(l / 3600000L);
                } else {
                    h = String.valueOf((l / 3600000L) % 24);
                }
                // Values are padded to two digits, so 5 shows as "05".
                hours.setText(h.length() > 1 ? h : "0" + h);
                // ОПРЕДЕЛЯЕМ МИНУТЫ
                String m = String.valueOf(((l % 3600000L) / 60000L));
                minutes.setText(m.length() > 1 ? m : "0" + m);
                // ОПРЕДЕЛЯЕМ СЕКУНДЫ
                String s = String.valueOf((((l % 3600000L) % 60000L) / 1000L));
                seconds.setText(s.length() > 1 ? s : "0" + s);
            }

            @Override
            public void onFinish() {
                // When the count reaches zero the day view shows zero of the third plural form, if
                // it is still visible.
                day.setText("0 " + getString(R.string.text_days_5));
                hours.setText("00");
                minutes.setText("00");
                seconds.setText("00");
            }
        };
        timer.start();
        // Информация по заказу
        timerInfo = new Timer();
        handlerTaskInfo = new Handler();
        // The TimerTask runs on the Timer's own thread. It posts to a Handler created in onStart
        // on the main thread, so the views, the database update and startActivity run there.
        doAsynchronousTaskInfo = new TimerTask() {
            @Override
            public void run() {
                handlerTaskInfo.post(new Runnable() {
                    public void run() {
                        // Nothing is checked until both a reply and an order id exist.
                        if (!info_text.isEmpty() && !id.isEmpty()) {
                            try {
                                // The reply's "result" value is read as a string and parsed again
                                // as an object holding status and statusLabel.
                                JSONObject jsonObjectInfo = new JSONObject(new JSONObject(info_text).getString("result"));
                                // проверяем статус заказа
                                if (!jsonObjectInfo.getString("status").equals("new")) {
                                    getInfo = false;
                                    OrderTaxi orderTaxi = new OrderTaxi();
                                    orderTaxi.setOrderId(id);
                                    orderTaxi.setStatus(jsonObjectInfo.getString("status"));
                                    orderTaxi.setIsPrior("false");
                                    // A rejected order is stored with a local label and opened in
                                    // OrderInfo. Any other status keeps the server's label and
                                    // opens TrackingOrder. This activity is not finished here, and
                                    // the timer keeps firing until onStop cancels it.
                                    if (jsonObjectInfo.getString("status").equals("rejected")) {
                                        orderTaxi.setStatusLabel(getString(R.string.text_order_status1));
                                        dbOrderTaxi.Update(orderTaxi);
                                        Intent intent = new Intent(getApplicationContext(), OrderInfo.class);
                                        intent.putExtra("order_id", id);
                                        startActivity(intent);
                                    } else {
                                        orderTaxi.setStatusLabel(jsonObjectInfo.getString("statusLabel"));
                                        dbOrderTaxi.Update(orderTaxi);
                                        Intent intent = new Intent(getApplicationContext(), TrackingOrder.class);
                                        intent.putExtra("order_id", id);
                                        startActivity(intent);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }
        };
        // The first check runs at once, then every 3000 ms; the poll itself runs about once a
        // second.
        timerInfo.schedule(doAsynchronousTaskInfo, 0, 3000);
        // onStop ends TaskInfoOrder, so a return to the screen polls again.
        getInfo = true;
        // An AsyncTask instance can run only once, so a task that ended in onStop is replaced by a
        // new instance. The first onStart finds the task from onCreate still running and leaves it
        // alone.
        if (infoOrder.getStatus() == AsyncTask.Status.FINISHED) {
            infoOrder = new TaskInfoOrder();
            infoOrder.execute();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled Timer cannot be scheduled again, which is why onStart creates a new one.
        timerInfo.cancel();
        timer.cancel();
        // This stops TaskInfoOrder; onStart starts it again.
        getInfo = false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void CancelOrder(View v) {
        cancelOrder = new TrackingCancelOrder(getApplicationContext());
        try {
            // From Honeycomb on, a plain execute uses a serial executor, where this task would
            // wait behind the endless TaskInfoOrder loop. The thread pool lets the cancel request
            // run alongside it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                cancelOrder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
            else
                cancelOrder.execute(id);
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation opens MainActivity and still returns the superclass result.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
    }

    /**
     * Reads the whole stream line by line and appends "\n" after each line, so a non-empty result
     * ends with a newline. The stream is closed in every case, and a read error before completion
     * returns "".
     */
    public static String GetText(InputStream is) {
        String jsonStr = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            jsonStr = sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return jsonStr;
    }

    /**
     * Reads the response body and passes the text through CharsEscapingClass. Any exception,
     * including a response with no entity, yields "".
     */
    public static String GetText(HttpResponse response) {
        String jsonStr = "";
        try {
            InputStream is = response.getEntity().getContent();
            jsonStr = GetText(is);
            CharsEscapingClass escapingChars = new CharsEscapingClass(jsonStr);
            jsonStr = escapingChars.getString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonStr;
    }

    // ОТПРАВЛЕНИЕ НА СЕРВЕР ДАННЫХ О ЗАКАЗЕ
    public class TrackingCreateOrder extends TaskCreateOrder {
        public TrackingCreateOrder(Context _context) {
            super(_context);
        }

        /**
         * The reply's "result" holds either the new order id or one of "false", "null" or
         * "waitTime". A missing or unparsable reply is treated as "false".
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                try {
                    JSONObject jsonObjectOrder = new JSONObject(getResult());
                    id = jsonObjectOrder.getString("result");
                } catch (Exception ex) {
                    // no reply or an unreadable one: the order was not created
                    id = "false";
                }
                // A real id is saved as this_order_id and enables cancelling. From here the poll
                // loop starts sending requests for it.
                if (!id.equals("false") && !id.equals("null") && !id.equals("waitTime")) {
                    appPrefs.saveText("this_order_id", id);
                    ((TextView) toolbar.getChildAt(0)).setText(getString(R.string.title_order));
                    findViewById(R.id.btn_cancel_order).setEnabled(true);
                } else {
                    // The local row keyed by the failure value is deleted, and any error is only
                    // logged.
                    try {
                        OrderTaxi orderTaxi = new OrderTaxi();
                        orderTaxi.setOrderId(id);
                        dbOrderTaxi.Delete(orderTaxi);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Toast toast = null;
                    // "false" and "null" show text_cancel_order1, and "waitTime" shows
                    // text_cancel_order2; one of these always matches in this branch.
                    if (id.equals("false") || id.equals("null")) {
                        toast = Toast.makeText(getApplicationContext(), getString(R.string.text_cancel_order1), Toast.LENGTH_LONG);
                    } else if (id.equals("waitTime")) {
                        toast = Toast.makeText(getApplicationContext(), getString(R.string.text_cancel_order2), Toast.LENGTH_LONG);
                    }
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // Polling is stopped before returning to MainActivity, because the order does
                    // not exist.
                    timerInfo.cancel();
                    getInfo = false;
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    activity.finish();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // ОТПРАВЛЕНИЕ НА КАНСЕЛИНГ
    public class TrackingCancelOrder extends TaskCancelOrder {

        public TrackingCancelOrder(Context _context) {
            super(_context);
        }

        /**
         * Polling is stopped before the cancel request goes out, so a status change cannot
         * redirect the screen mid-cancel. If the cancel fails, polling starts again.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.btn_cancel_order).setEnabled(false);
            timerInfo.cancel();
            getInfo = false;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            JSONObject jsonObjectCancel;
            try {
                jsonObjectCancel = new JSONObject(getResult());
                // A result of 1 means the server cancelled the order. The local row is marked
                // rejected with the cancel label, and OrderInfo replaces this screen.
                if (jsonObjectCancel.getInt("result") == 1) {
                    OrderTaxi orderTaxi = new OrderTaxi();
                    orderTaxi.setOrderId(id);
                    orderTaxi.setStatus("rejected");
                    orderTaxi.setStatusLabel(getString(R.string.text_order_label_cancel));
                    dbOrderTaxi.Update(orderTaxi);
                    Intent intent = new Intent(getApplicationContext(), OrderInfo.class);
                    intent.putExtra("order_id", id);
                    startActivity(intent);
                    activity.finish();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.text_del_order_false), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // The button is enabled again after any reply, and a JSON error only logs.
            findViewById(R.id.btn_cancel_order).setEnabled(true);
            // A refused or unreadable reply leaves the order active, so its checks go on.
            if (!activity.isFinishing()) {
                getInfo = true;
                if (infoOrder.getStatus() == AsyncTask.Status.FINISHED) {
                    infoOrder = new TaskInfoOrder();
                    infoOrder.execute();
                }
                // A new Timer is needed because onPreExecute cancelled the old one. The wrapper
                // task delegates to doAsynchronousTaskInfo, since a TimerTask that was already
                // scheduled cannot be scheduled again.
                timerInfo = new Timer();
                timerInfo.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        doAsynchronousTaskInfo.run();
                    }
                }, 0, 3000);
            }
        }
    }

    /**
     * Polls getOrderInfo about once a second while getInfo is true and puts the raw reply in
     * info_text for the timer to act on.
     */
    public class TaskInfoOrder extends AsyncTask<Void, Void, Void> {
        HttpClient httpClient;
        HttpPost httpPost;

        @Override
        protected Void doInBackground(Void... v) {
            httpClient = new DefaultHttpClient();
            httpPost = new HttpPost("https://www.cab-service.example/api_integration/index_client.php?command=getOrderInfo");
            // The session cookie is built once from the saved api_browser_key and api_token, and
            // every request in this run reuses it.
            httpPost.addHeader("Cookie", "api_browser_key=" + appPrefs.getText("api_browser_key") + ";api_token=" + appPrefs.getText("api_token"));
            while (getInfo) {
                boolean f = true;
                // The inner loop runs exactly once, so each pass first sleeps about 1000 ms.
                while (f) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    f = false;
                }
                // While id is empty, such as a new order still awaiting its create reply, the loop
                // only sleeps.
                if (!id.isEmpty()) {
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("orderId", id));
                    try {
                        // The body is form-encoded with the single field orderId and set again on
                        // each pass.
                        httpPost.setEntity(new UrlEncodedFormEntity(params));
                        BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient.execute(httpPost);
                        // info_text is written here on the background thread and read by the timer
                        // on the main thread.
                        info_text = GetText(httpResponse);
                        try {
                            JSONObject jsonObjectInfo = new JSONObject(new JSONObject(info_text).getString("result"));
                            String status = jsonObjectInfo.getString("status");
                            // A completed or rejected order cannot change further, so the loop
                            // ends. Other statuses are left to the timer's check.
                            if (status.equals("completed") || status.equals("rejected")) {
                                getInfo = false;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // Shutting down the connection manager releases this run's client; a restarted task
            // creates its own.
            httpClient.getConnectionManager().shutdown();
            return null;
        }
    }
}
