/*
 * Checks with Robolectric how DbOrderTaxi maps each text field of OrderTaxi to its column, how
 * GetAll orders rows and which fields Update rewrites. It also checks which keys
 * AppPreferences.clearOrder and reloadOrder write. The order helper fills every String field by
 * reflection with a prefix plus the field's own name. assertFields reads the fields back the same
 * way, so a field stored in the wrong column comes back holding another field's name or the wrong
 * prefix.
 */
package com.syrelio.veset;

import static org.junit.Assert.assertEquals;

import com.syrelio.veset.db.DbOrderTaxi;
import com.syrelio.veset.helper.AppPreferences;
import com.syrelio.veset.models.OrderTaxi;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "orders" table's column mapping and the order keys that clearOrder and reloadOrder write. */
@RunWith(RobolectricTestRunner.class)
public class OrderStoreTest {
    private final DbOrderTaxi db = new DbOrderTaxi(RuntimeEnvironment.getApplication());
    private final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());

    /** An order whose every text field holds the prefix and the field's own name. */
    private static OrderTaxi order(String prefix) throws Exception {
        OrderTaxi order = new OrderTaxi();
        // getDeclaredFields sees only the fields declared on OrderTaxi itself; fields of other
        // types keep their defaults.
        for (Field f : OrderTaxi.class.getDeclaredFields()) {
            if (f.getType() == String.class) {
                f.setAccessible(true);
                // With prefix "a_", the field cityFrom holds "a_cityFrom", so a value read back
                // into any other field can't match.
                f.set(order, prefix + f.getName());
            }
        }
        // Runs after the loop, replacing "a_orderId" with the short "a_id" that the tests look up
        // by the "orderid" column.
        order.setOrderId(prefix + "id");
        return order;
    }

    /** Every text field holds the prefix and its name, those named in `live` the live prefix. */
    private static void assertFields(OrderTaxi order, String prefix, List<String> live, String livePrefix)
            throws Exception {
        for (Field f : OrderTaxi.class.getDeclaredFields()) {
            // orderId is skipped because order() gave it prefix + "id" rather than prefix plus the
            // field name.
            if (f.getType() == String.class && !f.getName().equals("orderId")) {
                f.setAccessible(true);
                // The field name is the failure message. For example, with live holding "cost" and
                // livePrefix "c_", the field cost must read "c_cost" and every other field must
                // read "a_" plus its name.
                assertEquals(f.getName(), (live.contains(f.getName()) ? livePrefix : prefix) + f.getName(), f.get(order));
            }
        }
    }

    @Test
    public void everyFieldComesBackInItsOwnFieldNewestFirst() throws Exception {
        db.Add(order("a_"));
        db.Add(order("b_"));
        assertFields(db.getOrderTaxi("orderid", "a_id").get(0), "a_", List.of(), "");
        List<OrderTaxi> all = db.GetAll();
        // b_ was added last and comes first, so GetAll lists the newest order first.
        assertEquals("b_id", all.get(0).getOrderId());
        assertFields(all.get(0), "b_", List.of(), "");
        assertFields(all.get(1), "a_", List.of(), "");
    }

    @Test
    public void updateChangesOnlyTheLiveFieldsOfThatOrder() throws Exception {
        db.Add(order("a_"));
        db.Add(order("b_"));
        // An order carrying c_ values under a_'s id, so Update has to find the row by order id.
        OrderTaxi changed = order("c_");
        changed.setOrderId("a_id");
        db.Update(changed);
        // Only these seven fields may take the c_ values; every other field of a_ must keep its a_
        // text.
        List<String> live = List.of("isPrior", "cost", "carInfo", "driverName", "status", "statusLabel", "reviewConfirm");
        assertFields(db.getOrderTaxi("orderid", "a_id").get(0), "a_", live, "c_");
        // The other row is untouched by the update.
        assertFields(db.getOrderTaxi("orderid", "b_id").get(0), "b_", List.of(), "");
    }

    @Test
    public void clearOrderEmptiesTheOrderKeysAndKeepsTheClient() {
        String[] keys = {"this_order_id", "order_id", "from_city", "from_street", "from_house", "from_lat", "from_lon",
                "to_lat", "to_lon", "to_city", "to_street", "to_house", "car_info", "car_info_color", "car_info_number",
                "date", "this_date", "from_housing", "to_housing", "from_building", "to_building", "from_porch",
                "to_porch", "from_apart", "to_apart", "tab_tariff_radio", "tab_tariff_checkbox", "date_unix", "comment"};
        for (String key : keys) {
            prefs.saveText(key, "v");
        }
        // These four keys are not in the list: two get fixed values and the contact keys must
        // survive.
        prefs.saveText("car_info_id", "102");
        prefs.saveText("tariff_id", "11");
        prefs.saveText("fio", "Анна");
        prefs.saveText("phone", "79001234567");
        prefs.clearOrder();
        for (String key : keys) {
            assertEquals(key, "", prefs.getText(key));
        }
        assertEquals("0", prefs.getText("car_info_id"));
        // tariff_id comes back as the four-letter text "null", not as an empty string.
        assertEquals("null", prefs.getText("tariff_id"));
        assertEquals("Анна", prefs.getText("fio"));
        assertEquals("79001234567", prefs.getText("phone"));
    }

    @Test
    public void reloadOrderRefillsTheFormFromAStoredOrder() throws Exception {
        String[] cleared = {"this_order_id", "order_id", "car_info", "car_info_color", "car_info_number", "date",
                "this_date", "from_building", "to_building"};
        for (String key : cleared) {
            prefs.saveText(key, "v");
        }
        prefs.saveText("car_info_id", "102");
        // With an empty prefix each field holds just its own name, e.g. cityFrom holds "cityFrom",
        // so each copied key can be compared with a field name.
        prefs.reloadOrder(order(""));
        for (String key : cleared) {
            assertEquals(key, "", prefs.getText(key));
        }
        assertEquals("0", prefs.getText("car_info_id"));
        // Each pair is a preference key and the OrderTaxi field whose name is the value that key
        // must hold after the reload.
        String[][] copied = {{"from_city", "cityFrom"}, {"from_street", "sourceFrom"}, {"from_house", "houseFrom"},
                {"from_lat", "latFrom"}, {"from_lon", "lonFrom"}, {"to_lat", "latTo"}, {"to_lon", "lonTo"},
                {"to_city", "cityTo"}, {"to_street", "sourceTo"}, {"to_house", "houseTo"},
                {"from_housing", "housingFrom"}, {"to_housing", "housingTo"}, {"from_porch", "porchFrom"},
                {"to_porch", "porchTo"}, {"from_apart", "apartFrom"}, {"to_apart", "apartTo"},
                {"tab_tariff_radio", "tariffName"}, {"tariff_id", "tariffId"}, {"tab_tariff_checkbox", "dopService"},
                {"comment", "comment"}};
        for (String[] pair : copied) {
            assertEquals(pair[0], pair[1], prefs.getText(pair[0]));
        }
    }
}
