// Stand-in for Yandex MapKit 1.x (not served by any registry): a marker on an overlay.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OverlayItem {
    private final GeoPoint geoPoint;
    private BalloonItem balloonItem;

    // the drawable is not drawn: the stand-in map draws only its background
    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        this.geoPoint = geoPoint;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setBalloonItem(BalloonItem balloonItem) {
        this.balloonItem = balloonItem;
    }

    public BalloonItem getBalloonItem() {
        return balloonItem;
    }
}
