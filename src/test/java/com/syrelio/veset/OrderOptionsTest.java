/*
 * Tests the time picker dialog and the tariff and services screen opened from the order form
 * Source. orderForm seeds a pickup address in the preferences before building the form. The picker
 * is found by its fragment tag, set relative to the current time and confirmed. The chosen time,
 * tariff and services are stored in the preferences and shown on the form's buttons. The default
 * time zone is swapped before each test and put back after it.
 */
package com.syrelio.veset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/** The order time (FragmentPicker) and the tariff with extra services (Services), from the order form. */
public class OrderOptionsTest extends AppTest {
    /**
     * Zone in force before each test, restored after it so other tests keep theirs.
     */
    private TimeZone zone;

    // The 9-minute rule takes off the zone's raw offset only, so the tests run in a zone without summer time.
    @Before
    public void moscowTime() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private Source orderForm() {
        // Seeds a pickup city, street, house and coordinates, then builds a fresh form that reads
        // them.
        prefs.saveText("from_city", "Новочеркасск");
        prefs.saveText("from_street", "Московская");
        prefs.saveText("from_house", "1");
        prefs.saveText("from_lat", "47.4135");
        prefs.saveText("from_lon", "40.1030");
        return Robolectric.buildActivity(Source.class).setup().get();
    }

    private Dialog picker(Source source) {
        // Clicking the time button shows a DialogFragment tagged "dialogFragment", and its Dialog
        // holds the pickers.
        source.findViewById(R.id.time_source).performClick();
        Ui.waitFor(() -> source.getSupportFragmentManager().findFragmentByTag("dialogFragment") != null);
        return ((DialogFragment) source.getSupportFragmentManager().findFragmentByTag("dialogFragment")).getDialog();
    }

    /** Sets the pickers to now plus these minutes, presses "done" and returns the time picked. */
    private Calendar pick(Dialog picker, int minutes) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutes);
        ((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) picker.findViewById(R.id.timePicker1)).setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) picker.findViewById(R.id.timePicker1)).setCurrentMinute(time.get(Calendar.MINUTE));
        picker.findViewById(R.id.time_but_yes).performClick();
        return time;
    }

    private static String timeButton(Source source) {
        return ((TextView) source.findViewById(R.id.time_source)).getText().toString();
    }

    @Test
    public void aTimeAheadIsStoredAndTheResetGoesBackToNow() {
        Source source = orderForm();
        Calendar time = pick(picker(source), 30);
        // The stored format is dd.MM.yyyy HH:mm; the button shows "Когда", then the date, "в" and
        // the time.
        String picked = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(time.getTime());
        assertEquals(picked, prefs.getText("this_date"));
        // Done reopens the form, and its button reads the stored time.
        Source again = next(source, Source.class);
        assertEquals("Когда\n" + picked.replace(" ", " в "), timeButton(again));

        Dialog picker = picker(again);
        // Reopened, the picker starts at the stored time.
        assertEquals(time.get(Calendar.MONTH), ((DatePicker) picker.findViewById(R.id.datePicker1)).getMonth());
        assertEquals(time.get(Calendar.MINUTE), (int) ((TimePicker) picker.findViewById(R.id.timePicker1)).getCurrentMinute());
        // The reset button clears the stored time.
        picker.findViewById(R.id.time_but_second).performClick();
        assertEquals("", prefs.getText("this_date"));
        // back on this form the picker opens again at the current time
        picker.findViewById(R.id.time_but_no).performClick();
        // The no button closes the dialog, and waiting until the fragment is removed lets the next
        // click show a fresh one.
        Ui.waitFor(() -> again.getSupportFragmentManager().findFragmentByTag("dialogFragment") == null);
        assertTrue(picker(again).isShowing());
        // With no stored time the button reads "Сейчас".
        assertEquals("Когда\nСейчас", timeButton(next(again, Source.class)));
    }

    @Test
    public void theTimeMustBeMoreThanNineMinutesAhead() {
        Source source = orderForm();
        Dialog picker = picker(source);
        // An hour back and five minutes ahead are both refused with a toast each, and the form is
        // not reopened.
        pick(picker, -60);
        assertEquals("Выберите время не раньше чем через 10 минут", ShadowToast.getTextOfLatestToast());
        pick(picker, 5);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(source).getNextStartedActivity());
        // Twenty minutes ahead is accepted: no new toast, and the form reopens.
        pick(picker, 20);
        assertEquals(2, ShadowToast.shownToastCount());
        next(source, Source.class);
    }

    @Test
    public void servicesListTheCitysTariffsAndStoreTheChoice() {
        // Started with 1, the services screen lists four tariffs, with Комфорт third under tariff
        // id 22.
        startApp(1);
        Source source = orderForm();
        source.findViewById(R.id.tariff_source).performClick();
        Services services = next(source, Services.class);
        RadioGroup tariffs = (RadioGroup) services.findViewById(R.id.radio_layout);
        assertEquals(4, tariffs.getChildCount());
        assertEquals("Эконом", ((RadioButton) tariffs.getChildAt(0)).getText().toString());
        // Clicking a radio button stores both its name and its tariff id at once.
        tariffs.getChildAt(2).performClick();
        assertEquals("Комфорт", prefs.getText("tab_tariff_radio"));
        assertEquals("22", prefs.getText("tariff_id"));

        LinearLayout boxes = (LinearLayout) services.findViewById(R.id.checkboxes_layout);
        // Here the eleventh box is hourly pay.
        assertEquals("Почасовая оплата", ((CheckBox) boxes.getChildAt(10)).getText().toString());
        // Checked services are stored joined by commas, and the form's button lists them after
        // "Тариф и услуги", separated by a comma and a space.
        boxes.getChildAt(0).performClick();
        boxes.getChildAt(4).performClick();
        assertEquals("Детское кресло,Багаж", prefs.getText("tab_tariff_checkbox"));
        shadowOf(services).clickMenuItem(R.id.action_confirm);
        Source back = next(services, Source.class);
        assertEquals("Тариф и услуги\nДетское кресло, Багаж", ((TextView) back.findViewById(R.id.tariff_source)).getText().toString());
    }

    @Test
    public void servicesReopenWithTheStoredChoiceAndUncheckingDropsAService() {
        startApp(0);
        // Stored choices are restored on creation: Комфорт as the third radio button and Межгород
        // as the ninth box.
        prefs.saveText("tab_tariff_radio", "Комфорт");
        prefs.saveText("tab_tariff_checkbox", "Багаж,Межгород");
        Services services = Robolectric.buildActivity(Services.class).setup().get();
        assertTrue(((RadioButton) ((RadioGroup) services.findViewById(R.id.radio_layout)).getChildAt(2)).isChecked());
        LinearLayout boxes = (LinearLayout) services.findViewById(R.id.checkboxes_layout);
        assertEquals(10, boxes.getChildCount());
        assertTrue(((CheckBox) boxes.getChildAt(8)).isChecked());

        // Unchecking removes that name from the stored string, and with the last one gone it
        // becomes empty.
        boxes.getChildAt(4).performClick();
        assertEquals("Межгород", prefs.getText("tab_tariff_checkbox"));
        boxes.getChildAt(8).performClick();
        assertEquals("", prefs.getText("tab_tariff_checkbox"));
    }
}
