// Stand-in for Yandex MapKit 1.x (not served by any registry): position, zoom and layers of a map, its overlays
// and downloader, and screen<->geo conversion by Web Mercator (256 px tiles) from centre, zoom and view size.
package ru.yandex.yandexmapkit;

import java.util.Arrays;
import java.util.List;

import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapController {
    private final MapView mapView;
    private final OverlayManager overlayManager;
    private final Downloader downloader = new Downloader();
    // scheme, satellite, hybrid
    private final List<MapLayer> mapLayers = Arrays.asList(new MapLayer(), new MapLayer(), new MapLayer());
    private MapLayer currentMapLayer = mapLayers.get(0);
    private GeoPoint centre = new GeoPoint(0, 0);
    private float zoom = 10;

    MapController(MapView mapView) {
        this.mapView = mapView;
        overlayManager = new OverlayManager(this);
    }

    public MapView getMapView() {
        return mapView;
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public Downloader getDownloader() {
        return downloader;
    }

    public List<MapLayer> getListMapLayer() {
        return mapLayers;
    }

    public void setCurrentMapLayer(MapLayer mapLayer) {
        currentMapLayer = mapLayer;
    }

    // moves at once: the stand-in does not animate
    public void setPositionAnimationTo(GeoPoint point) {
        centre = point;
    }

    public void setZoomCurrent(float zoom) {
        this.zoom = zoom;
    }

    public float getZoomCurrent() {
        return zoom;
    }

    public int getWidth() {
        return mapView.getWidth();
    }

    public int getHeight() {
        return mapView.getHeight();
    }

    public GeoPoint getGeoPoint(ScreenPoint point) {
        double size = worldSize();
        double x = (x(centre.getLon()) * size + point.getX() - getWidth() / 2.0) / size;
        double y = (y(centre.getLat()) * size + point.getY() - getHeight() / 2.0) / size;
        return new GeoPoint(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public ScreenPoint getScreenPoint(GeoPoint point) {
        double size = worldSize();
        return new ScreenPoint((float) ((x(point.getLon()) - x(centre.getLon())) * size + getWidth() / 2.0),
                (float) ((y(point.getLat()) - y(centre.getLat())) * size + getHeight() / 2.0));
    }

    private double worldSize() {
        return 256 * Math.pow(2, zoom);
    }

    // share of the world's width west of the longitude
    private static double x(double lon) {
        return (lon + 180) / 360;
    }

    // share of the world's height north of the latitude
    private static double y(double lat) {
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) / (2 * Math.PI);
    }
}
