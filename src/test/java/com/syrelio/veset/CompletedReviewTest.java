/*
 * Checks the completed-order screen and the review screen. The tests cover how the cost is shown,
 * the share, review and back actions, and sending a review to the test server, both when it is
 * accepted and when it is refused. Each test first stores an order through the HistoryTest
 * helpers, then opens Completed with that order's id in "order_id".
 */
package com.syrelio.veset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syrelio.veset.db.DbOrderTaxi;
import com.syrelio.veset.models.OrderTaxi;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CompletedReviewTest extends AppTest {

    private static Intent forOrder(Class<?> screen, String orderId) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("order_id", orderId);
    }

    /**
     * The order must be stored before the screen is built, because the screen looks it up by the
     * id in the intent; the review flag starts as "false".
     */
    private static Completed completed(String orderId, String cost) {
        OrderTaxi order = HistoryTest.order(orderId, "completed", "Выполнен", "false");
        order.setCost(cost);
        HistoryTest.stored(order);
        return Robolectric.buildActivity(Completed.class, forOrder(Completed.class, orderId)).setup().get();
    }

    @Test
    public void completedShowsTheCostAndLeadsToShareReviewAndBack() {
        Completed screen = completed("2001", "250");
        assertEquals("Заказ выполнен", ((TextView) screen.findViewById(R.id.title_text_completed)).getText().toString());
        assertEquals("250 руб.", ((TextView) screen.findViewById(R.id.info_cost)).getText().toString());

        screen.findViewById(R.id.btn_completed_share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the fixed start of the share text is checked.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Весёлое такси - "));

        screen.findViewById(R.id.btn_completed_review).performClick();
        Intent review = shadowOf(screen).getNextStartedActivity();
        assertEquals(Review.class.getName(), review.getComponent().getClassName());
        assertEquals("2001", review.getStringExtra("order_id"));
        // The from and to streets, name and phone come from the order fixture in HistoryTest and
        // are passed on to Review as extras.
        assertEquals("Московская", review.getStringExtra("from"));
        assertEquals("Пушкинская", review.getStringExtra("to"));
        assertEquals("Анна", review.getStringExtra("name"));
        assertEquals("79001234567", review.getStringExtra("phone"));

        screen.findViewById(R.id.btn_completed_back).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The back key leads to the main screen in the same way as the back button.
        screen.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void completedHidesAnUnknownCost() {
        // A cost of "0" and an empty cost both hide the cost block.
        assertEquals(View.GONE, completed("2002", "0").findViewById(R.id.info_source_layout).getVisibility());
        assertEquals(View.GONE, completed("2003", "").findViewById(R.id.info_source_layout).getVisibility());
    }

    @Test
    public void reviewSendsRatingAndCommentAndTheOrderShowsItReviewed() throws Exception {
        Completed done = completed("2004", "250");
        done.findViewById(R.id.btn_completed_review).performClick();
        Review review = next(done, Review.class);
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) review.findViewById(R.id.review)).setText("Всё отлично, спасибо");

        // The server's REVIEW line reaches this JVM only as TestServer's echo on System.out
        PrintStream out = System.out;
        // The captured output is decoded as UTF-8 below so that the Cyrillic comment can match.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true, "UTF-8"));
        try {
            shadowOf(review).clickMenuItem(R.id.action_save);
            // Waits both for the next screen to be started and for the server's echo; the finally
            // block restores System.out even if a wait fails.
            Ui.waitFor(() -> shadowOf(review).peekNextStartedActivity() != null);
            Ui.waitFor(() -> log.toString().contains("REVIEW 2004"));
        } finally {
            System.setOut(out);
        }
        assertEquals("Отзыв отправлен", ShadowToast.getTextOfLatestToast());
        // The echo reads "REVIEW <id> <grade> <comment>", and the rating of 4 appears as 4.0; the
        // captured log is the failure message.
        assertTrue(log.toString("UTF-8"), log.toString("UTF-8").contains("REVIEW 2004 4.0 Всё отлично, спасибо"));
        // A review the server accepts is marked as confirmed in the stored order.
        assertEquals("true", new DbOrderTaxi(review).getOrderTaxi("orderid", "2004").get(0).getReviewConfirm());

        OrderInfo info = next(review, OrderInfo.class);
        Button button = (Button) info.findViewById(R.id.btn_review);
        // Once the review is sent, OrderInfo shows its review button disabled with the sent label.
        assertFalse(button.isEnabled());
        assertEquals("Отзыв отправлен", button.getText().toString());
    }

    @Test
    public void aReviewTheServerRefusesStaysUnsentOnItsScreen() throws Exception {
        // A review for order 2005 is registered on the server beforehand, and that earlier review
        // is the setup for the refusal checked below.
        TestServer.command("addReview", "orderId=2005&grade=5.0&comment=from+another+phone");
        Completed done = completed("2005", "250");
        done.findViewById(R.id.btn_completed_review).performClick();
        Review review = next(done, Review.class);
        shadowOf(review).clickMenuItem(R.id.action_save);
        Ui.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Не удалось отправить отзыв. Попробуйте позже", ShadowToast.getTextOfLatestToast());
        // After a refusal the stored flag stays "false" and no next screen is started, so the user
        // remains on the review screen.
        assertEquals("false", new DbOrderTaxi(review).getOrderTaxi("orderid", "2005").get(0).getReviewConfirm());
        assertEquals(null, shadowOf(review).peekNextStartedActivity());
    }
}
