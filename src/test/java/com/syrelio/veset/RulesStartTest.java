/*
 * Checks four rules used at start-up. MainActivity shows its connection dialog again when the date
 * in DbDate is over 12 hours old or unreadable, even with connectionChecked set. CitySaver saves
 * the only stored city with its place and broadcasts setPositionAnimation. CharsEscapingClass
 * keeps a reply from its first brace or makes it empty. HashMD5 returns lower-case hex.
 */
package com.syrelio.veset;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.syrelio.veset.connection_processing.CharsEscapingClass;
import com.syrelio.veset.db.DbCity;
import com.syrelio.veset.db.DbDate;
import com.syrelio.veset.helper.CitySaver;
import com.syrelio.veset.helper.HashMD5;
import com.syrelio.veset.models.City;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rules the start rests on: MainActivity's 12-hour check, the one-city save, the reply cleaning, the hash. */
public class RulesStartTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * 12 × 3600 × 1000 = 43,200,000 ms.
     */
    private static final long TWELVE_HOURS = 12 * 3600 * 1000L;

    /** Whether a start with the flag already set (a live process) shows the connection check, for this stored date. */
    private boolean checkShownWithStoredDate(String date) {
        new DbDate(context).update(date);
        // Setting the static flag makes the start look like one in a process that already ran the
        // check, so only the stored date can bring the dialog back.
        MainActivity.connectionChecked = true;
        // Only create() runs. Pending fragment transactions are then executed so that a dialog
        // committed in onCreate can be found by its tag.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag("connectionDialog") != null;
    }

    @Test
    public void theCheckComesBackOnlyOnceTheStoredDateIsOlderThan12HoursOrUnreadable() {
        // Adds the row that each later update overwrites.
        new DbDate(context).add("");
        long now = System.currentTimeMillis();
        // One minute short of 12 hours gives no dialog; one minute past 12 hours, or an empty
        // date, gives the dialog.
        assertEquals(false, checkShownWithStoredDate(String.valueOf(now - TWELVE_HOURS + 60000)));
        assertEquals(true, checkShownWithStoredDate(String.valueOf(now - TWELVE_HOURS - 60000)));
        assertEquals(true, checkShownWithStoredDate(""));
    }

    @Test
    public void theOnlyCityIsSavedWithItsPlaceAndTheMapIsToldToMove() {
        City city = new City();
        city.setName("Шахты");
        city.setCityId("7");
        // CitySaver takes the place from this JSON: lat becomes custom_city_lat and lon becomes
        // custom_city_lon.
        city.setJson("{\"id\":\"7\",\"cityName\":\"Шахты\",\"lat\":47.7085,\"lon\":40.2159}");
        new DbCity(context).Add(city);
        List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The receiver reads the latitude when the broadcast arrives, so the check proves
                // it was stored before the broadcast was sent.
                heard.add(prefs.getText("custom_city_lat"));
            }
        }, new IntentFilter("setPositionAnimation"));

        new CitySaver(context).saveSelectedCity();
        Ui.waitFor(() -> !heard.isEmpty());
        assertEquals("Шахты", prefs.getText("custom_city"));
        // The only city is stored at position 0 with its id.
        assertEquals("0", prefs.getText("city_position"));
        assertEquals("7", prefs.getText("city_id"));
        assertEquals("40.2159", prefs.getText("custom_city_lon"));
        assertEquals("[47.7085]", heard.toString());
    }

    @Test
    public void repliesKeepWhatFollowsTheFirstBraceOrBecomeEmpty() {
        // The byte-order mark and the warning line before the first brace are dropped, and the
        // trailing newline is kept. A reply with no brace becomes "".
        assertEquals("{\"result\":{\"id\":1}}\n", new CharsEscapingClass("\uFEFFwarning: x\n{\"result\":{\"id\":1}}\n").getString());
        assertEquals("{\"result\":1}", new CharsEscapingClass("{\"result\":1}").getString());
        assertEquals("", new CharsEscapingClass("<html>502 Bad Gateway</html>").getString());
    }

    @Test
    public void hashesAreMd5InLowerHexPaddedTo32Chars() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashMD5.getHash("abc"));
        // This expected hash begins with a zero, so it checks that the hex is padded to 32
        // characters.
        assertEquals("02e74f10e0327ad868d138f2b4fdd6f0", HashMD5.getHash("27"));
    }
}
