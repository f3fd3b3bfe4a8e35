/*
 * Drives MainActivity's profile page and CountrySelect under Robolectric. It checks what the
 * profile's save item stores, and the toasts shown for an incomplete phone and a blank name. It
 * also checks how a chosen country sets the stored mask and the phone field's placeholder.
 * openProfile and text are static, so SmsTest reuses them to read the confirmed-phone label.
 */
package com.syrelio.veset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrelio.veset.phone_mask.CountrySelect;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The profile and the country choice, with the profile's checks. */
public class ProfileTest extends AppTest {

    /** Opens the profile the way a drawer tap does and waits for the server's SMS status. */
    static MainActivity openProfile(MainActivity activity) {
        // Drawer item 3 opens the profile; the wait lasts until sms_info has text, since that
        // status comes from the server after the page opens.
        activity.onNavigationDrawerItemSelected(3);
        Ui.waitFor(() -> ((TextView) activity.findViewById(R.id.sms_info)).length() > 0);
        return activity;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets all three contact fields; the email is the same in every call.
     */
    private void fill(MainActivity activity, String phone, String name) {
        ((EditText) activity.findViewById(R.id.field_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.field_name)).setText(name);
        ((EditText) activity.findViewById(R.id.field_email)).setText("ivan@example.com");
    }

    @Test
    public void profileSavesContactsAndANewCityResetsTheTariff() {
        MainActivity activity = openProfile(startApp(0));
        assertEquals("Телефон не подтверждён", text(activity, R.id.sms_info));
        assertEquals("Россия", text(activity, R.id.select_country));
        // The placeholder is the country mask with each '#' shown as '_', as the Armenia case
        // below also shows: "+374 (##) ###-###" becomes "+374 (__) ___-___".
        assertEquals("+7 (___) ___-__-__", text(activity, R.id.field_phone));

        fill(activity, "+7 (900) 123-45-67", "Иван");
        ((Spinner) activity.findViewById(R.id.areaspinner)).setSelection(1);
        // Clicking the save item runs the checks and stores the profile.
        shadowOf(activity).clickMenuItem(R.id.action_profile);

        // The profile stores the phone as typed with its mask, unlike ConfirmOrder, which stores
        // bare digits.
        assertEquals("+7 (900) 123-45-67", prefs.getText("phone"));
        assertEquals("Иван", prefs.getText("fio"));
        assertEquals("ivan@example.com", prefs.getText("email"));
        assertEquals("Новошахтинск", prefs.getText("custom_city"));
        assertEquals("2", prefs.getText("city_id"));
        // Moving to another city replaces the stored tariff with 21 and Эконом.
        assertEquals("21", prefs.getText("tariff_id"));
        assertEquals("Эконом", prefs.getText("tab_tariff_radio"));
        // A successful save starts MainActivity again.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileChecksThePhoneThenTheNameAndKeepsTheTariffOfTheSameCity() {
        MainActivity activity = openProfile(startApp(1));
        // startApp(1) opens with Новошахтинск already chosen, the city whose id is 2.
        assertEquals("Новошахтинск", ((Spinner) activity.findViewById(R.id.areaspinner)).getSelectedItem());
        fill(activity, "+7 (900) 123-4", "Иван");
        shadowOf(activity).clickMenuItem(R.id.action_profile);
        // An incomplete phone is refused first, so nothing is stored.
        assertEquals("Введите номер телефона полностью", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getText("phone"));

        // A name of only a space counts as no name, and no screen is started.
        fill(activity, "+7 (900) 123-45-67", " ");
        shadowOf(activity).clickMenuItem(R.id.action_profile);
        assertEquals("Введите ваше имя", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A tariff set by hand survives a save that keeps the same city, unlike the city change in
        // the first test.
        prefs.saveText("tariff_id", "22");
        fill(activity, "+7 (900) 123-45-67", "Иван");
        shadowOf(activity).clickMenuItem(R.id.action_profile);
        assertEquals("22", prefs.getText("tariff_id"));
        assertEquals("2", prefs.getText("city_id"));
    }

    @Test
    public void countryChoiceSetsTheCountryAndTheMaskOfThePhone() {
        MainActivity activity = openProfile(startApp(0));
        activity.findViewById(R.id.select_country).performClick();
        CountrySelect select = next(activity, CountrySelect.class);
        ListView list = (ListView) select.findViewById(R.id.country_list);
        // The list has three countries; item 2 is Армения and item 1 is Казахстан.
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).performItemClick(2);

        assertEquals("Армения", prefs.getText("country"));
        assertEquals("+374 (##) ###-###", prefs.getText("country_mask"));
        // The choice leads back to MainActivity, whose profile is opened again to read the new
        // country and placeholder.
        MainActivity again = openProfile(next(select, MainActivity.class));
        assertEquals("Армения", text(again, R.id.select_country));
        assertEquals("+374 (__) ___-___", text(again, R.id.field_phone));
    }

    @Test
    public void countryChosenFromTheOrderContactsReturnsToThem() {
        // Built with no intent, as the order's contact screen.
        ConfirmOrder confirm = Robolectric.buildActivity(ConfirmOrder.class).setup().get();
        confirm.findViewById(R.id.select_country).performClick();
        CountrySelect select = next(confirm, CountrySelect.class);
        shadowOf((ListView) select.findViewById(R.id.country_list)).performItemClick(1);
        // Chosen from ConfirmOrder, the country list returns to ConfirmOrder rather than to
        // MainActivity.
        assertEquals("Казахстан", ((Button) next(select, ConfirmOrder.class).findViewById(R.id.select_country)).getText().toString());
    }
}
