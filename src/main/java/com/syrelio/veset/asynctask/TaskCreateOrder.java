/*
 * Submits a new taxi order built from the saved order form. When the server accepts it, the order
 * is recorded locally and the form is cleared. doInBackground reads each field from
 * AppPreferences, posts them as a form and keeps the reply text in result. It then takes the
 * "result" value from the reply JSON and treats any value that passes its checks as the new order
 * id. An accepted order is copied into an OrderTaxi and saved through DbOrderTaxi, and only then
 * are the preferences cleared, so every read from them must come before clearOrder. The first
 * argument chooses between an immediate order ("now") and a prior one.
 */
package com.syrelio.veset.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.syrelio.veset.R;
import com.syrelio.veset.connection_processing.CharsEscapingClass;
import com.syrelio.veset.db.DbOrderTaxi;
import com.syrelio.veset.helper.AppPreferences;
import com.syrelio.veset.models.OrderTaxi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

public class TaskCreateOrder extends AsyncTask<String, Void, Void> {

	/**
	 * Created along with the task, so each task instance has its own client.
	 */
	HttpClient httpClient = new DefaultHttpClient();
	AppPreferences appPrefs;

	Context context;
	String result;
	
	public String getResult() {
        return result;
    }
    /**
     * The context is used later for preferences, string resources and the local database, all from
     * the background thread.
     */
    public TaskCreateOrder(Context _context) {
        this.context = _context;
    }

