/*
 * Drives the order history screen through the real main activity under Robolectric. Orders are
 * written straight into the order database, the history entry of the navigation drawer is opened,
 * and each adapter row is read back as text or clicked. A row whose title view is visible is a
 * group header; any other row shows street and house, status label and time. Clicks are judged by
 * the next activity the main screen starts. The last test calls OrderAdapter directly to check
 * that colours and visibility are reset when a row view is reused.
 */
package com.syrelio.veset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrelio.veset.adapters.OrderAdapter;
import com.syrelio.veset.db.DbOrderTaxi;
import com.syrelio.veset.models.OrderTaxi;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HistoryTest extends AppTest {

    /** An order as TaskCreateOrder stores it and the tracking screens update it. */
    static OrderTaxi order(String orderId, String status, String label, String isPrior) {
        // Every field the history row and the order screens read is filled, and only id, status,
        // label and prior flag vary. The creation time 05.03.2026 14:07 is what an order row shows
        // as "05 Mar в 14:07".
        OrderTaxi order = new OrderTaxi();
        order.setCityFrom("Новочеркасск");
        order.setSourceFrom("Московская");
        order.setHouseFrom("5");
        order.setLatFrom("47.4130");
        order.setLonFrom("40.1050");
        order.setCityTo("Новочеркасск");
        order.setSourceTo("Пушкинская");
        order.setHouseTo("12");
        order.setLatTo("47.4105");
        order.setLonTo("40.1015");
        order.setFio("Анна");
        order.setPhone("79001234567");
        order.setTariffId("11");
        order.setTariffName("Эконом");
        order.setTimeCreateOrder("05.03.2026 14:07");
        order.setOrderId(orderId);
        order.setStatus(status);
        order.setStatusLabel(label);
        order.setIsPrior(isPrior);
        order.setReviewConfirm("false");
        return order;
    }

    static OrderTaxi stored(OrderTaxi order) {
        // Written through DbOrderTaxi on the test application, so the screens find the order as if
        // it had been placed; the same object is returned for chaining.
        new DbOrderTaxi(RuntimeEnvironment.getApplication()).Add(order);
        return order;
    }

    private static ListView history(MainActivity main) {
        // Drawer position 4 opens the history, and the list view appears later, hence the wait.
        // The second test calls this again after storing orders and gets the refreshed list.
        main.onNavigationDrawerItemSelected(4);
        Ui.waitFor(() -> main.findViewById(R.id.list_order) != null);
        return (ListView) main.findViewById(R.id.list_order);
    }

    private static String row(ListView list, int position) {
        // The row is built fresh with no convertView. A header is reported by its title text, an
        // order row as "street house | status | time".
        View row = list.getAdapter().getView(position, null, list);
        TextView title = (TextView) row.findViewById(R.id.detail_order_title);
        TextView order = (TextView) row.findViewById(R.id.source_order_list);
        return title.getVisibility() == View.VISIBLE ? title.getText().toString()
                : order.getText() + " | " + ((TextView) row.findViewById(R.id.source_order_status)).getText()
                + " | " + ((TextView) row.findViewById(R.id.source_order_time)).getText();
    }

    private static Intent click(MainActivity main, ListView list, int position) {
        // performItemClick passes the position as both position and id. The intent returned is
        // what the click started, or null when it started nothing, as for a header.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void historyListsActiveThenFinishedOrdersAndEachOpensItsScreen() {
        // Two finished orders (completed, rejected) and two active ones (car assigned, and a prior
        // order with a reserve time).
        stored(order("1001", "completed", "Выполнен", "false"));
        stored(order("1002", "rejected", "Отменён", "false"));
        stored(order("1003", "car_assigned", "Машина назначена", "false"));
        OrderTaxi prior = order("1004", "new", "Пред.заказ", "true");
        prior.setTimeReserveOrder("06.03.2026 09:30");
        stored(prior);
        MainActivity main = startApp(0);
        ListView list = history(main);

        // Four orders plus two headers make six rows. Active orders come first, and the prior one
        // shows its reserve time 06 Mar 09:30 instead of the creation time. Within each group the
        // later stored order is listed first: 1004 before 1003, 1002 before 1001.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Активные заказы", row(list, 0));
        assertEquals("Московская 5 | Пред.заказ | 06 Mar в 09:30", row(list, 1));
        assertEquals("Московская 5 | Машина назначена | 05 Mar в 14:07", row(list, 2));
        assertEquals("Завершённые заказы", row(list, 3));
        assertEquals("Московская 5 | Отменён | 05 Mar в 14:07", row(list, 4));
        assertEquals("Московская 5 | Выполнен | 05 Mar в 14:07", row(list, 5));

        assertNull(click(main, list, 0));
        // The prior order opens ReserveOrder, the active one TrackingOrder and the finished ones
        // OrderInfo, each with its id as the order_id extra.
        Class<?>[] screens = {ReserveOrder.class, TrackingOrder.class, OrderInfo.class, OrderInfo.class};
        int[] rows = {1, 2, 4, 5};
        String[] ids = {"1004", "1003", "1002", "1001"};
        for (int i = 0; i < rows.length; i++) {
            Intent intent = click(main, list, rows[i]);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(ids[i], intent.getStringExtra("order_id"));
        }
    }

    @Test
    public void historyShowsOnlyTheGroupsThatHaveOrders() {
        MainActivity main = startApp(0);
        ListView list = history(main);
        // With nothing stored there is no adapter at all, and the empty-history layout with its
        // message is shown.
        assertNull(list.getAdapter());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_list_order).getVisibility());
        assertEquals("У вас пока нет заказов", ((TextView) main.findViewById(R.id.text_list_order_fail)).getText().toString());

        stored(order("1001", "completed", "Выполнен", "false"));
        list = history(main);
        // One finished order hides the empty layout and shows only the finished group: its header
        // and the order make two rows.
        assertEquals(View.GONE, main.findViewById(R.id.layout_list_order).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Завершённые заказы", row(list, 0));

        stored(order("1002", "new", "Ищем машину", "false"));
        list = history(main);
        // A new order adds the active group before the finished one, giving two headers and two
        // orders.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Активные заказы", row(list, 0));
    }

    @Test
    public void orderRowsColourTheStatusAlsoOnRecycledRows() {
        // The header is built as an order with id -1 and its header text in sourceFrom, and the
        // adapter draws it as a title row.
        OrderTaxi title = new OrderTaxi();
        title.setId(-1);
        title.setSourceFrom("Активные заказы");
        OrderAdapter adapter = new OrderAdapter(RuntimeEnvironment.getApplication(), List.of(
                order("1", "rejected", "Отменён", "false"), order("2", "completed", "Выполнен", "false"),
                order("3", "new", "Ищем машину", "false"), title));
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        // One view is created and then passed back as convertView for every later position, so
        // each call must undo the colour and visibility left by the row before.
        View row = adapter.getView(0, null, parent);
        TextView status = (TextView) row.findViewById(R.id.source_order_status);
        // Rejected is red, completed green, and a new order plain black.
        assertEquals(Color.parseColor("#D72028"), status.getCurrentTextColor());
        assertEquals(row, adapter.getView(1, row, parent));
        assertEquals(Color.parseColor("#1D9245"), status.getCurrentTextColor());
        adapter.getView(2, row, parent);
        assertEquals(Color.BLACK, status.getCurrentTextColor());
        assertEquals("Новочеркасск", ((TextView) row.findViewById(R.id.source_order_city)).getText().toString());

        // Reusing the row as a header hides status and city; turning it back into an order row
        // shows the status again and hides the title.
        adapter.getView(3, row, parent);
        assertEquals(View.GONE, status.getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.source_order_city).getVisibility());
        assertEquals("Активные заказы", ((TextView) row.findViewById(R.id.detail_order_title)).getText().toString());
        adapter.getView(0, row, parent);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.detail_order_title).getVisibility());
    }
}
