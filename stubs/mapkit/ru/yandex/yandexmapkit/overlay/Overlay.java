// Stand-in for Yandex MapKit 1.x (not served by any registry): a layer of items over the map. It gets the map's
// touches; a tap near an item with a balloon shows the balloon's view on the map.
package ru.yandex.yandexmapkit.overlay;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class Overlay implements Comparable {
    private static final float TAP_SLOP = 10;
    private static final float ITEM_RADIUS = 30;

    private final MapController mapController;
    /**
     * Items are kept only to hit-test taps and are never drawn, whereas MapKit draws each item's
     * drawable on the map.
     */
    private final List<OverlayItem> items = new ArrayList<OverlayItem>();
    private float downX, downY;
    private View shownBalloon;

    public Overlay(MapController mapController) {
        this.mapController = mapController;
    }

    public MapController getMapController() {
        return mapController;
    }

    public void addOverlayItem(OverlayItem item) {
        items.add(item);
    }

    public void removeOverlayItem(OverlayItem item) {
        items.remove(item);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                && Math.abs(event.getX() - downX) < TAP_SLOP && Math.abs(event.getY() - downY) < TAP_SLOP) {
            return onTap(event.getX(), event.getY());
        }
        return false;
    }

    // a tap hides the shown balloon and shows the one of the item under the finger
    private boolean onTap(float x, float y) {
        if (shownBalloon != null) {
            ((ViewGroup) shownBalloon.getParent()).removeView(shownBalloon);
            shownBalloon = null;
        }
        for (OverlayItem item : items) {
            BalloonItem balloon = item.getBalloonItem();
            ScreenPoint point = mapController.getScreenPoint(item.getGeoPoint());
            if (balloon == null || balloon.getView() == null
                    || Math.abs(point.getX() - x) > ITEM_RADIUS || Math.abs(point.getY() - y) > ITEM_RADIUS) {
                continue;
            }
            shownBalloon = balloon.getView();
            if (shownBalloon.getParent() != null) {
                ((ViewGroup) shownBalloon.getParent()).removeView(shownBalloon);
            }
            ScreenPoint at = mapController.getScreenPoint(balloon.getGeoPoint());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = (int) at.getX();
            params.topMargin = (int) at.getY();
            mapController.getMapView().addView(shownBalloon, params);
            return true;
        }
        return false;
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }
}