    @Override
    protected Void doInBackground(String... params) {
	// Preferences are opened when the task runs, not in the constructor, so appPrefs stays null
	// until then.
	appPrefs = new AppPreferences(this.context);

        final List<NameValuePair> paramsOrder = new ArrayList<NameValuePair>();
        // Reset so that a failed request leaves "" and the saving block below is skipped.
        result = "";
        try {
            // Most values pass through URLEncoder before they are added; phone and tariffGroupId
            // are added as stored.
            paramsOrder.add(new BasicNameValuePair("fromCity", URLEncoder.encode(appPrefs.getText("from_city"), "UTF-8")));
            paramsOrder.add(new BasicNameValuePair("toCity", URLEncoder.encode(appPrefs.getText("to_city"), "UTF-8")));
            paramsOrder.add(new BasicNameValuePair("fromStreet", URLEncoder.encode(appPrefs.getText("from_street"), "UTF-8")));
            paramsOrder.add(new BasicNameValuePair("toStreet", URLEncoder.encode(appPrefs.getText("to_street"), "UTF-8")));
            paramsOrder.add(new BasicNameValuePair("fromHouse", URLEncoder.encode(appPrefs.getText("from_house"), "UTF-8")));
            paramsOrder.add(new BasicNameValuePair("toHouse", URLEncoder.encode(appPrefs.getText("to_house"), "UTF-8")));
            // priorTime is sent only when a reservation time is stored; an empty this_date leaves
            // the field out.
            if (appPrefs.getText("this_date").length() > 0) {
                paramsOrder.add(new BasicNameValuePair("priorTime", URLEncoder.encode(appPrefs.getText("this_date"), "UTF-8")));
            }
            paramsOrder.add(new BasicNameValuePair("clientName", URLEncoder.encode(appPrefs.getText("fio"), "UTF-8")));
            paramsOrder.add(new BasicNameValuePair("phone", appPrefs.getText("phone")));
            paramsOrder.add(new BasicNameValuePair("toLat", URLEncoder.encode(appPrefs.getText("to_lat"), "UTF-8")));
            paramsOrder.add(new BasicNameValuePair("toLon", URLEncoder.encode(appPrefs.getText("to_lon"), "UTF-8")));
            paramsOrder.add(new BasicNameValuePair("fromLat", URLEncoder.encode(appPrefs.getText("from_lat"), "UTF-8")));
            paramsOrder.add(new BasicNameValuePair("fromLon", URLEncoder.encode(appPrefs.getText("from_lon"), "UTF-8")));
            paramsOrder.add(new BasicNameValuePair("fromHousing", URLEncoder.encode(appPrefs.getText("from_housing"), "UTF-8")));
            paramsOrder.add(new BasicNameValuePair("toHousing", URLEncoder.encode(appPrefs.getText("to_housing"), "UTF-8")));
            paramsOrder.add(new BasicNameValuePair("fromPorch", URLEncoder.encode(appPrefs.getText("from_porch"), "UTF-8")));
            paramsOrder.add(new BasicNameValuePair("toPorch", URLEncoder.encode(appPrefs.getText("to_porch"), "UTF-8")));
            paramsOrder.add(new BasicNameValuePair("customCarId", URLEncoder.encode(appPrefs.getText("car_info_id"), "UTF-8")));
            paramsOrder.add(new BasicNameValuePair("carType", URLEncoder.encode(appPrefs.getText("tab_tariff_radio"), "UTF-8")));
            paramsOrder.add(new BasicNameValuePair("tariffGroupId", appPrefs.getText("tariff_id")));
            // A fixed value sent with every order from this task.
            paramsOrder.add(new BasicNameValuePair("isMobile", "1"));
            // The comment and the extra services share one field joined by ";". For example, "by
            // the gate" and "child seat" give "by the gate;child seat" before encoding.
            paramsOrder.add(new BasicNameValuePair("comment", URLEncoder.encode(appPrefs.getText("comment") + ";" + appPrefs.getText("tab_tariff_checkbox"), "UTF-8")));

            HttpPost httpPost = new HttpPost("https://www.taxi-app.example/api_integration/index_client.php?command=createOrder");
            httpPost.setEntity(new UrlEncodedFormEntity(paramsOrder));

            // The session cookie is built from the stored city id, browser key and token, joined
            // by ";".
            httpPost.addHeader("Cookie", "CITY_USER=" + appPrefs.getText("city_id") + ";" + "api_browser_key=" + appPrefs.getText("api_browser_key") + ";" + "api_token=" + appPrefs.getText("api_token"));

            BasicHttpResponse httpResponse = (BasicHttpResponse) this.httpClient.execute(httpPost);
            result = GetText(httpResponse);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // Nothing is saved when the request failed or returned an empty body.
        if(!result.isEmpty()) {
            String resultValue = "";
            try {
                JSONObject jsonObject = new JSONObject(result);
                // If the body is not JSON or has no "result" key, resultValue stays "", and the
                // check below rejects it.
                resultValue = jsonObject.getString("result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The value is accepted as an order id only if it is non-empty, is not the literal
            // "null" or "false", and contains neither "waitTime" nor the error-prefix literal. For
            // example, {"result":"48213"} is accepted and "48213" becomes the stored order id.
            if(!resultValue.isEmpty() && !resultValue.equals("null") && !resultValue.equals("false") && !resultValue.contains("waitTime") && !resultValue.contains("Ошибка:")) {
                Date dt = new Date();
                // The creation time is stored as day.month.year hours:minutes in the device's
                // default time zone.
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");

                OrderTaxi orderTaxi = new OrderTaxi();
                DbOrderTaxi dbOrderTaxi = new DbOrderTaxi(context);

                // The saved copy uses the raw preference values, not the encoded ones. It also
                // holds fields that are not sent to the server, such as building, apartment and
                // public place.
                orderTaxi.setCityFrom(appPrefs.getText("from_city"));
                orderTaxi.setCityTo(appPrefs.getText("to_city"));
                orderTaxi.setSourceFrom(appPrefs.getText("from_street"));
                orderTaxi.setSourceTo(appPrefs.getText("to_street"));
                orderTaxi.setHouseFrom(appPrefs.getText("from_house"));
                orderTaxi.setHouseTo(appPrefs.getText("to_house"));
                orderTaxi.setHousingFrom(appPrefs.getText("from_housing"));
                orderTaxi.setHousingTo(appPrefs.getText("to_housing"));
                orderTaxi.setBuildingFrom(appPrefs.getText("from_building"));
                orderTaxi.setBuildingTo(appPrefs.getText("to_building"));
                orderTaxi.setPorchFrom(appPrefs.getText("from_porch"));
                orderTaxi.setPorchTo(appPrefs.getText("to_porch"));
                orderTaxi.setApartFrom(appPrefs.getText("from_apart"));
                orderTaxi.setApartTo(appPrefs.getText("to_apart"));
                orderTaxi.setLatFrom(appPrefs.getText("from_lat"));
                orderTaxi.setLonFrom(appPrefs.getText("from_lon"));
                orderTaxi.setLatTo(appPrefs.getText("to_lat"));
                orderTaxi.setLonTo(appPrefs.getText("to_lon"));
                orderTaxi.setFio(appPrefs.getText("fio"));
                orderTaxi.setPhone(appPrefs.getText("phone"));
                orderTaxi.setTariffId(appPrefs.getText("tariff_id"));
                orderTaxi.setTariffName(appPrefs.getText("tab_tariff_radio"));
                orderTaxi.setDopService(appPrefs.getText("tab_tariff_checkbox"));
                orderTaxi.setTimeCreateOrder(format.format(dt));
                orderTaxi.setTimeReserveOrder(appPrefs.getText("this_date"));
                try {
                    // Parses the reply again to get the same "result" value that was checked
                    // above.
                    JSONObject jsonObject = new JSONObject(result);
                    orderTaxi.setOrderId(jsonObject.getString("result"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                orderTaxi.setPublicPlace(appPrefs.getText("public_place"));
                orderTaxi.setPublicPlaceTo(appPrefs.getText("public_place_to"));
                orderTaxi.setStatus("new");
                // This is the label for an immediate order; the prior branch below replaces it.
                orderTaxi.setStatusLabel(context.getResources().getString(R.string.text_order1));


                // params[0] must be given. Any value other than exactly "now", including a
                // different letter case, is treated as a prior order, which also takes its Unix
                // date from date_unix.
                if(params[0].equals("now")) {
                    orderTaxi.setIsPrior("false");
                }
                else {
                    orderTaxi.setIsPrior("true");
                    orderTaxi.setStatus("new");
                    orderTaxi.setStatusLabel("Пред.заказ");
                    orderTaxi.setDateUnix(appPrefs.getText("date_unix"));
                }
                orderTaxi.setReviewConfirm("false");
                // Saved before clearOrder so that every preference read above still sees the form
                // data. A rejected order never reaches this point, so its form stays in place.
                dbOrderTaxi.Add(orderTaxi);
                appPrefs.clearOrder();
            }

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
