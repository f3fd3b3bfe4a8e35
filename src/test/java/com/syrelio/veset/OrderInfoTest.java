/*
 * Opens OrderInfo for an order stored in the database, as the history does, and checks what it
 * shows and what its buttons do. Repeat and reverse write the order back into the preferences the
 * order form reads, then start the form. Review passes the order to the review screen, and delete
 * removes the stored order and returns to the main screen. Results are read from views, preference
 * keys and the next started intent.
 */
package com.syrelio.veset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.syrelio.veset.db.DbOrderTaxi;
import com.syrelio.veset.models.OrderTaxi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class OrderInfoTest extends AppTest {

    /** A finished trip with its car, cost and services, opened as the history opens it. */
    private static OrderInfo open(OrderTaxi order) {
        HistoryTest.stored(order);
        // The screen is given only the order id and finds the rest from the stored order.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderInfo.class).putExtra("order_id", order.getOrderId());
        return Robolectric.buildActivity(OrderInfo.class, intent).setup().get();
    }

    private static OrderTaxi trip() {
        // The completed order from the history tests, with cost, car, driver, two extra services,
        // a pickup porch and a destination public place added.
        OrderTaxi order = HistoryTest.order("3001", "completed", "Выполнен", "false");
        order.setCost("300");
        order.setCarInfo("Kia Rio, серый, В102ВВ");
        order.setDriverName("Петров Алексей");
        order.setDopService("Детское кресло,Багаж");
        order.setPorchFrom("2");
        order.setPublicPlaceTo("Аэропорт Платов");
        return order;
    }

    private static String text(OrderInfo screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String started(OrderInfo screen) {
        // Class name of the activity the last button started; the intent is taken off the queue.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void orderInfoShowsTheTripAndRepeatsOrReversesIt() {
        OrderInfo screen = open(trip());
        assertEquals("Выполнен", text(screen, R.id.status_text));
        assertEquals("300 руб.", text(screen, R.id.info_cost));
        // An address reads street and house, then the city on a new line; the time reads the date,
        // "в", then the clock time.
        assertEquals("Московская 5\nНовочеркасск", text(screen, R.id.order_source_a));
        assertEquals("Пушкинская 12\nНовочеркасск", text(screen, R.id.order_source_b));
        assertEquals("Время заказа:\n05.03.2026 в 14:07", text(screen, R.id.order_source_time));
        assertEquals("Петров Алексей", text(screen, R.id.driver_name));
        assertEquals("Kia Rio, серый, В102ВВ", text(screen, R.id.car_type));
        // The service list holds the tariff name first, then each comma-separated extra service.
        assertEquals("text: Эконом\ntext: Детское кресло\ntext: Багаж\n", Ui.dump(screen.findViewById(R.id.list_dopservice)));

        // Repeat keeps the direction: pickup street, house and porch, destination, tariff id and
        // the services string go to the preferences unchanged.
        screen.findViewById(R.id.btn_repeat_order).performClick();
        assertEquals(Source.class.getName(), started(screen));
        assertEquals("Московская|5|2|Пушкинская|12|11|Детское кресло,Багаж", prefs.getText("from_street") + "|"
                + prefs.getText("from_house") + "|" + prefs.getText("from_porch") + "|" + prefs.getText("to_street")
                + "|" + prefs.getText("to_house") + "|" + prefs.getText("tariff_id") + "|" + prefs.getText("tab_tariff_checkbox"));

        // Reverse swaps the ends, coordinates included. The destination becomes the pickup with no
        // porch and takes the public place, and the old pickup becomes the destination with its
        // porch 2.
        screen.findViewById(R.id.btn_reverse).performClick();
        assertEquals(Source.class.getName(), started(screen));
        assertEquals("Пушкинская|12|47.4105|40.1015||Аэропорт Платов", prefs.getText("from_street") + "|"
                + prefs.getText("from_house") + "|" + prefs.getText("from_lat") + "|" + prefs.getText("from_lon")
                + "|" + prefs.getText("from_porch") + "|" + prefs.getText("public_place"));
        assertEquals("Московская|5|47.4130|40.1050|2|", prefs.getText("to_street") + "|" + prefs.getText("to_house")
                + "|" + prefs.getText("to_lat") + "|" + prefs.getText("to_lon") + "|" + prefs.getText("to_porch")
                + "|" + prefs.getText("public_place_to"));
    }

    @Test
    public void orderInfoDeletesTheOrderAndOpensTheReview() {
        OrderInfo screen = open(trip());
        screen.findViewById(R.id.btn_review).performClick();
        Intent review = shadowOf(screen).getNextStartedActivity();
        assertEquals(Review.class.getName(), review.getComponent().getClassName());
        // The review screen gets the order id, both streets, and the customer's name and phone.
        assertEquals("3001|Московская|Пушкинская|Анна|79001234567", review.getStringExtra("order_id") + "|"
                + review.getStringExtra("from") + "|" + review.getStringExtra("to") + "|"
                + review.getStringExtra("name") + "|" + review.getStringExtra("phone"));

        // Delete empties the order table and goes to the main screen at menu point "3".
        screen.findViewById(R.id.btn_delete_order).performClick();
        assertTrue(new DbOrderTaxi(screen).GetAll().isEmpty());
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("3", main.getStringExtra("menu_point"));
    }

    @Test
    public void aCancelledOneWayOrderHidesCostDestinationDriverAndReverse() {
        // A rejected prior order with no destination street.
        OrderTaxi order = HistoryTest.order("3002", "rejected", "Отменён", "true");
        order.setCost("300");
        order.setSourceTo("");
        order.setTimeReserveOrder("06.03.2026 09:30");
        OrderInfo screen = open(order);
        assertEquals("Отменён", text(screen, R.id.status_text));
        // The cancelled status is shown in red, and the time shown is the reserve time, not the
        // creation time.
        assertEquals(Color.parseColor("#E50023"), ((TextView) screen.findViewById(R.id.status_text)).getCurrentTextColor());
        assertEquals("Время заказа:\n06.03.2026 в 09:30", text(screen, R.id.order_source_time));
        // With no destination, the cost, destination, driver and reverse views are hidden, while
        // review stays available.
        for (int id : new int[]{R.id.info_source_layout, R.id.order_source_b_layout, R.id.order_source_driver, R.id.btn_reverse}) {
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_review).getVisibility());
    }
}
