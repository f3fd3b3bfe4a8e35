package com.syrelio.veset;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

/** What the order tests share: an order filled in, a phone logged in, screens opened and closed again. */
abstract class OrderSteps extends AppTest {
    /**
     * Maps each opened screen to its controller, so close can walk it through the rest of its
     * lifecycle.
     */
    private final Map<Activity, ActivityController<?>> opened = new HashMap<>();

    /** The points, tariff and contact that the main screen, DetailSource, Services and the profile store. */
    protected void fillOrder(String toStreet, String toHouse, String phone) {
        // Both points get the profile's city.
        String city = prefs.getText("custom_city");
        prefs.saveText("from_city", city);
        prefs.saveText("from_street", "Московская");
        prefs.saveText("from_house", "1");
        prefs.saveText("to_city", city);
        prefs.saveText("to_street", toStreet);
        prefs.saveText("to_house", toHouse);
        // Tariff id 11 is stored together with its name, Эконом.
        prefs.saveText("tariff_id", "11");
        prefs.saveText("tab_tariff_radio", "Эконом");
        prefs.saveText("phone", phone);
        prefs.saveText("fio", "Анна");
    }

    /** The points as the order form stores them from the geocoder: Московская 1 → Платовский проспект 45. */
    protected void fillGeocodedOrder(String phone) {
        fillOrder("Платовский проспект", "45", phone);
        prefs.saveText("from_lat", "47.4135");
        prefs.saveText("from_lon", "40.103");
        prefs.saveText("to_lat", "47.423");
        prefs.saveText("to_lon", "40.092");
    }

    /** Confirms the stored phone as the app does: ConfirmOrder sends the SMS, SmsConfirm logs in with its code. */
    protected void login() {
        // SmsConfirm then starts the order's screen, which each test opens itself
        shadowOf(confirmPhone(open(ConfirmOrder.class, null))).getNextStartedActivity();
    }

    protected SmsConfirm confirmPhone(ConfirmOrder confirm) {
        shadowOf(confirm).clickMenuItem(R.id.action_confirm);
        SmsConfirm sms = follow(confirm, SmsConfirm.class);
        String phone = prefs.getText("phone");
        // The server issues the code asynchronously, so the test waits until the test server has
        // recorded one for this phone.
        Ui.waitFor(() -> TestServer.smsCode(phone) != null);
        ((EditText) sms.findViewById(R.id.sms_text)).setText(TestServer.smsCode(phone));
        shadowOf(sms).clickMenuItem(R.id.action_confirm);
        return sms;
    }

    /** A prior order's time, stored as FragmentPicker stores it: "dd.MM.yyyy HH:mm", and the wall time in ms read as UTC. */
    protected void orderTime(LocalDateTime at) {
        prefs.saveText("this_date", at.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")));
        prefs.saveText("date_unix", String.valueOf(unix(at)));
    }

    protected static long unix(LocalDateTime at) {
        // Seconds and nanos are dropped so the value matches the minute in this_date, e.g.
        // 1970-01-01T00:01:30 gives 60000.
        return at.withSecond(0).withNano(0).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    protected static Intent order(Class<?> type, String orderId) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("order_id", orderId);
    }

    protected static String text(Activity screen, int id) {
        // Trimmed, unlike the plain getText reads elsewhere.
        return ((TextView) screen.findViewById(id)).getText().toString().trim();
    }

    /** The screen `from` started last, or null. */
    protected static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Opens the screen that `from` started last, checking its class. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Comparing the class name with null makes a missing start fail the assertion instead of
        // throwing a NullPointerException.
        assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** Builds and shows a screen; it is closed after the test, so that its pollers stop. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.put(controller.get(), controller);
        return controller.get();
    }

    protected ActivityController<?> controller(Activity screen) {
        return opened.get(screen);
    }

    protected void close(Activity screen) {
        // Removed first, so closeScreens never steps the same screen twice.
        ActivityController<?> c = opened.remove(screen);
        // Each step is tried on its own, so a screen the test already stopped is still destroyed.
        for (Runnable step : new Runnable[]{c::pause, c::stop, c::destroy}) {
            try {
                step.run();
            } catch (RuntimeException ignored) {
                // a step the screen already went through
            }
        }
    }

    @After
    public void closeScreens() {
        // Iterates over a copy because close removes entries from the map.
        for (Activity screen : opened.keySet().toArray(new Activity[0])) {
            close(screen);
        }
    }
}
