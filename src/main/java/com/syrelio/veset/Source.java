/*
 * Activity that shows a summary of an order (pickup, destination, time and tariff) built from
 * values stored in AppPreferences and the Order model. It starts background tasks in onCreate that
 * look up coordinates for addresses that lack them. When destination coordinates become known, it
 * runs the chosen CallCost strategy. The confirm menu item posts the phone number to a server and,
 * depending on the JSON result, opens a confirmation, reserve or tracking screen. The preference
 * keys are shared state that the geocoding tasks write and later code reads, and the confirm_phone
 * flag keeps a second confirmation request from starting while one is pending.
 */
package com.syrelio.veset;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelio.veset.asynctask.TaskYandexCoords;
import com.syrelio.veset.call_cost.CallCost;
import com.syrelio.veset.call_cost.EmptyCallCost;
import com.syrelio.veset.call_cost.NewCallCost;
import com.syrelio.veset.call_cost.OldCallCost;
import com.syrelio.veset.call_cost.TariffCallCost;
import com.syrelio.veset.connection_processing.CharsEscapingClass;
import com.syrelio.veset.db.DbTariff;
import com.syrelio.veset.fragments.FragmentPicker;
import com.syrelio.veset.helper.AaParams;
import com.syrelio.veset.helper.AppPreferences;
import com.syrelio.veset.models.Order;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Source extends AppCompatActivity {

    /**
     * Runs the SMS-need check; a new instance is created per confirm tap because an AsyncTask can
     * execute only once.
     */
    MyTaskConfirmSms sm;
    MyTaskYandex toCoords;
    MyTaskYandex fromCoords;
    AppPreferences appPref;
    DbTariff dbTariff;
    Button btn_from,btn_to,btn_time,btn_tariff;
    Order _order;
    /**
     * confirm_phone is true from the moment a confirmation task is started until its onPostExecute
     * finishes, and blocks a second request in the meantime.
     */
    boolean reserve,confirm_phone;
    TextView defaultText;
    /**
     * Stays null if AaParams.CALL_COST_TYPE matches none of the switch cases, so every execute
     * call below is guarded by a null check.
     */
    CallCost callCost;
    DialogFragment dialogFragment;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.source);

        // Picks the cost strategy by a string constant; the same constant is compared against
        // "empty" again further down to hide the cost-analysis hint.
        switch (AaParams.CALL_COST_TYPE){
            case "old":
                callCost=new OldCallCost(this,getApplicationContext()); break;
            case "new":
                callCost=new NewCallCost(this,getApplicationContext());break;
            case "tariff":
                callCost=new TariffCallCost(this,getApplicationContext());break;
            case "empty":
                callCost=new EmptyCallCost(this,getApplicationContext());break;
        }

        reserve=false;

        confirm_phone=false;



        dbTariff=new DbTariff(getApplicationContext());


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView mTitle = (TextView) toolbar.getChildAt(0);
        mTitle.setText(getString(R.string.title_your_order));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(AaParams.SHADOW_ELEVATION);



        _order=new Order(getApplicationContext());



        appPref=new AppPreferences(getApplicationContext());

        // Without a pickup street the MainActivity is launched, but onCreate keeps running and
        // still builds the rest of this screen.
        if(appPref.getText("from_street").isEmpty())
        {
            Intent intent=new  Intent(getApplicationContext(),MainActivity.class);
            intent.putExtra("menu_point", "1");
            startActivity(intent);
        }

        // Created once and reused on every time-button tap in TimeSourceClick.
        dialogFragment= FragmentPicker.newInstance();


        defaultText=(TextView) findViewById(R.id.text_analyze_cost1);

        btn_from=(Button)findViewById(R.id.from_source);
        btn_to=(Button)findViewById(R.id.to_source);
        btn_time=(Button)findViewById(R.id.time_source);
        btn_tariff=(Button)findViewById(R.id.tariff_source);

        btn_from.setTransformationMethod(null);
        btn_to.setTransformationMethod(null);
        btn_time.setTransformationMethod(null);
        btn_tariff.setTransformationMethod(null);

        // Button captions are built as HTML so the label is bold and the value sits on a second
        // line; the transformation method was cleared above so the text is not forced to upper
        // case.
        btn_from.setText(Html.fromHtml("<b>"+getString(R.string.text_btn_from)+"</b><br>"+_order.getFromStreet()+" "+_order.getFromHouse()));

        // Falls back to a default caption when no destination street is stored.
        btn_to.setText(Html.fromHtml("<b>"+getString(R.string.text_btn_to)+"</b><br>"+(_order.getToStreet().length() > 0 ? _order.getToStreet() + " " + _order.getToHouse():getString(R.string.text_btn_to_default))));
        btn_time.setText(Html.fromHtml("<b>"+getString(R.string.text_btn_time)+"</b><br>"+getString(R.string.text_btn_time_default)));

        if(_order.getToStreet().isEmpty()){
            defaultText.setText(Html.fromHtml("<b>"+getResources().getString(R.string.text_analyze_cost1)+"</b><br><b><font color='#07924F'>"+getResources().getString(R.string.text_analyze_cost11)+"</font></b><br><br>"+getResources().getString(R.string.text_analyze_cost12)+"<br>"+getResources().getString(R.string.text_analyze_cost13)));
        }else{
            defaultText.setText(Html.fromHtml("<b>"+getResources().getString(R.string.text_analyze_cost1)+"</b><br><b><font color='#07924F'>"+getResources().getString(R.string.text_analyze_cost11)+"</font></b>"));}


        // Если тариф в настоящий момент не выбран, показываем текст по умолчанию
        String text;
        if (appPref.getText("tab_tariff_checkbox").isEmpty()) {

            btn_tariff.setText(Html.fromHtml("<b>"+getString(R.string.text_btn_tariff)+"</b><br>"+getString(R.string.text_btn_tariff_default)));

        } else {
            // Stored tariff selections are comma-separated without spaces, so a value like "A,B"
            // is shown as "A, B".
            text = appPref.getText("tab_tariff_checkbox").replaceAll(",", ", ");


            btn_tariff.setText(Html.fromHtml("<b>"+getString(R.string.text_btn_tariff)+"</b><br>"+text));
        }

        // With no order time chosen, a default time of now plus AaParams.addTime minutes is
        // stored, formatted as "dd.MM.yyyy HH:mm".
        if(_order.getThisDate().length()==0)
        {


            SimpleDateFormat m_Sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, AaParams.addTime);
            _order.setDate(m_Sdf.format(cal.getTime()));


            btn_time.setText(Html.fromHtml("<b>"+getString(R.string.text_btn_time)+"</b><br>"+getString(R.string.text_btn_time_default)));
        }


        if (_order.getThisDate().length() > 0) {
            if (_order.getDate().length() != 0) {
                // The stored date uses the "dd.MM.yyyy HH:mm" shape, so splitting on the single
                // space gives the date in element 0 and the time in element 1. A value without a
                // space would leave element 1 missing.
                String button_date[]=_order.getDate().split(" ");
                btn_time.setText(Html.fromHtml("<b>"+getString(R.string.text_btn_time)+"</b><br>"+button_date[0]+" "+getString(R.string.text_btn_time_v)+" "+button_date[1]));
            }

        }

        // Если адрес и конечная точка заполнены и тип коста не пустой, проверяем не выбраны ли доп. услуги text_dop_services5 и text_dop_services6


        if (appPref.getText("from_street").length()>0 && appPref.getText("to_street").length()>0 && !AaParams.CALL_COST_TYPE.equals("empty") && !appPref.getText("tab_tariff_checkbox").contains(getResources().getString(R.string.text_dop_services5)) && !appPref.getText("tab_tariff_checkbox").contains(getResources().getString(R.string.text_dop_services6))) {

            // All of the following must hold to show the "analyzing cost" text instead of the
            // default hint: both streets are set, the cost type is not "empty", and neither of the
            // two special services is among the selected tariff options.
            TextView text_analyze_cost=(TextView)findViewById(R.id.text_analyze_cost);

            text_analyze_cost.setText(getString(R.string.text_analyze));
            text_analyze_cost.setVisibility(View.VISIBLE);
            findViewById(R.id.text_analyze_cost1).setVisibility(View.GONE);
        }

        // Pickup coordinates are looked up only when none are stored; the query is "city,street
        // house".
        if(appPref.getText("from_lat").length()==0){


            fromCoords=new MyTaskYandex("from");

            // On newer platforms the thread pool is used so this lookup can run alongside the
            // destination lookup instead of queuing behind it.
            if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                fromCoords.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appPref.getText("from_city")+","+appPref.getText("from_street")+" "+appPref.getText("from_house"));
            }else{
                fromCoords.execute(appPref.getText("from_city")+","+appPref.getText("from_street")+" "+appPref.getText("from_house"));
            }
        }

       // The destination is geocoded only when it has a street but no stored latitude. In that
       // case the cost is computed later in MyTaskYandex.onPostExecute, after the latitude is
       // saved.
       if(appPref.getText("to_street").length()>0 && appPref.getText("to_lat").length()==0){


            // A destination whose lowercased street contains the text_word_air string skips
            // geocoding, and the cost is requested straight away.
            if(!appPref.getText("to_street").toLowerCase().contains(getString(R.string.text_word_air))){
                toCoords = new MyTaskYandex("to");

                if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                    toCoords.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appPref.getText("to_city")+","+appPref.getText("to_street")+" "+appPref.getText("to_house"));
                }else{
                    toCoords.execute(appPref.getText("to_city")+","+appPref.getText("to_street")+" "+appPref.getText("to_house"));
                }
            }else{
               if (callCost!=null&&!appPref.getText("tab_tariff_checkbox").contains(getResources().getString(R.string.text_dop_services5)) && !appPref.getText("tab_tariff_checkbox").contains(getResources().getString(R.string.text_dop_services6))){
                   this.callCost.execute();
               }
            }
        }

        else if(appPref.getText("to_street").length()>0 && appPref.getText("to_lat").length()>0){
           // Coordinates already stored, so the cost can be calculated immediately. Across the
           // three branches, each onCreate triggers the cost calculation by at most one path.
           if (callCost!=null&&!appPref.getText("tab_tariff_checkbox").contains(getResources().getString(R.string.text_dop_services5)) && !appPref.getText("tab_tariff_checkbox").contains(getResources().getString(R.string.text_dop_services6))){
               this.callCost.execute();
           }

        }



}
    /**
     * Opens the pickup detail screen prefilled from preferences with "back" set to "from". Up and
     * system back send the same extras but with "back" set to "main".
     */
    public void FromSourceClick(View view){
        Intent intent=new Intent(Source.this, DetailSource.class);
        intent.putExtra("source_city", appPref.getText("from_city"));
        intent.putExtra("source_street", appPref.getText("from_street"));
        intent.putExtra("source_housing", appPref.getText("from_housing"));
        intent.putExtra("source_building", appPref.getText("from_building"));
        intent.putExtra("source_porch", appPref.getText("from_porch"));
        intent.putExtra("source_apart", appPref.getText("from_apart"));

        // Coordinates are forwarded only for a pickup marked as a public place.
        if(appPref.getText("public_place").equals("true")){
            intent.putExtra("type_source","public_place");
            intent.putExtra("lat_source",appPref.getText("from_lat"));
            intent.putExtra("lon_source", appPref.getText("from_lon"));
        }

        intent.putExtra("act", "from");

        intent.putExtra("act_from", "false");
        intent.putExtra("back", "from");

        intent.putExtra("source_house", appPref.getText("from_house"));

        startActivity(intent);
    }

    public void ToSourceClick(View view){
        Intent intent=new Intent(Source.this, FindSource.class);

        intent.putExtra("act","to");

        startActivity(intent);
    }

    public void TimeSourceClick(View view){

        // Shows the shared picker dialog created in onCreate.
        dialogFragment.show(getSupportFragmentManager(),"dialogFragment");
    }

    public void TariffSourceClick(View view){

        Intent intent=new Intent(getApplicationContext(), Services.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.order_confirm, menu);
        return true;
    }

    // Предварительный заказ возможен, если до его времени (с поправкой на часовой пояс) осталось больше 9 минут
    public boolean getTimeReserve(){
        // Integer division turns the raw zone offset into whole hours, so a +5:30 zone counts as
        // 5. The raw offset excludes daylight saving.
        boolean up_on_time=false;

        TimeZone gmt = TimeZone.getDefault();
        int gmtOffset = gmt.getRawOffset() / (1000*60*60);

        // The stored time is shifted back by the zone offset and then by a 9-minute margin. For
        // example, with offset 3 the code subtracts 3·3,600,000 + 540,000 = 11,340,000 ms before
        // comparing with the current time. A non-numeric or empty date_unix makes Long.valueOf
        // throw.
        long date_reserve=Long.valueOf(appPref.getText("date_unix"))-3600000*gmtOffset-9*60*1000;

        Date now = Calendar.getInstance().getTime();
        long now_time=now.getTime();

        long ost=date_reserve-now_time;
        if(ost>0) up_on_time=true;
        return up_on_time;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==R.id.action_confirm){
            // Without an active network only a toast is shown, and no request is made.
            if(isOnline()){

                boolean from_comeback=false;
                boolean fio_comeback=false;
                boolean phone_comeback=false;
                if(appPref.getText("from_street").length()>0) from_comeback=true;
                if(appPref.getText("fio").length()>0) fio_comeback=true;
                if(appPref.getText("phone").length()>0) phone_comeback=true;

                // The confirmation request needs pickup street, name and phone. If the name or
                // phone is missing, the user is sent to ConfirmOrder to fill it in, while a
                // missing street only shows a toast.
                if(from_comeback && fio_comeback && phone_comeback){
                    // A tap while a request is in flight just shows a toast.
                    if(!confirm_phone){
                        sm=new MyTaskConfirmSms();

                        // onPreExecute runs synchronously inside execute, so confirm_phone is
                        // already true when this call returns.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            sm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            sm.execute();
                        }
                    }else{
                        Toast toast = Toast.makeText(this, getString(R.string.text_analyze_phone), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else {

                    if(from_comeback==false){
                        Toast toast = Toast.makeText(this, getString(R.string.valid1), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else if(fio_comeback==false){
                        Intent intent=new Intent(getApplicationContext(),ConfirmOrder.class);
                        startActivity(intent);
                    } else if(phone_comeback==false){
                        Intent intent=new Intent(getApplicationContext(),ConfirmOrder.class);
                        startActivity(intent);
                    }
                }
            } else{
                Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.text_internet_access) , Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

        if(item.getItemId()==android.R.id.home){
            Intent intent=new Intent(getApplicationContext(),DetailSource.class);
            intent.putExtra("source_city", appPref.getText("from_city"));
            intent.putExtra("source_street", appPref.getText("from_street"));
            intent.putExtra("source_housing", appPref.getText("from_housing"));
            intent.putExtra("source_building", appPref.getText("from_building"));
            intent.putExtra("source_porch", appPref.getText("from_porch"));
            intent.putExtra("source_apart", appPref.getText("from_apart"));
            intent.putExtra("act", "from");

            intent.putExtra("act_from", "false");
            intent.putExtra("back", "main");

            intent.putExtra("source_house", appPref.getText("from_house"));

            if(appPref.getText("public_place").equals("true")){
                intent.putExtra("type_source","public_place");
                intent.putExtra("lat_source",appPref.getText("from_lat"));
                intent.putExtra("lon_source", appPref.getText("from_lon"));
            }

            startActivity(intent);
        }

        // Both handled items still fall through to the superclass, which returns its own result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){

        // Replaces the default back behavior: instead of finishing, it opens the pickup detail
        // screen with "back" set to "main".
        Intent intent=new Intent(getApplicationContext(),DetailSource.class);
        intent.putExtra("source_city", appPref.getText("from_city"));
        intent.putExtra("source_street", appPref.getText("from_street"));
        intent.putExtra("source_housing", appPref.getText("from_housing"));
        intent.putExtra("source_building", appPref.getText("from_building"));
        intent.putExtra("source_porch", appPref.getText("from_porch"));
        intent.putExtra("source_apart", appPref.getText("from_apart"));
        intent.putExtra("act", "from");

        intent.putExtra("act_from", "false");
        intent.putExtra("back", "main");

        intent.putExtra("source_house", appPref.getText("from_house"));

        if(appPref.getText("public_place").equals("true")){
            intent.putExtra("type_source","public_place");
            intent.putExtra("lat_source",appPref.getText("from_lat"));
            intent.putExtra("lon_source", appPref.getText("from_lon"));
        }

        startActivity(intent);

    }

    /**
     * Background step posts the order phone number as form data with a Cookie header built from
     * stored city id, browser key and token. The UI step parses the reply as JSON with an integer
     * "result".
     */
    class MyTaskConfirmSms extends AsyncTask<Void, Void, Void> {
        HttpClient httpClient = new DefaultHttpClient();
        /**
         * Stays empty if the request fails, which makes the JSONObject constructor throw in
         * onPostExecute.
         */
        String result_text="";

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            confirm_phone=true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List<NameValuePair> params_ph = new ArrayList<NameValuePair>();
            params_ph.add(new BasicNameValuePair("phone", _order.getPhone()));

            HttpPost httpPost = new HttpPost("https://www.taxi-service.example/api_integration/index_client.php?command=needSendSms");

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(params_ph));
                httpPost.addHeader("Cookie","CITY_USER="+URLEncoder.encode(appPref.getText("city_id"),"UTF-8")+";api_browser_key="+appPref.getText("api_browser_key")+";api_token="+appPref.getText("api_token"));
                BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient.execute(httpPost);
                // The cast relies on the client returning a BasicHttpResponse; the body is read
                // and passed through CharsEscapingClass by GetText.
                result_text=GetText(httpResponse);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            try {
                JSONObject json_text=new JSONObject(result_text);

                // A result of 1 leads to ConfirmOrder. A result of 0 means the order continues
                // without that step. Any other value does nothing except clear the flag.
                if(json_text.getInt("result")==1){
                    Intent intent=new Intent(getApplicationContext(),ConfirmOrder.class);
                    startActivity(intent);
                }else if(json_text.getInt("result")==0){
                    // A chosen time makes this a pre-order, allowed only while getTimeReserve
                    // reports more than the 9-minute margin left. Otherwise the order goes
                    // straight to tracking.
                    if(_order.getThisDate().length()>0){
                        if(getTimeReserve()){

                            Intent intent=new Intent(getApplicationContext(),ReserveOrder.class);
                            intent.putExtra("order_id","");
                            // An empty this_order_id is stored before opening the next screen,
                            // which also receives an empty order_id.
                            appPref.saveText("this_order_id","");
                            startActivity(intent);
                        } else{

                            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.text_info_timeorder), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        }
                    }else {

                        Intent intent = new Intent(getApplicationContext(), TrackingOrder.class);
                        intent.putExtra("order_id", "");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        appPref.saveText("this_order_id", "");

                        startActivity(intent);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after both success and parse failure, so a failed request never leaves
            // confirm_phone stuck at true.
            confirm_phone=false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active; that case counts as
        // offline.
        return nInfo != null && nInfo.isConnected();
    }

    class MyTaskYandex extends TaskYandexCoords{
        /**
         * "from" selects the pickup keys; any other value is treated as the destination.
         */
        String type;

        public MyTaskYandex(String _type){
            type=_type;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            try {
                // The "pos" value holds two space-separated numbers with longitude first, so "37.6
                // 55.7" saves lon 37.6 and lat 55.7. A missing key or a single number throws, is
                // caught below, and nothing is saved.
                String[] loc=GetJson().getString("pos").split(" ");

                if (type.equals("from")){
                    appPref.saveText("from_lat",loc[1]);
                    appPref.saveText("from_lon",loc[0]);
                }else{
                    appPref.saveText("to_lat",loc[1]);
                    appPref.saveText("to_lon", loc[0]);

                    // The cost is run only after a destination lookup, rechecking the saved
                    // latitude and the same service exclusions used in onCreate.
                    if(!appPref.getText("to_lat").isEmpty()&& callCost!=null&&!appPref.getText("tab_tariff_checkbox").contains(getResources().getString(R.string.text_dop_services5)) && !appPref.getText("tab_tariff_checkbox").contains(getResources().getString(R.string.text_dop_services6))) {
                        callCost.execute();
                    }


                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reads the stream line by line, adding "\n" after every line including the last, and closes
     * it in the finally block. If reading fails partway, text is never assigned and "" is
     * returned.
     */
    public static String GetText(InputStream inputStream) {
        String text="";
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        StringBuilder stringBuilder = new StringBuilder();
        try {
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }

            text = stringBuilder.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return text;
    }

    public static String GetText(HttpResponse response) {
        String text="";
        try {
            // A null entity or a read error is caught and gives an empty string. A successful body
            // is also run through CharsEscapingClass before being returned.
            text=GetText(response.getEntity().getContent());
            CharsEscapingClass escapingClass=new CharsEscapingClass(text);
            text=escapingClass.getString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Читает поток целиком в строку
     */
    private static String convertStreamToString(InputStream is) {
        // Same line-reading loop as GetText(InputStream), except that on an IOException the lines
        // read so far are still returned.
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
