// Stand-in for Yandex MapKit 1.x (not served by any registry): the map view, inflatable from layouts (unknown
// attributes such as the API key are ignored). It draws only a plain background; a drag moves the centre, and
// every touch goes on to the overlays.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapView extends FrameLayout {
    private final MapController mapController;
    private float lastX, lastY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(238, 234, 226));
        mapController = new MapController(this);
    }

    public MapController getMapController() {
        return mapController;
    }

    // the stand-in has no controls of its own
    public void showFindMeButton(boolean show) {
    }

    public void showScaleView(boolean show) {
    }

    public void showZoomButtons(boolean show) {
    }

    public void showJamsButton(boolean show) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // the point that was under the finger comes to where the finger is
            mapController.setPositionAnimationTo(mapController.getGeoPoint(new ScreenPoint(
                    getWidth() / 2f - (event.getX() - lastX), getHeight() / 2f - (event.getY() - lastY))));
        }
        lastX = event.getX();
        lastY = event.getY();
        for (Overlay overlay : mapController.getOverlayManager().overlays) {
            overlay.onTouchEvent(event);
        }
        return true;
    }
}
