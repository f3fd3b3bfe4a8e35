package com.syrelio.veset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;

import com.syrelio.veset.asynctask.TaskCancelOrder;
import com.syrelio.veset.db.DbOrderTaxi;
import com.syrelio.veset.models.OrderTaxi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class TrackingTest extends OrderSteps {
    // the free cars of the first city (data.txt): description, driver, phone, position
    private static final List<String> CARS = Arrays.asList(
            "Лада Гранта, белый, А101АА|Иванов Сергей|+70000000101|47.415 40.1",
            "Kia Rio, серый, В102ВВ|Петров Алексей|+70000000102|47.408 40.11");

    /** A new order's tracking screen, once the server has given the order its id. */
    private TrackingOrder track(String phone) {
        // Position 0 is the first city, whose free cars are listed in CARS.
        startApp(0);
        fillGeocodedOrder(phone);
        login();
        // An empty id in the built intent asks the screen to create a new order.
        TrackingOrder tracking = open(TrackingOrder.class, order(TrackingOrder.class, ""));
        // The cancel button is enabled only once the server has answered with the order id, so
        // later reads of this_order_id see it.
        Ui.waitFor(() -> tracking.findViewById(R.id.btn_cancel_order).isEnabled());
        return tracking;
    }

    private static OrderTaxi stored(String id) {
        // Takes the first row stored under that orderid; if none was stored, get(0) throws and the
        // test fails there.
        return new DbOrderTaxi(RuntimeEnvironment.getApplication()).getOrderTaxi("orderid", id).get(0);
    }

    private static boolean shown(TrackingOrder tracking, int id) {
        return tracking.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String startedScreen(TrackingOrder tracking) {
        // The next screen is started from a background reply, so the test waits for it. peek
        // leaves the intent for started to consume.
        Ui.waitFor(() -> shadowOf(tracking).peekNextStartedActivity() != null);
        return started(tracking);
    }

    @Test
    public void trackingCreatesTheOrderShowsTheCarOnTheMapCallsTheDriverAndEndsOnCompleted() {
        // Turns telephony on, because the call-driver and call-dispatcher buttons below are
        // expected to start intents.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TrackingOrder tracking = track("79007770021");
        String id = prefs.getText("this_order_id");
        assertEquals("Московская 1 new", stored(id).getSourceFrom() + " " + stored(id).getHouseFrom() + " " + stored(id).getStatus());
        // The form's street is cleared once the order has been sent.
        assertEquals("", prefs.getText("from_street"));

        Ui.waitFor(() -> shown(tracking, R.id.driver_layout));
        String shownCar = text(tracking, R.id.car_type);
        // The server may assign either free car, so the car shown on screen picks the CARS row to
        // compare. The split is on "\\|" because a bare | is regex alternation. car[1] is the
        // driver, car[2] the phone and car[3] the position.
        String[] car = CARS.stream().filter(c -> c.startsWith(shownCar + "|")).findFirst()
                .orElseThrow(() -> new AssertionError("no such free car: " + shownCar)).split("\\|");
        assertEquals(car[1], text(tracking, R.id.driver_name));
        tracking.findViewById(R.id.btn_calldriver).performClick();
        assertEquals("tel:" + car[2], shadowOf(tracking).getNextStartedActivity().getDataString());
        tracking.findViewById(R.id.btn_tracking_calldispather).performClick();
        Intent call = shadowOf(tracking).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:+70000000001", call.getAction() + " " + call.getDataString());
        // the order map shows the pickup point, then the car where it was when first seen
        MapController map = ((MapView) tracking.findViewById(R.id.map)).getMapController();
        GeoPoint centre = map.getGeoPoint(new ScreenPoint(map.getWidth() / 2f, map.getHeight() / 2f));
        // Rounds to four decimals so the centre can equal the data strings. For example,
        // 47.41500003 × 1e4 rounds to 474150, which divides back to 47.415.
        String at = Math.round(centre.getLat() * 1e4) / 1e4 + " " + Math.round(centre.getLon() * 1e4) / 1e4;
        // Accepts the car's listed position or either of the two fixed points, depending on where
        // the map last moved.
        assertTrue(at, Arrays.asList(car[3], "47.4135 40.103", "47.423 40.092").contains(at));

        assertEquals(Completed.class.getName(), startedScreen(tracking));
        // The completed status is saved to the database with its label and the cost, 120.
        assertEquals("completed Выполнен 120", stored(id).getStatus() + " " + stored(id).getStatusLabel() + " " + stored(id).getCost());
        assertTrue(tracking.isFinishing());
    }

    @Test
    public void screenFollowsTheStatusNewCarAssignedExecutingCompleted() {
        TrackingOrder tracking = track("79007770022");
        // new: the scanner searches, no driver yet
        assertTrue(shown(tracking, R.id.text_trackingorder_dop) && tracking.findViewById(R.id.line) != null);
        // While the status is new, the driver panel stays hidden.
        assertTrue(!shown(tracking, R.id.driver_layout));

        refreshOn(tracking, "car_assigned");
        // Car_assigned shows the arrival time as "Через N мин".
        assertTrue(text(tracking, R.id.text_trackingstatus), text(tracking, R.id.text_trackingstatus).matches("Через \\d+ мин"));
        assertTrue(shown(tracking, R.id.btn_cancel_order) && tracking.findViewById(R.id.btn_cancel_order).isEnabled());
        assertTrue(shown(tracking, R.id.driver_layout) && !shown(tracking, R.id.text_trackingorder_dop));
        // The scanner line is removed from the layout, not just hidden, so the lookup gives null.
        assertNull(tracking.findViewById(R.id.line));
        // The status change plays the sound once the car is assigned.
        assertTrue(shadowOf(tracking.soundPool).wasResourcePlayed(R.raw.sound));

        refreshOn(tracking, "executing");
        assertEquals("Выполняется", text(tracking, R.id.text_trackingstatus));
        // Once the order is executing, the cancel button is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, tracking.findViewById(R.id.btn_cancel_order).getVisibility());
        assertTrue(shown(tracking, R.id.driver_layout));

        refreshOn(tracking, "completed");
        // refreshOn has already waited for the screen to finish, so started can read the intent
        // without waiting.
        assertEquals(Completed.class.getName(), started(tracking));
    }

    /** Waits for the poll to bring this status and lets the screen refresh at once instead of on its 5 s timer. */
    private static void refreshOn(TrackingOrder tracking, String status) {
        // info_text is the raw JSON of the last poll, so a substring match on the quoted status
        // pair detects the new status.
        Ui.waitFor(() -> tracking.info_text.contains("\"status\":\"" + status + "\""));
        // Running the refresh runnable directly applies the reply without waiting for the timer.
        tracking.doAsynchronousTaskInfo.run();
        // A finishing screen also ends the wait, as on completed, where the screen closes instead
        // of showing the status.
        Ui.waitFor(() -> status.equals(tracking.status) || tracking.isFinishing());
    }

    @Test
    public void whileAwayTheStatusComesAsANotificationThatReopensTheOrder() {
        TrackingOrder earlier = track("79007770023");
        // The earlier screen is destroyed so that its notification cannot be the one read below.
        controller(earlier).pause().stop().destroy(); // its notification would reopen the earlier order
        fillGeocodedOrder("79007770023");
        TrackingOrder tracking = open(TrackingOrder.class, order(TrackingOrder.class, ""));
        Ui.waitFor(() -> tracking.findViewById(R.id.btn_cancel_order).isEnabled());
        String id = prefs.getText("this_order_id");
        // Pause plus stop moves the screen to the background, where status changes come as
        // notifications with id 101.
        controller(tracking).pause().stop();
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                tracking.getSystemService(Context.NOTIFICATION_SERVICE));
        Ui.waitFor(() -> notifications.getNotification(101) != null
                && "Выполнен".equals(notifications.getNotification(101).extras.getString(Notification.EXTRA_TITLE)));
        Notification done = notifications.getNotification(101);
        assertEquals("Сумма заказа: 120 руб.", done.extras.getString(Notification.EXTRA_TEXT));
        // The notification's intent carries the newer order's id, so tapping it reopens that
        // order.
        assertEquals(id, shadowOf(done.contentIntent).getSavedIntent().getStringExtra("order_id"));

        controller(tracking).start().resume();
        // Resuming the screen removes the notification, and the completed order then moves on to
        // Completed.
        assertEquals(0, notifications.size());
        assertEquals(Completed.class.getName(), startedScreen(tracking));
    }

    @Test
    public void aPausedScreenStillInSightNotifiesEachStatusOnce() {
        TrackingOrder tracking = track("79007770026");
        Ui.waitFor(() -> tracking.info_text.contains("\"status\":\"car_assigned\""));
        String carAssigned = tracking.info_text;
        // Polling is turned off, then the test waits until the last poll task has finished, so no
        // late reply can overwrite the restored car_assigned text.
        tracking.getInfo = false; // the poll stops, so the status stays car_assigned
        Ui.waitFor(() -> tracking.infoOrder.getStatus() == AsyncTask.Status.FINISHED);
        tracking.info_text = carAssigned;
        // Pause without stop: the screen counts as still in sight.
        controller(tracking).pause();
        for (int i = 0; i < 3; i++) {
            tracking.info_text = carAssigned;
            tracking.doAsynchronousTaskInfo.run();
            tracking.doAsynchronousTaskNotification.run();
            // Gives the main looper one round of work before the next repeat of the same status.
            Ui.waitFor(() -> true);
        }
        // The same status was applied three times but the wake lock was held once, so each status
        // notifies only once.
        assertEquals(1, shadowOf(tracking.wakeLock).getTimesHeld());
    }

    @Test
    public void aScreenReopenedFromTheNotificationFollowsTheOrderWhileTheFirstStillPolls() {
        startApp(0);
        fillGeocodedOrder("79007770027");
        login();
        // A time two hours ahead turns the order into a reserve order, which stays new, so its
        // tracking keeps polling.
        orderTime(LocalDateTime.now().plusHours(2)); // a prior order stays new, so the first screen polls on
        ReserveOrder reserve = open(ReserveOrder.class, order(ReserveOrder.class, ""));
        Ui.waitFor(() -> reserve.findViewById(R.id.btn_cancel_order).isEnabled());
        close(reserve);
        // Opening TrackingOrder with the reserve order's id tracks that existing order instead of
        // creating a new one.
        TrackingOrder first = open(TrackingOrder.class, order(TrackingOrder.class, reserve.id));
        Ui.waitFor(() -> first.info_text.contains("\"status\":\"new\""));
        controller(first).pause().stop();
        // The stopped first screen's pendingIntent opens a second screen; the test checks that the
        // second screen also gets polled replies.
        TrackingOrder reopened = open(TrackingOrder.class, shadowOf(first.pendingIntent).getSavedIntent());
        Ui.waitFor(() -> reopened.info_text.contains("\"status\":\"new\""));
    }

    @Test
    public void cancelRejectsTheOrderUntilTheCarIsAtThePlaceAndARejectionFromElsewhereEndsOnOrderInfo() {
        TrackingOrder first = track("79007770024");
        String id = prefs.getText("this_order_id");
        first.findViewById(R.id.btn_cancel_order).performClick();
        assertEquals(OrderInfo.class.getName(), startedScreen(first));
        // Cancelling from this screen labels the order "Отменён вами".
        assertEquals("rejected Отменён вами", stored(id).getStatus() + " " + stored(id).getStatusLabel());

        // the next order, with the tariff as the last one's clearOrder left it ("null")
        prefs.saveText("from_city", prefs.getText("custom_city"));
        // The form is refilled by hand, not by fillGeocodedOrder, so the tariff keeps the value
        // clearOrder left.
        prefs.saveText("from_street", "Московская");
        prefs.saveText("from_house", "1");
        TrackingOrder late = open(TrackingOrder.class, order(TrackingOrder.class, ""));
        Ui.waitFor(() -> late.info_text.contains("\"status\":\"executing\""));
        // Once the order is executing, the server refuses the cancel. A toast is shown, the order
        // is not rejected, and no screen starts yet.
        late.findViewById(R.id.btn_cancel_order).performClick();
        Ui.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(late.getString(R.string.text_del_order_false), ShadowToast.getTextOfLatestToast());
        assertNotEquals("rejected", stored(late.id).getStatus());
        assertNull(started(late));
        assertEquals(Completed.class.getName(), startedScreen(late)); // the refused cancel left the tracking on
        close(late);

        fillGeocodedOrder("79007770024");
        TrackingOrder third = open(TrackingOrder.class, order(TrackingOrder.class, ""));
        Ui.waitFor(() -> third.findViewById(R.id.btn_cancel_order).isEnabled());
        // Runs the cancel task directly, not from the button, on the thread pool; the stored label
        // is then "Отменён" without "вами".
        new TaskCancelOrder(third).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, third.id);
        assertEquals(OrderInfo.class.getName(), startedScreen(third));
        assertEquals("rejected Отменён", stored(third.id).getStatus() + " " + stored(third.id).getStatusLabel());
    }

    @Test
    public void createOrderErrorRepliesReturnToTheMainScreenAndKeepTheOrderForm() {
        startApp(0);
        fillGeocodedOrder("79007770025"); // the phone is not confirmed: the server refuses the order
        TrackingOrder tracking = open(TrackingOrder.class, order(TrackingOrder.class, ""));
        // The server's error text is shown as a toast and the screen returns to MainActivity.
        assertEquals(MainActivity.class.getName(), startedScreen(tracking));
        assertEquals("Ошибка: телефон не подтверждён", ShadowToast.getTextOfLatestToast());

        // A time one day ahead sends this order through ReserveOrder. That refusal shows
        // text_cancel_order1, stores no order, and keeps the form's street.
        orderTime(LocalDateTime.now().plusDays(1));
        ReserveOrder reserve = open(ReserveOrder.class, order(ReserveOrder.class, ""));
        Ui.waitFor(() -> shadowOf(reserve).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), started(reserve));
        assertEquals(reserve.getString(R.string.text_cancel_order1), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new DbOrderTaxi(reserve).GetAll().size());
        assertEquals("Московская", prefs.getText("from_street"));
    }
}
