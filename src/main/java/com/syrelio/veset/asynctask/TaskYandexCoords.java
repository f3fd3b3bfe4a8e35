/*
 * Looks up one address with the Yandex geocoder and keeps the Point object of the first match.
 * doInBackground cleans the address and sends a GET request through JSONParser that asks for JSON
 * and a single result. It then walks the reply down to that Point. Callers read the Point through
 * GetJson, which returns null until a lookup succeeds.
 */
package com.syrelio.veset.asynctask;

import android.os.AsyncTask;

import com.syrelio.veset.connection_processing.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskYandexCoords extends AsyncTask<String, Void, Void> {
    /**
     * json holds the whole reply; result holds only the extracted Point.
     */
    JSONObject json, result;
    /*RETURN RESULT*/
    public JSONObject GetJson() {
        return result;
    }

    /*PRE EXECUTE*/
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    /*BACKGROUND*/
    private static final String SPLITTING_PATTERN = "<.*?>";

    @Override
    protected Void doInBackground(String... params) {
        String desiredAddress = params[0];
        // Removes the first <...> tag and joins the two sides with one space, so "Main St<br>5"
        // becomes "Main St 5". Only the first tag is removed, and a tag at the very start leaves a
        // leading space.
        if (desiredAddress.contains("<") && desiredAddress.contains(">"))
        {
            String [] splittedAddresstArr = desiredAddress.split(SPLITTING_PATTERN, 2);
            if (splittedAddresstArr.length == 2)
            {
                desiredAddress = splittedAddresstArr[0].trim() + " " + splittedAddresstArr [1].trim();
            }
        }

        JSONParser jParser = new JSONParser();
        // add GET params
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        queryParams.add(new BasicNameValuePair("format", "json"));
        queryParams.add(new BasicNameValuePair("geocode", desiredAddress));
        queryParams.add(new BasicNameValuePair("results", "1"));

        json = jParser.makeHttpRequest("https://geocode-maps.yandex.ru/1.x/", "GET", queryParams);

        try {
            // Each level is read as a string and parsed again. A null reply, an empty
            // featureMember array or a missing key is caught below and leaves result unchanged.
            JSONObject response = new JSONObject(json.getString("response"));
            JSONObject collection = new JSONObject(response.getString("GeoObjectCollection"));
            JSONArray featureMember = new JSONArray(collection.getString("featureMember"));
            JSONObject GeoObject = new JSONObject(featureMember.getJSONObject(0).getString("GeoObject"));
            this.result = new JSONObject(GeoObject.getString("Point"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }




        return null;
    }

    /*AFTER EXECUTE*/
    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);
    }
}
