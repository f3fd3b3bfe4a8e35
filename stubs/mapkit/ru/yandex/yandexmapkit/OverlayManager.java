// Stand-in for Yandex MapKit 1.x (not served by any registry): the overlays of a map, which get its touches.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class OverlayManager {
    final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MyLocationOverlay myLocation;

    OverlayManager(MapController mapController) {
        myLocation = new MyLocationOverlay(mapController);
    }

    // an overlay added again stays once
    public void addOverlay(Overlay overlay) {
        if (!overlays.contains(overlay)) {
            overlays.add(overlay);
        }
    }

    public MyLocationOverlay getMyLocation() {
        return myLocation;
    }
}
