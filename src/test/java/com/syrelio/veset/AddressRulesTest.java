/*
 * Checks how AddressParser turns geocoder house strings such as "5к2" into a readable form and
 * pulls the корпус and строение back out of it. It also checks how StreetAdapter and SourceAdapter
 * render Address rows. The address helper builds each fixture in one fixed city, and parse joins
 * the three parser results with " | " so that one assertion covers all of them.
 */
package com.syrelio.veset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrelio.veset.adapters.SourceAdapter;
import com.syrelio.veset.adapters.StreetAdapter;
import com.syrelio.veset.helper.AddressParser;
import com.syrelio.veset.models.Address;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the address screens: the geocoder's house forms, and the rows of the two address lists. */
@RunWith(RobolectricTestRunner.class)
public class AddressRulesTest {

    /**
     * Every fixture has the same city, which is why the second text of each row is Новочеркасск.
     */
    private static Address address(String street, String house, String favourite) {
        Address address = new Address();
        address.setCity("Новочеркасск");
        address.setStreet(street);
        address.setHouse(house);
        address.setFavorite(favourite);
        return address;
    }

    /** The readable form, then the корпус and строение DetailSource gets from it. */
    private static String parse(String title) {
        String readable = new AddressParser().getUserFriendlyAddress(title);
        return readable + " | " + new AddressParser().getSourceHousing(readable) + " | "
                + new AddressParser().getSourceBuilding(readable);
    }

    @Test
    public void geocoderHouseFormsBecomeCorpusAndBuilding() {
        // With no к or с suffix both extracted parts are empty, so nothing stands between the
        // separators.
        assertEquals("Московская, 5 |  | ", parse("Московская, 5"));
        assertEquals("Московская, 5, корп. 2 | 2 | ", parse("Московская, 5к2"));
        assertEquals("Пушкинская, 12, стр. 3 |  | 3", parse("Пушкинская, 12с3"));
        // A house carrying both suffixes yields both parts, here корпус 1 and строение 4.
        assertEquals("Пушкинская, 12, корп. 1, стр. 4 | 1 | 4", parse("Пушкинская, 12к1с4"));
        // The capital К is read the same way as the lowercase one, and a two-digit корпус is kept
        // whole.
        assertEquals("Ленина, 15, корп. 10 | 10 | ", parse("Ленина, 15К10"));
    }

    @Test
    public void streetRowShowsTheHouseOnlyWhenThereIsOne() {
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        StreetAdapter adapter = new StreetAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(address("Пушкинская", "", ""), address("Московская", "5", ""))));
        parent.setAdapter(adapter);
        // The first street has an empty house, so its row shows the street alone with no trailing
        // ", ".
        assertEquals("row 0\ntext: Пушкинская\ntext: Новочеркасск\nrow 1\ntext: Московская, 5\ntext: Новочеркасск\n",
                Ui.dump(parent));
        // Besides the text, the row keeps the house as a tag on street_item under
        // tag_source_house.
        assertEquals("5", adapter.getView(1, null, parent).findViewById(R.id.street_item).getTag(R.id.tag_source_house));
    }

    @Test
    public void savedAddressRowShowsItsHouseAndFavouriteEvenInARecycledRow() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        SourceAdapter adapter = new SourceAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList(address("Вокзал", "", "true"), address("Московская", "5", "false")));
        View row = adapter.getView(0, null, parent);
        // With an empty house this adapter leaves a trailing space after the street, unlike
        // StreetAdapter.
        assertEquals("Вокзал \nНовочеркасск", ((TextView) row.findViewById(R.id.btn_source)).getText().toString());
        assertTrue(((CheckBox) row.findViewById(R.id.box_source)).isChecked());
        // Handing the first row back as the recycled view checks that the adapter resets both the
        // text and the checkbox of a reused view.
        row = adapter.getView(1, row, parent);
        assertEquals("Московская, 5\nНовочеркасск", ((TextView) row.findViewById(R.id.btn_source)).getText().toString());
        assertFalse(((CheckBox) row.findViewById(R.id.box_source)).isChecked());
    }
}
