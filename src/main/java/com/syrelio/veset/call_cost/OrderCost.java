/*
 * Network helper behind the cost tasks. getCost posts the order's addresses, coordinates and
 * tariff to the cost service's callCost command, with a Cookie header built from stored values,
 * and parses the reply body into a JSONObject. getGoogleSource asks the Google Directions API for
 * the route between the order's two points and returns its duration in minutes and its distance in
 * km. The GetText helpers read the response body line by line and pass it through
 * CharsEscapingClass before it is parsed. The tasks call both request methods from getValues, so
 * the requests run on the background thread.
 */
package com.syrelio.veset.call_cost;

import android.content.Context;

import com.syrelio.veset.connection_processing.CharsEscapingClass;
import com.syrelio.veset.connection_processing.JSONParser;
import com.syrelio.veset.helper.AppPreferences;
import com.syrelio.veset.models.OrderTaxi;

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
import org.json.JSONException;
import org.json.JSONObject;

public class OrderCost {

    /**
     * Supplies the stored city id, browser key and token that getCost puts into its Cookie header.
     */
    private AppPreferences appPref;

    public OrderCost(Context context){
        appPref = new AppPreferences(context);
    }

    /**
     * Returns [minutes, km] for the first leg of the first route, or an empty list if the reply
     * has no routes, legs, duration or distance. Callers read index 0 as time and index 1 as
     * distance.
     */
    public List<Integer> getGoogleSource(OrderTaxi orderTaxi){
        List<Integer> result = new ArrayList<>();
        List<NameValuePair> params = new ArrayList<>();
        JSONParser jParser = new JSONParser();
        params.add(new BasicNameValuePair("origin", orderTaxi.getLatFrom() + "," + orderTaxi.getLonFrom()));
        params.add(new BasicNameValuePair("destination", orderTaxi.getLatTo() + "," + orderTaxi.getLonTo()));
        params.add(new BasicNameValuePair("sensor", "false"));

        JSONObject json = jParser.makeHttpRequest("https://maps.googleapis.com/maps/api/directions/json", "GET", params);

        try {
            // Each nested element is read as a string and then reparsed into a JSONObject. Only
            // the first route and its first leg are used.
            JSONObject route = new JSONObject(json.getJSONArray("routes").getString(0));
            JSONObject leg = new JSONObject(route.getJSONArray("legs").getString(0));
            JSONObject duration = new JSONObject(leg.getString("duration"));
            JSONObject distance = new JSONObject(leg.getString("distance"));
            // Values are rounded to the nearest whole unit; for example 119 s gives 2 min and
            // 1999 m gives 2 km.
            Integer dur = Math.round(duration.getInt("value")/60f);
            Integer dis = Math.round(distance.getInt("value")/1000f);
            // The order matters: duration is added first and distance second, to match how callers
            // index the list.
            result.add(dur);
            result.add(dis);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public JSONObject getCost(OrderTaxi orderTaxi) throws IOException, JSONException {
        HttpClient httpClient = new DefaultHttpClient();

        List <NameValuePair> params_cost = new ArrayList<>();
        // The address text fields are URL-encoded as UTF-8 before they go into the form; the
        // coordinate and tariff fields are added as they are.
        params_cost.add(new BasicNameValuePair("fromCity", URLEncoder.encode(orderTaxi.getCityFrom(),"UTF-8")));
        params_cost.add(new BasicNameValuePair("fromStreet", URLEncoder.encode(orderTaxi.getSourceFrom(),"UTF-8")));
        params_cost.add(new BasicNameValuePair("fromHouse", URLEncoder.encode(orderTaxi.getHouseFrom(),"UTF-8")));
        params_cost.add(new BasicNameValuePair("toCity", URLEncoder.encode(orderTaxi.getCityTo(),"UTF-8")));
        params_cost.add(new BasicNameValuePair("toStreet", URLEncoder.encode(orderTaxi.getSourceTo(),"UTF-8")));
        params_cost.add(new BasicNameValuePair("toHouse", URLEncoder.encode(orderTaxi.getHouseTo(),"UTF-8")));
        params_cost.add(new BasicNameValuePair("fromLat", orderTaxi.getLatFrom()));
        params_cost.add(new BasicNameValuePair("fromLon", orderTaxi.getLonFrom()));
        params_cost.add(new BasicNameValuePair("toLat", orderTaxi.getLatTo()));
        params_cost.add(new BasicNameValuePair("toLon", orderTaxi.getLonTo()));
        params_cost.add(new BasicNameValuePair("carType", orderTaxi.getTariffName()));
        params_cost.add(new BasicNameValuePair("tariffGroupId", orderTaxi.getTariffId()));

        HttpPost httpPost = new HttpPost("https://www.taxi-service.example/api_integration/index_client.php?command=callCost");
        // The cookie names are CITY_USER, api_browser_key and api_token, filled from the
        // AppPreferences keys city_id, api_browser_key and api_token.
        httpPost.addHeader("Cookie", "CITY_USER="+ appPref.getText("city_id")+";api_browser_key="+ appPref.getText("api_browser_key")+";api_token="+ appPref.getText("api_token"));
        httpPost.setEntity(new UrlEncodedFormEntity(params_cost));

        // The call blocks until the reply arrives and throws IOException on a network failure,
        // which getCost passes to its caller.
        BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient.execute(httpPost);

        // An unreadable or non-JSON body makes the JSONObject constructor throw JSONException to
        // the caller.
        return new JSONObject(GetText(httpResponse));
    }

    /**
     * Reads the stream to its end, adds a newline after each line and closes the stream in every
     * case. On a read error, it returns an empty string rather than the partial text.
     */
    protected static String GetText(InputStream in){
        String text = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }

            text = sb.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return text;
    }

    /**
     * If the escaping step throws, the raw text already read is returned. If getting the entity
     * content throws, the result is an empty string.
     */
    protected static String GetText(HttpResponse response){
        String text = "";
        CharsEscapingClass escapingClass;
        try {
            text = GetText(response.getEntity().getContent());
            escapingClass = new CharsEscapingClass(text);
            text = escapingClass.getString();
        } catch (Exception ex){
            ex.printStackTrace();
        }

        return text;
    }
}
