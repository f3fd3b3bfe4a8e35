/*
 * Drives ConfirmOrder and SmsConfirm against the test server. ConfirmOrder checks the phone and
 * then the name, stores the contacts and opens SmsConfirm. The code the server issues, read
 * through TestServer.smsCode, logs in and stores api_browser_key and api_token. After login the
 * next screen is TrackingOrder, or ReserveOrder when this_date is set. Each test has its own phone
 * number, so the server's codes and confirmations from one test do not meet another.
 */
package com.syrelio.veset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The contact confirmation, the SMS code and the login. Each test has its own phone. */
public class SmsTest extends AppTest {

    private ConfirmOrder confirm(String phone, String name) {
        // Built with no intent; the fields are filled and then the confirm item is clicked.
        ConfirmOrder confirm = Robolectric.buildActivity(ConfirmOrder.class).setup().get();
        ((EditText) confirm.findViewById(R.id.source_phone)).setText(phone);
        ((EditText) confirm.findViewById(R.id.source_name)).setText(name);
        shadowOf(confirm).clickMenuItem(R.id.action_confirm);
        return confirm;
    }

    /** ConfirmOrder with a phone that needs the SMS, then the code screen once the code is out. */
    private SmsConfirm smsScreen(String phone) {
        // The wait lasts until the server holds a code for this phone, since SmsConfirm is opened
        // before the SMS request has been answered.
        SmsConfirm sms = next(confirm(phone, "Иван"), SmsConfirm.class);
        Ui.waitFor(() -> TestServer.smsCode(phone) != null);
        return sms;
    }

    private void login(SmsConfirm sms, String code) {
        ((EditText) sms.findViewById(R.id.sms_text)).setText(code);
        shadowOf(sms).clickMenuItem(R.id.action_confirm);
    }

    private static String started(Activity activity) {
        // Unlike OrderSteps.started, this throws if nothing was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void confirmOrderStoresTheContactsAndSendsTheCode() {
        ConfirmOrder confirm = confirm("79005550001", "Иван");
        // The field shows the digits through the mask, while the preferences keep the bare digits.
        assertEquals("+7 (900) 555-00-01", ((TextView) confirm.findViewById(R.id.source_phone)).getText().toString());
        assertEquals("79005550001", prefs.getText("phone"));
        assertEquals("Иван", prefs.getText("fio"));
        SmsConfirm sms = next(confirm, SmsConfirm.class);
        // SmsConfirm gets the phone as its "phone" extra.
        assertEquals("79005550001", sms.getIntent().getStringExtra("phone"));
        Ui.waitFor(() -> TestServer.smsCode("79005550001") != null);
    }

    @Test
    public void confirmOrderChecksThePhoneThenTheName() {
        ConfirmOrder confirm = confirm("7900555", "Иван");
        assertEquals("Введите номер телефона полностью", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(confirm).getNextStartedActivity());
        confirm = confirm("79005550002", " ");
        assertEquals("Введите ваше имя", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(confirm).getNextStartedActivity());
    }

    @Test
    public void theSmsCodeLogsInStoresKeyAndTokenAndTheOrderGoesOn() {
        SmsConfirm sms = smsScreen("79005550003");
        login(sms, TestServer.smsCode("79005550003"));
        assertFalse(prefs.getText("api_browser_key").isEmpty());
        assertFalse(prefs.getText("api_token").isEmpty());
        assertEquals(TrackingOrder.class.getName(), started(sms));
    }

    @Test
    public void aWrongCodeIsRefusedAndAfterTheCountdownANewCodeLogsInAPriorOrder() {
        // With an order time stored, a successful login goes to ReserveOrder rather than
        // TrackingOrder.
        prefs.saveText("this_date", "01.01.2030 12:00");
        SmsConfirm sms = smsScreen("79005550004");
        String first = TestServer.smsCode("79005550004");
        login(sms, "0000");
        // The wrong code is refused: no token is stored and no screen is started.
        assertEquals("Неверный код из SMS", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getText("api_token"));
        assertNull(shadowOf(sms).getNextStartedActivity());

        // After 150 s on the main looper the timer's minutes read "02"; after 300 s in all the
        // timer is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
        assertEquals("02", ((TextView) sms.findViewById(R.id.tv_min)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
        assertEquals(View.GONE, sms.findViewById(R.id.sms_timer).getVisibility());
        // The resend button shows the timer again and hides itself. The test waits for a code that
        // differs from the first, which then logs in.
        sms.findViewById(R.id.btn_sms_confirm).performClick();
        assertEquals(View.VISIBLE, sms.findViewById(R.id.sms_timer).getVisibility());
        assertEquals(View.GONE, sms.findViewById(R.id.btn_sms_confirm).getVisibility());
        Ui.waitFor(() -> !first.equals(TestServer.smsCode("79005550004")));
        login(sms, TestServer.smsCode("79005550004"));
        assertEquals(ReserveOrder.class.getName(), started(sms));
    }

    @Test
    public void aConfirmedPhoneSkipsTheSmsAndTheProfileShowsItConfirmed() {
        SmsConfirm sms = smsScreen("79005550005");
        login(sms, TestServer.smsCode("79005550005"));
        // A phone that is already confirmed makes ConfirmOrder start TrackingOrder directly,
        // skipping SmsConfirm.
        assertEquals(TrackingOrder.class.getName(), started(confirm("79005550005", "Иван")));
        MainActivity activity = ProfileTest.openProfile(startApp(0));
        assertEquals("Телефон подтверждён", ProfileTest.text(activity, R.id.sms_info));
    }
}
