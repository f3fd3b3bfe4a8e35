/*
 * Tests ReserveOrder, the screen that counts down to a prior order's time against the test server.
 * The tests cover its creation from Source, the countdown and the polling that keeps it open while
 * the server reports "new". They also cover cancelling, rejection by the server leading to
 * OrderInfo, and the hand-over to tracking once the time arrives. OrderSteps fills the order keys,
 * logs the phone in and opens screens that are closed after each test. The countdown is read from
 * the order_day, order_hour, order_min and order_sec views.
 */
package com.syrelio.veset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrelio.veset.db.DbOrderTaxi;
import com.syrelio.veset.models.OrderTaxi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;

public class ReserveTest extends OrderSteps {

    /**
     * Reads the stored order back by id; get(0) throws if no row has that id.
     */
    private static OrderTaxi stored(String id) {
        return new DbOrderTaxi(RuntimeEnvironment.getApplication()).getOrderTaxi("orderid", id).get(0);
    }

    /** Days and hours on the countdown, e.g. "2 дня 03"; days left out when the view is hidden. */
    private static String countdown(ReserveOrder reserve) {
        Ui.waitFor(() -> true);
        TextView day = reserve.findViewById(R.id.order_day);
        return (day.getVisibility() == View.VISIBLE ? day.getText() + " " : "") + text(reserve, R.id.order_hour);
    }

    /** Seconds left on the countdown. */
    private static long secondsLeft(ReserveOrder reserve) {
        Ui.waitFor(() -> true);
        TextView day = reserve.findViewById(R.id.order_day);
        // The day view reads like "2 дня", so its first word is the count. For example, 2 days, 3
        // h, 29 min and 59 s give 172800 + 10800 + 1740 + 59 = 185399.
        long days = day.getVisibility() == View.VISIBLE ? Long.parseLong(day.getText().toString().split(" ")[0]) : 0;
        return days * 86400 + Long.parseLong(text(reserve, R.id.order_hour)) * 3600
                + Long.parseLong(text(reserve, R.id.order_min)) * 60 + Long.parseLong(text(reserve, R.id.order_sec));
    }

    @Test
    public void priorOrderIsCreatedWithItsTimeCountsDownWaitsAndCanBeCancelled() {
        startApp(0);
        fillOrder("Платовский проспект", "45", "79007770031");
        login();
        // Two days, three hours and thirty minutes ahead, so the countdown shows "2 дня 03".
        LocalDateTime at = LocalDateTime.now().plusDays(2).plusHours(3).plusMinutes(30);
        orderTime(at);
        Source form = open(Source.class, null);
        shadowOf(form).clickMenuItem(R.id.action_confirm);
        // Source starts ReserveOrder only after the server answers, so the test waits for the
        // start.
        Ui.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        ReserveOrder reserve = follow(form, ReserveOrder.class);
        assertEquals("Московская 1\nНовочеркасск", text(reserve, R.id.order_source_a));
        // this_date is "dd.MM.yyyy HH:mm", and the screen shows it with its space turned into " в
        // ".
        assertEquals("Время заказа:\n" + prefs.getText("this_date").replace(" ", " в "), text(reserve, R.id.order_source_time));
        assertEquals("Эконом", ((TextView) ((LinearLayout) reserve.findViewById(R.id.list_dopservice)).getChildAt(0)).getText());
        assertEquals("2 дня 03", countdown(reserve));

        Ui.waitFor(() -> reserve.findViewById(R.id.btn_cancel_order).isEnabled());
        String id = prefs.getText("this_order_id");
        // The stored order is marked prior, labelled Пред.заказ, and its dateUnix is the
        // minute-truncated wall time read as UTC, as unix() computes it.
        assertEquals("true Пред.заказ " + unix(at), stored(id).getIsPrior() + " " + stored(id).getStatusLabel() + " " + stored(id).getDateUnix());
        // the server holds a prior order at "new" until its time, so the screen stays
        Ui.waitFor(() -> reserve.info_text.contains("\"status\":\"new\""));
        long end = System.currentTimeMillis() + 3500; // one more round of the screen's 3 s check
        Ui.waitFor(() -> System.currentTimeMillis() > end);
        // No screen was started while the order stayed "new".
        assertNull(started(reserve));

        // away and back: the countdown goes on from the time left, not from the first start
        long left = secondsLeft(reserve);
        // Stopping and restarting the screen through its controller must not restart the countdown
        // from its first value.
        controller(reserve).stop();
        controller(reserve).start();
        assertTrue(secondsLeft(reserve) <= left);

        reserve.findViewById(R.id.btn_cancel_order).performClick();
        Ui.waitFor(() -> shadowOf(reserve).peekNextStartedActivity() != null);
        // Cancelling leads to OrderInfo, and the stored order is rejected with its cancelled
        // label.
        assertEquals(OrderInfo.class.getName(), started(reserve));
        assertEquals("rejected Отменён вами", stored(id).getStatus() + " " + stored(id).getStatusLabel());
    }

