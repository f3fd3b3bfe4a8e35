/*
 * Tests the main screen map and the destination map through touch events on the Yandex MapKit
 * MapView. A drag moves a geographic point to the screen centre, after which the address label
 * shows the address for the centre. The helpers turn coordinates into screen points with the map
 * controller, and started checks and reads the next launched activity. Results that come from
 * slower lookups are awaited with Ui.waitFor instead of being asserted at once.
 */
package com.syrelio.veset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/** The main screen's map and the destination map. */
public class MapScreensTest extends AppTest {

    /** A finger down on the map's point, moved to (toX, toY) and lifted there: a drag, or a tap when they meet. */
    static void touch(MapView map, GeoPoint from, float toX, float toY) {
        // The down event is at the point's current screen position, so the drag carries that exact
        // point to the target.
        ScreenPoint at = map.getMapController().getScreenPoint(from);
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.getX(), at.getY(), 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    static void dragToCentre(MapView map, double lat, double lon) {
        // The target is half the view's width and height, so after the drag the given point sits
        // at the map centre.
        touch(map, new GeoPoint(lat, lon), map.getWidth() / 2f, map.getHeight() / 2f);
    }

    static void tap(MapView map, double lat, double lon) {
        // The finger lifts where it went down, so the move has zero length and counts as a tap.
        ScreenPoint at = map.getMapController().getScreenPoint(new GeoPoint(lat, lon));
        touch(map, new GeoPoint(lat, lon), at.getX(), at.getY());
    }

    static String shown(View screen) {
        return ((TextView) screen.findViewById(R.id.source_adress)).getText().toString();
    }

    static Bundle started(Activity from, Class<?> type) {
        // Fails unless the next started activity is of that class. Reading the intent takes it off
        // the queue, so a second call sees the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent.getExtras();
    }

    private View mainScreen(MainActivity main) {
        // The main screen is the fragment held in the container.
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    @Test
    public void dragShowsTheCentreAddressAndDetailsTakesItAsThePickup() {
        MainActivity main = startApp(0);
        View screen = mainScreen(main);
        // Putting 47.4090, 40.1080 under the centre makes the label show that point's address once
        // the lookup answers.
        dragToCentre((MapView) screen.findViewById(R.id.map), 47.4090, 40.1080);
        Ui.waitFor(() -> shown(screen).equals("Пушкинская, 30"));

        // The menu item hands the shown address and its coordinates on as the pickup, with act
        // "from"; the latitude arrives as 47.409.
        shadowOf(main).clickMenuItem(R.id.action_example);
        Bundle details = started(main, DetailSource.class);
        assertEquals("Новочеркасск", details.getString("source_city"));
        assertEquals("Пушкинская", details.getString("source_street"));
        assertEquals("30", details.getString("source_house"));
        assertEquals("47.409", details.getString("lat_source"));
        assertEquals("from", details.getString("act"));
    }

    @Test
    public void locationFixAndGpsButtonBringTheMapToTheUser() {
        // granted at install on the device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = startApp(0);
        View screen = mainScreen(main);
        MapView map = (MapView) screen.findViewById(R.id.map);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(47.4125);
        fix.setLongitude(40.1070);
        // A network fix is simulated, the map centres on it, and the label shows its address.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Ui.waitFor(() -> shown(screen).equals("Московская, 10"));

        // Dragging a point 0.0085 degrees west of the fix to the centre leaves the fix that far
        // east of the centre.
        dragToCentre(map, 47.4170, 40.0985);
        // the user's point is now off the screen, to the east
        assertTrue(map.getMapController().getScreenPoint(new GeoPoint(47.4125, 40.1070)).getX() > map.getWidth());
        // The location button recentres on the last fix, to within one pixel.
        screen.findViewById(R.id.button_mylocation).performClick();
        ScreenPoint user = map.getMapController().getScreenPoint(new GeoPoint(47.4125, 40.1070));
        assertEquals(map.getWidth() / 2f, user.getX(), 1);
        assertEquals(map.getHeight() / 2f, user.getY(), 1);
    }

    @Test
    public void freeCarBalloonPicksThatCarAndBusyCarHasNone() {
        // an order of an earlier test may still hold the car
        Ui.waitFor(() -> {
            try {
                // The findCars reply is matched as raw JSON, and car 101 must appear with isFree
                // true before the test goes on; any error fails the wait at once.
                return TestServer.command("findCars", "").matches("(?s).*\"id\":\"101\",[^}]*\"isFree\":true.*");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        startApp(0);
        // the cars of the chosen city show once the main screen opens again
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapView map = (MapView) mainScreen(main).findViewById(R.id.map);
        // the stand-in has no zoom buttons; close in so that the cars lie apart
        map.getMapController().setZoomCurrent(14);
        // Tapping is retried until a balloon is added as the map's only child, since the cars
        // appear only after their request returns.
        Ui.waitFor(() -> {
            tap(map, 47.4150, 40.1000);
            return map.getChildCount() == 1;
        });
        TextView balloon = (TextView) map.getChildAt(0);
        // The balloon shows model and colour, then the plate on a new line.
        assertEquals("Лада Гранта, белый\nА101АА", balloon.getText().toString());
        // A tap elsewhere removes the balloon.
        tap(map, 47.4200, 40.0950);
        assertEquals(0, map.getChildCount());

        tap(map, 47.4150, 40.1000);
        // Clicking the balloon stores the car's id, model, colour and plate in the preferences.
        map.getChildAt(0).performClick();
        assertEquals("101", prefs.getText("car_info_id"));
        assertEquals("Лада Гранта", prefs.getText("car_info"));
        assertEquals("белый", prefs.getText("car_info_color"));
        assertEquals("А101АА", prefs.getText("car_info_number"));
    }

    @Test
    public void destinationMapConfirmsTheCentreAddressOnlyOnceItIsKnown() {
        startApp(0);
        // The search screen is opened for the destination, with act "to".
        FindSource search = Robolectric.buildActivity(FindSource.class,
                new Intent(RuntimeEnvironment.getApplication(), FindSource.class).putExtra("act", "to")).setup().get();
        search.findViewById(R.id.find_map).performClick();
        MapActivity mapScreen = next(search, MapActivity.class);
        // Before any address is known, confirm only shows a toast and starts nothing.
        shadowOf(mapScreen).clickMenuItem(R.id.action_confirm);
        assertEquals(mapScreen.getString(R.string.title_my_address_detailed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mapScreen).getNextStartedActivity());

        View screen = mapScreen.getWindow().getDecorView();
        // Once a drag has set the centre address, confirm passes it on as the destination, with
        // the longitude as 40.103.
        dragToCentre((MapView) mapScreen.findViewById(R.id.map), 47.4135, 40.1030);
        Ui.waitFor(() -> shown(screen).equals("Московская, 1"));
        shadowOf(mapScreen).clickMenuItem(R.id.action_confirm);
        Bundle details = started(mapScreen, DetailSource.class);
        assertEquals("Новочеркасск", details.getString("source_city"));
        assertEquals("Московская", details.getString("source_street"));
        assertEquals("1", details.getString("source_house"));
        assertEquals("40.103", details.getString("lon_source"));
        assertEquals("to", details.getString("act"));
    }
}
