/*
 * Drives the address screens through whole user flows against the test server: search from the
 * main screen, confirming DetailSource into preferences and the address table, and adding,
 * editing, marking as favourite and deleting entries through SourceList and EditSource. Each step
 * goes through AppTest.next, which builds the activity that the previous screen last started. A
 * step therefore fails unless the click before it started exactly the expected class, and the
 * tests check the stored results through DbAddress.
 */
package com.syrelio.veset;

import static com.syrelio.veset.MapScreensTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrelio.veset.db.DbAddress;
import com.syrelio.veset.models.Address;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Address search, saved addresses and address details. */
public class AddressesTest extends AppTest {

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row view from the adapter rather than taking the one on screen; clicks on it
     * still reach the listeners the adapter attaches to that view.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Tests index into this list, so they depend on the order GetAll returns; after two additions,
     * index 1 is the address added first.
     */
    private List<Address> stored() {
        return new DbAddress(RuntimeEnvironment.getApplication()).GetAll();
    }

    private FindSource openSearch(MainActivity main) {
        main.findViewById(R.id.main_search).performClick();
        return next(main, FindSource.class);
    }

    /**
     * Waits until the adapter is set and has a row, because typing alone does not fill the list at
     * once.
     */
    private ListView find(FindSource search, String text) {
        ListView list = (ListView) search.findViewById(R.id.find_list);
        type(search, R.id.find_text, text);
        Ui.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private DetailSource pick(FindSource search, String text) {
        ListView list = find(search, text);
        list.performItemClick(row(list, 0), 0, 0);
        return next(search, DetailSource.class);
    }

    /**
     * Opens SourceList directly with an empty "return_source" and "return" set to "main", without
     * passing through the main screen.
     */
    private SourceList editList() {
        return Robolectric.buildActivity(SourceList.class, new Intent(RuntimeEnvironment.getApplication(), SourceList.class)
                .putExtra("return_source", "").putExtra("return", "main")).setup().get();
    }

    private EditSource add(SourceList list, String city, String street, String house) {
        // The add menu item opens EditSource; the edit screen is returned so the caller can check
        // what it started next, or that it started nothing.
        shadowOf(list).clickMenuItem(R.id.action_add);
        EditSource edit = next(list, EditSource.class);
        type(edit, R.id.source_city, city);
        type(edit, R.id.source_street, street);
        type(edit, R.id.source_house, house);
        shadowOf(edit).clickMenuItem(R.id.action_confirm);
        return edit;
    }

    @Test
    public void searchListsTheCitysStreetsAndOpensDetailsOfTheOneTapped() {
        FindSource search = openSearch(startApp(0));
        assertEquals(View.GONE, search.findViewById(R.id.find_map).getVisibility());
        // "ая" matches both streets listed here in the chosen city.
        ListView list = find(search, "ая");
        // Садовая, which also holds the text, lies in the other city
        assertEquals("row 0\ntext: Московская\ntext: Новочеркасск\nrow 1\ntext: Пушкинская\ntext: Новочеркасск\n",
                Ui.dump(list));
        // Row 1 is Пушкинская, so its details title names that street.
        list.performItemClick(row(list, 1), 1, 1);
        DetailSource details = next(search, DetailSource.class);
        assertEquals("Новочеркасск, Пушкинская", text(details, R.id.detail_title1));
    }

    @Test
    public void pickupDetailsGoToTheHistoryAndTheOrder() {
        DetailSource details = pick(openSearch(startApp(0)), "пуш");
        type(details, R.id.source_house, "12");
        type(details, R.id.source_housing, "2");
        type(details, R.id.source_apart, "7");
        type(details, R.id.source_comment, "у шлагбаума");
        shadowOf(details).clickMenuItem(R.id.action_confirm);
        started(details, Source.class);

        Address saved = stored().get(0);
        // The корпус typed into source_housing is stored as housing, and a newly picked address is
        // stored as not favourite.
        assertEquals("Новочеркасск Пушкинская 12 2 7 false", saved.getCity() + " " + saved.getStreet() + " "
                + saved.getHouse() + " " + saved.getHousing() + " " + saved.getApart() + " " + saved.getFavorite());
        assertEquals("Новочеркасск", prefs.getText("from_city"));
        assertEquals("Пушкинская", prefs.getText("from_street"));
        assertEquals("12", prefs.getText("from_house"));
        assertEquals("2", prefs.getText("from_housing"));
        assertEquals("7", prefs.getText("from_apart"));
        assertEquals("у шлагбаума", prefs.getText("comment"));
    }

    @Test
    public void publicPlaceHidesTheHouseFieldsAndKeepsItsPointAtEitherEnd() {
        // "вокзал" finds a public place, whose details screen hides the house field.
        DetailSource pickup = pick(openSearch(startApp(0)), "вокзал");
        assertEquals(View.GONE, pickup.findViewById(R.id.source_house).getVisibility());
        shadowOf(pickup).clickMenuItem(R.id.action_confirm);
        assertEquals("true", prefs.getText("public_place"));
        assertEquals("47.4045", prefs.getText("from_lat"));

        // The "act" extra set to "to" makes the search fill the destination, so the confirm below
        // writes the to_ keys instead of the from_ ones.
        FindSource search = Robolectric.buildActivity(FindSource.class,
                new Intent(RuntimeEnvironment.getApplication(), FindSource.class).putExtra("act", "to")).setup().get();
        DetailSource destination = pick(search, "аэро");
        assertEquals(View.GONE, destination.findViewById(R.id.source_apart).getVisibility());
        assertEquals(View.GONE, destination.findViewById(R.id.source_comment).getVisibility());
        shadowOf(destination).clickMenuItem(R.id.action_confirm);
        assertEquals("Аэропорт Платов", prefs.getText("to_street"));
        assertEquals("47.4939", prefs.getText("to_lat"));
        assertEquals("39.9247", prefs.getText("to_lon"));
        Address saved = stored().get(0);
        // A public place is stored with "public_place" as its place city and with the coordinates
        // of its point.
        assertEquals("public_place 47.4939", saved.getPlacecity() + " " + saved.getLat());
    }

    @Test
    public void publicPlaceDestinationIsFlaggedAndAStreetClearsTheFlag() {
        startApp(0);
        Intent to = new Intent(RuntimeEnvironment.getApplication(), FindSource.class).putExtra("act", "to");
        // The same intent is used for both searches, so only the picked result decides the flag: a
        // public place sets it to "true" and a street resets it to "false".
        shadowOf(pick(Robolectric.buildActivity(FindSource.class, to).setup().get(), "аэро")).clickMenuItem(R.id.action_confirm);
        assertEquals("true", prefs.getText("public_place_to"));
        shadowOf(pick(Robolectric.buildActivity(FindSource.class, to).setup().get(), "пуш")).clickMenuItem(R.id.action_confirm);
        assertEquals("false", prefs.getText("public_place_to"));
    }

    @Test
    public void addedAddressIsListedAndChosenAsThePickupWithoutBeingStoredTwice() {
        MainActivity main = startApp(0);
        main.findViewById(R.id.main_myadress).performClick();
        SourceList empty = next(main, SourceList.class);
        // The list starts empty on a fresh install.
        assertEquals(0, ((ListView) empty.findViewById(R.id.source_list)).getCount());
        EditSource edit = add(empty, "Новочеркасск", "Московская", "5");
        SourceList list = next(edit, SourceList.class);
        assertEquals("row 0\ntext: Московская, 5\nНовочеркасск\n", Ui.dump(list.findViewById(R.id.source_list)));

        main.findViewById(R.id.main_myadress).performClick();
        SourceList chooser = next(main, SourceList.class);
        // In the chooser opened from the main screen, a tap on a saved address opens DetailSource
        // already filled in, not EditSource.
        row((ListView) chooser.findViewById(R.id.source_list), 0).findViewById(R.id.btn_source).performClick();
        DetailSource details = next(chooser, DetailSource.class);
        assertEquals("Новочеркасск, Московская", text(details, R.id.detail_title1));
        assertEquals("5", text(details, R.id.source_house));
        shadowOf(details).clickMenuItem(R.id.action_confirm);
        assertEquals("5", prefs.getText("from_house"));
        // Confirming an address that is already saved adds no second copy to the table.
        assertEquals(1, stored().size());
    }

    @Test
    public void favouriteSurvivesAnEditAndDeleteRemovesTheAddress() {
        SourceList list = editList();
        add(list, "Новочеркасск", "Московская", "5");
        add(list, "Новочеркасск", "Пушкинская", "12");
        // Rebuilt so that the list shows both additions.
        list = editList();
        ListView rows = (ListView) list.findViewById(R.id.source_list);
        // newest first
        assertEquals("row 0\ntext: Пушкинская, 12\nНовочеркасск\nrow 1\ntext: Московская, 5\nНовочеркасск\n", Ui.dump(rows));
        View moskovskaya = row(rows, 1);
        // Ticking the box writes the favourite flag to the table at once, without a confirm.
        moskovskaya.findViewById(R.id.box_source).performClick();
        assertEquals("true", stored().get(1).getFavorite());

        moskovskaya.findViewById(R.id.btn_source).performClick();
        EditSource edit = next(list, EditSource.class);
        assertEquals("Московская", text(edit, R.id.source_street));
        type(edit, R.id.source_house, "10");
        shadowOf(edit).clickMenuItem(R.id.action_confirm);
        Address edited = stored().get(1);
        // Editing the house keeps the favourite flag set earlier.
        assertEquals("Московская 10 true", edited.getStreet() + " " + edited.getHouse() + " " + edited.getFavorite());
        list = next(edit, SourceList.class);
        View row = row((ListView) list.findViewById(R.id.source_list), 1);
        assertTrue(((CheckBox) row.findViewById(R.id.box_source)).isChecked());

        row.findViewById(R.id.btn_source).performClick();
        edit = next(list, EditSource.class);
        ArrayList<View> delete = new ArrayList<>();
        // The delete button is found by its label text in the window's view tree.
        edit.getWindow().getDecorView().findViewsWithText(delete, edit.getString(R.string.text_btn_delete_source),
                View.FIND_VIEWS_WITH_TEXT);
        delete.get(0).performClick();
        assertEquals(1, stored().size());
        assertEquals("Пушкинская", stored().get(0).getStreet());
        next(edit, SourceList.class);
    }

    @Test
    public void newAddressWithoutStreetOrAlreadySavedIsNotStored() {
        SourceList list = editList();
        // A street of a single space counts as empty, so the screen stays open and nothing is
        // stored.
        EditSource edit = add(list, "Новочеркасск", " ", "5");
        assertNull(shadowOf(edit).getNextStartedActivity());
        assertEquals(0, stored().size());
        add(list, "Новочеркасск", "Московская", "5");
        // The second identical address is not stored, so the count stays at one.
        add(list, "Новочеркасск", "Московская", "5");
        assertEquals(1, stored().size());
    }
}
