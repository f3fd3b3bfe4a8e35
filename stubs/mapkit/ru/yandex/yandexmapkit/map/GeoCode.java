// Stand-in for Yandex MapKit 1.x (not served by any registry): one geocoder result.
package ru.yandex.yandexmapkit.map;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class GeoCode {
    private final String title;
    private final String subtitle;
    private final String kind;
    private final GeoPoint geoPoint;

    public GeoCode(String title, String subtitle, String kind, GeoPoint geoPoint) {
        this.title = title;
        this.subtitle = subtitle;
        this.kind = kind;
        this.geoPoint = geoPoint;
    }

    // "street, house"
    public String getTitle() {
        return title;
    }

    // "city, region"
    public String getSubtitle() {
        return subtitle;
    }

    public String getKind() {
        return kind;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }
}