    @Test
    public void aRejectionFromElsewhereIsSeenAfterAReturnAndAfterARefusedCancel() throws Exception {
        startApp(0);
        fillGeocodedOrder("79007770033");
        login();
        orderTime(LocalDateTime.now().plusHours(2));
        // Opened with an empty order_id; the test then reads the id the screen holds from
        // reserve.id.
        ReserveOrder reserve = open(ReserveOrder.class, order(ReserveOrder.class, ""));
        Ui.waitFor(() -> reserve.findViewById(R.id.btn_cancel_order).isEnabled());
        controller(reserve).stop();
        // The status task is allowed to finish while the screen is stopped, so that a rejection
        // made after start can only be seen through the polling resumed by start.
        Ui.waitFor(() -> reserve.infoOrder.getStatus() == AsyncTask.Status.FINISHED);
        controller(reserve).start();
        TestServer.command("rejectOrder", "orderId=" + reserve.id);
        Ui.waitFor(() -> shadowOf(reserve).peekNextStartedActivity() != null);
        assertEquals(OrderInfo.class.getName(), started(reserve));

        fillGeocodedOrder("79007770033");
        orderTime(LocalDateTime.now().plusHours(2));
        ReserveOrder second = open(ReserveOrder.class, order(ReserveOrder.class, ""));
        Ui.waitFor(() -> second.findViewById(R.id.btn_cancel_order).isEnabled());
        // The server rejects the order before the cancel click, so the cancel is refused with
        // text_del_order_false and the screen still goes to OrderInfo.
        TestServer.command("rejectOrder", "orderId=" + second.id);
        second.findViewById(R.id.btn_cancel_order).performClick();
        Ui.waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
        assertEquals(second.getString(R.string.text_del_order_false), ShadowToast.getTextOfLatestToast());
        assertEquals(OrderInfo.class.getName(), started(second));
    }

    @Test
    public void whenItsTimeComesThePriorOrderGoesOnToTracking() {
        startApp(0);
        fillGeocodedOrder("79007770032");
        login();
        // The order time is now, so the countdown is at zero at once and the screen hands the
        // order on with its id, storing it as no longer prior.
        orderTime(LocalDateTime.now());
        ReserveOrder reserve = open(ReserveOrder.class, order(ReserveOrder.class, ""));
        assertEquals("0 дней 00", countdown(reserve));
        Ui.waitFor(() -> shadowOf(reserve).peekNextStartedActivity() != null);
        String id = prefs.getText("this_order_id");
        assertEquals(id, shadowOf(reserve).getNextStartedActivity().getStringExtra("order_id"));
        assertEquals("false", stored(id).getIsPrior());
    }

    @Test
    public void countdownNamesTheDaysByTheRussianPluralRuleAndShowsTheHoursOfTheLastDay() {
        // Each case is "days hours" and the text shown. Day words follow the Russian plural forms:
        // 1 and 21 take день; 2, 3 and 22 take дня; 5, 11 and 112 take дней. With 0 days and 2
        // hours the day view is hidden, so only "02" shows.
        String[][] cases = {{"0 2", "02"}, {"1 0", "1 день 00"}, {"2 3", "2 дня 03"}, {"5 0", "5 дней 00"},
                {"11 1", "11 дней 01"}, {"21 0", "21 день 00"}, {"22 0", "22 дня 00"}, {"112 0", "112 дней 00"}};
        DbOrderTaxi orders = new DbOrderTaxi(RuntimeEnvironment.getApplication());
        for (String[] c : cases) {
            String[] daysHours = c[0].split(" ");
            OrderTaxi prior = new OrderTaxi();
            // A separate id per case, so each screen finds its own row.
            prior.setOrderId("prior-" + c[0]);
            prior.setIsPrior("true");
            // half an hour more, so that the countdown is still inside the hour it shows
            prior.setDateUnix(String.valueOf(unix(LocalDateTime.now().plusDays(Long.parseLong(daysHours[0]))
                    .plusHours(Long.parseLong(daysHours[1])).plusMinutes(31))));
            orders.Add(prior);
            ReserveOrder reserve = open(ReserveOrder.class, order(ReserveOrder.class, prior.getOrderId()));
            assertEquals(c[0], c[1], countdown(reserve));
            // Each screen is closed before the next opens, so that its pollers stop.
            close(reserve);
        }
    }
}
