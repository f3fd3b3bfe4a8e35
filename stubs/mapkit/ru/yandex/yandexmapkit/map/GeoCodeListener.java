// Stand-in for Yandex MapKit 1.x (not served by any registry): receives a geocoder answer, off the UI thread.
package ru.yandex.yandexmapkit.map;

public interface GeoCodeListener {
    // geoCode is null when nothing was found or the request failed
    boolean onFinishGeoCode(GeoCode geoCode);
}
