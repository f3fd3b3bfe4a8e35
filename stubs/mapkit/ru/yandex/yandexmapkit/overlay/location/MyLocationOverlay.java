// Stand-in for Yandex MapKit 1.x (not served by any registry): the "my location" overlay; the stand-in has no
// location source, so it only keeps its switch.
package ru.yandex.yandexmapkit.overlay.location;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;

public class MyLocationOverlay extends Overlay {
    private boolean enabled = true;

    public MyLocationOverlay(MapController mapController) {
        super(mapController);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
