/*
 * Persists the user's city choice from a list of cities read once from DbCity at construction.
 * saveSelectedCity stores the name and list position, then the lat, lon and id parsed from that
 * city's JSON, and finally sends a local "setPositionAnimation" broadcast.
 */
package com.syrelio.veset.helper;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.syrelio.veset.db.DbCity;
import com.syrelio.veset.db.DbTariff;
import com.syrelio.veset.models.City;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CitySaver {
    Context context;
    AppPreferences appPrefs;
    DbCity dbCity;
    DbTariff dbTariff;
    List<City> cities;

    public CitySaver(Context context) {
        this.context = context;
        appPrefs = new AppPreferences(context);
        dbCity = new DbCity(context);
        dbTariff = new DbTariff(context);
        cities = dbCity.GetAll();
    }

    /**
     * citySelected indexes the list loaded in the constructor, so an out-of-range value throws
     * before anything is saved. If the JSON lacks a field, the name and position stay saved, the
     * fields from the failing one on are skipped, and the broadcast is still sent.
     */
    public void saveSelectedCity(int citySelected) {

        appPrefs.saveText("custom_city", cities.get(citySelected).getName());

        appPrefs.saveText("city_position", String.valueOf(citySelected)); //позиция выбранного города в списке городов

            try {
                JSONObject cityObj = new JSONObject(cities.get(citySelected).getJson());
                appPrefs.saveText("custom_city_lat", cityObj.getString("lat"));
                appPrefs.saveText("custom_city_lon", cityObj.getString("lon"));
                appPrefs.saveText("city_id", cityObj.getString("id")); //выбраный id города
            } catch (JSONException e) {
                e.printStackTrace();
            }

        Intent intent = new Intent("setPositionAnimation");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void saveSelectedCity() {
        saveSelectedCity(0);
    }

    public List<City> getCities() {return cities;}

}
