// Stand-in for Yandex MapKit 1.x (not served by any registry): the map's network side; reverse geocoding asks
// the geocoder over HTTP on its own thread and answers the listener from there.
package ru.yandex.yandexmapkit;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class Downloader {

    Downloader() {
    }

    public void getGeoCode(final GeoCodeListener listener, final GeoPoint point) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onFinishGeoCode(reverseGeoCode(point));
            }
        }).start();
    }

    // the nearest house to the point, or null
    private static GeoCode reverseGeoCode(GeoPoint point) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://geocode-maps.yandex.ru/1.x/?format=json&geocode="
                    + point.getLon() + "," + point.getLat() + "&results=1").openConnection();
            InputStream in = connection.getInputStream();
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            in.close();
            JSONArray members = new JSONObject(text).getJSONObject("response")
                    .getJSONObject("GeoObjectCollection").getJSONArray("featureMember");
            if (members.length() == 0) {
                return null;
            }
            JSONObject object = members.getJSONObject(0).getJSONObject("GeoObject");
            String[] pos = object.getJSONObject("Point").getString("pos").split(" ");
            return new GeoCode(object.getString("name"), object.optString("description"),
                    object.getJSONObject("metaDataProperty").getJSONObject("GeocoderMetaData").getString("kind"),
                    new GeoPoint(Double.parseDouble(pos[1]), Double.parseDouble(pos[0])));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
