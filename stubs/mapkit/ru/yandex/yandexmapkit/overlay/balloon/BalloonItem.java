// Stand-in for Yandex MapKit 1.x (not served by any registry): the balloon of an overlay item; its view is
// shown on the map when the item is tapped.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.view.View;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class BalloonItem {
    private final GeoPoint geoPoint;
    private View view;

    public BalloonItem(Context context, GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    // subclasses set their click listener on the view here
    public void setOnViewClickListener() {
    }
}
