package com.syrelio.veset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrelio.veset.db.DbOrderTaxi;
import com.syrelio.veset.models.OrderTaxi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDateTime;

public class ReserveTest extends OrderSteps {

    private static OrderTaxi stored(String id) {
        return new DbOrderTaxi(RuntimeEnvironment.getApplication()).getOrderTaxi("orderid", id).get(0);
    }

    /** Days and hours on the countdown, e.g. "2 дня 03"; days left out when the view is hidden. */
    private static String countdown(ReserveOrder reserve) {
        Ui.waitFor(() -> true);
        TextView day = reserve.findViewById(R.id.order_day);
        return (day.getVisibility() == View.VISIBLE ? day.getText() + " " : "") + text(reserve, R.id.order_hour);
    }

    @Test
    public void priorOrderIsCreatedWithItsTimeCountsDownWaitsAndCanBeCancelled() {
        startApp(0);
        fillOrder("Платовский проспект", "45", "79007770031");
        login();
        LocalDateTime at = LocalDateTime.now().plusDays(2).plusHours(3).plusMinutes(30);
        orderTime(at);
        Source form = open(Source.class, null);
        shadowOf(form).clickMenuItem(R.id.action_confirm);
        Ui.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        ReserveOrder reserve = follow(form, ReserveOrder.class);
        assertEquals("Московская 1\nНовочеркасск", text(reserve, R.id.order_source_a));
        assertEquals("Время заказа:\n" + prefs.getText("this_date").replace(" ", " в "), text(reserve, R.id.order_source_time));
        assertEquals("Эконом", ((TextView) ((LinearLayout) reserve.findViewById(R.id.list_dopservice)).getChildAt(0)).getText());
        assertEquals("2 дня 03", countdown(reserve));

        Ui.waitFor(() -> reserve.findViewById(R.id.btn_cancel_order).isEnabled());
        String id = prefs.getText("this_order_id");
        assertEquals("true Пред.заказ " + unix(at), stored(id).getIsPrior() + " " + stored(id).getStatusLabel() + " " + stored(id).getDateUnix());
        // the server holds a prior order at "new" until its time, so the screen stays
        Ui.waitFor(() -> reserve.info_text.contains("\"status\":\"new\""));
        long end = System.currentTimeMillis() + 3500; // one more round of the screen's 3 s check
        Ui.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(started(reserve));

        reserve.findViewById(R.id.btn_cancel_order).performClick();
        Ui.waitFor(() -> shadowOf(reserve).peekNextStartedActivity() != null);
        assertEquals(OrderInfo.class.getName(), started(reserve));
        assertEquals("rejected Отменён вами", stored(id).getStatus() + " " + stored(id).getStatusLabel());
    }

    @Test
    public void whenItsTimeComesThePriorOrderGoesOnToTracking() {
        startApp(0);
        fillGeocodedOrder("79007770032");
        login();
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
        String[][] cases = {{"0 2", "02"}, {"1 0", "1 день 24"}, {"2 3", "2 дня 03"}, {"5 0", "5 дней 00"},
                {"11 1", "11 дней 01"}, {"21 0", "21 день 00"}, {"22 0", "22 дня 00"}, {"112 0", "112 дней 00"}};
        DbOrderTaxi orders = new DbOrderTaxi(RuntimeEnvironment.getApplication());
        for (String[] c : cases) {
            String[] daysHours = c[0].split(" ");
            OrderTaxi prior = new OrderTaxi();
            prior.setOrderId("prior-" + c[0]);
            prior.setIsPrior("true");
            // half an hour more, so that the countdown is still inside the hour it shows
            prior.setDateUnix(String.valueOf(unix(LocalDateTime.now().plusDays(Long.parseLong(daysHours[0]))
                    .plusHours(Long.parseLong(daysHours[1])).plusMinutes(31))));
            orders.Add(prior);
            ReserveOrder reserve = open(ReserveOrder.class, order(ReserveOrder.class, prior.getOrderId()));
            assertEquals(c[0], c[1], countdown(reserve));
            close(reserve);
        }
    }
}
