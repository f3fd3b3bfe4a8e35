/*
 * Runs the order form Source end to end through the OrderSteps helpers. fillOrder sets up an order
 * with a street, house and phone, and the form looks up the coordinates of the points, asks for
 * the cost and shows it. The form is ready once the "working out the cost" line is hidden again.
 * Confirming goes through SMS confirmation for a new phone, or straight to tracking for a
 * logged-in one.
 */
package com.syrelio.veset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;

public class OrderFormTest extends OrderSteps {

    /** The order form once its lookups are done (the "working out the cost" line is gone again). */
    private Source form() {
        Source form = open(Source.class, null);
        Ui.waitFor(() -> form.findViewById(R.id.text_analyze_cost).getVisibility() == View.GONE);
        return form;
    }

    private static boolean shown(Source form, int id) {
        // True only for VISIBLE, so both GONE and INVISIBLE count as hidden.
        return form.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void formGeocodesThePointsPricesTheTripAndConfirmGoesThroughTheSmsToTracking() {
        startApp(0);
        fillOrder("Платовский проспект", "45", "79007770001");
        Source form = form();
        // The form stores the coordinates it found for both points and shows the server's price.
        assertEquals("47.4135 40.103", prefs.getText("from_lat") + " " + prefs.getText("from_lon"));
        assertEquals("47.423 40.092", prefs.getText("to_lat") + " " + prefs.getText("to_lon"));
        assertEquals("120 руб.", text(form, R.id.text_analyze_cost_info));

        shadowOf(form).clickMenuItem(R.id.action_confirm);
        Ui.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        // The first launch is ConfirmOrder; confirmPhone completes the SMS step, which then opens
        // tracking.
        SmsConfirm sms = confirmPhone(follow(form, ConfirmOrder.class));
        assertEquals(TrackingOrder.class.getName(), started(sms));
    }

    @Test
    public void confirmWithAConfirmedPhoneStartsTrackingNowAndRefusesAPriorTimeUnderNineMinutes() {
        startApp(0);
        fillOrder("Платовский проспект", "45", "79007770002");
        // After login the phone is already confirmed, so confirm opens tracking directly.
        login();
        Source form = form();
        shadowOf(form).clickMenuItem(R.id.action_confirm);
        Ui.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(TrackingOrder.class.getName(), started(form));

        // A prior time five minutes ahead is under the limit, so a toast explains and nothing
        // starts.
        orderTime(LocalDateTime.now().plusMinutes(5));
        Source later = form();
        shadowOf(later).clickMenuItem(R.id.action_confirm);
        Ui.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(later.getString(R.string.text_info_timeorder), ShadowToast.getTextOfLatestToast());
        assertNull(started(later));
    }

    @Test
    public void struckOutPriceIsTheCostTimesOnePointOneFiveRoundedAndAnAirportIsPricedByItsName() {
        startApp(0);
        fillOrder("Аэропорт Платов", "", "79007770003");
        Source form = form();
        // The airport has no house and gets no coordinates, but it is still priced at 362. The
        // struck-out price is 362 × 1.15 = 416.3, shown as 416.
        assertEquals("", prefs.getText("to_lat"));
        assertEquals("362 руб.", text(form, R.id.text_analyze_cost_info));
        TextView struck = form.findViewById(R.id.text_analyze_cost_info_red);
        assertEquals("416", struck.getText().toString().trim());
        // The struck-out line carries the strike-through paint flag, and the second cost caption
        // is shown instead of the first.
        assertTrue((struck.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertTrue(shown(form, R.id.text_analyze_cost2) && !shown(form, R.id.text_analyze_cost1));
    }

    @Test
    public void withNoCostFromTheServerTheFormShowsItsDefaultTextInstead() {
        startApp(0);
        fillOrder("Пушкинская", "30", "79007770004");
        // An unknown pickup street finds no coordinates and no cost, so the default caption stays
        // and both prices are hidden.
        prefs.saveText("from_street", "Нет такой");
        Source form = form();
        assertEquals("", prefs.getText("from_lat"));
        assertTrue(shown(form, R.id.text_analyze_cost1));
        assertTrue(!shown(form, R.id.text_analyze_cost_info) && !shown(form, R.id.text_analyze_cost_info_red));
    }
}
