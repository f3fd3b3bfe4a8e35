/*
 * Runs MainActivity's start-up under Robolectric and checks each path of the connection check: a
 * full load of cities and tariffs, the city choice, no network, no server, a failed load, and a
 * second start. Each test launches the activity, then uses Ui.waitFor to wait until the
 * "connectionDialog" fragment is gone, shows an expected screen text, or the "cityDialog" fragment
 * appears. It then reads what the app stored in DbCity, DbTariff, DbDate and prefs. Failures are
 * made by removing the shadow's active network, or by sending HTTP through a proxy port with no
 * listener; the @After hook undoes the proxy.
 */
package com.syrelio.veset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;

import com.syrelio.veset.db.DbCity;
import com.syrelio.veset.db.DbDate;
import com.syrelio.veset.db.DbTariff;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/** The start-up check with its failure states, and the city choice. */
public class StartUpTest extends AppTest {
    /**
     * Built on the application context, so these read the same databases the activity writes.
     */
    private final DbDate dbDate = new DbDate(RuntimeEnvironment.getApplication());
    private final DbCity dbCity = new DbCity(RuntimeEnvironment.getApplication());
    /**
     * Set by launch or by startApp; checkClosed and cityDialog read it, so they need one of those
     * calls first.
     */
    private MainActivity activity;

    /**
     * The proxy settings are JVM-wide system properties, so they must be cleared after each test
     * or the next test's requests also fail. failedCityLoadStoresNoDateAndRetryLoads also calls
     * this in the middle of the test so its retry gets through.
     */
    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    /** Requests to hosts other than these go to a proxy that is not there, so they fail as with the server down. */
    private static void failRequestsExceptTo(String... hosts) throws Exception {
        // Binding port 0 gets a free port. Closing the socket at once leaves nothing listening
        // there, so every proxied connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setProperty("http.proxyHost", "localhost");
        // The hosts are joined with "|", as http.nonProxyHosts expects. With no hosts every
        // request goes to the dead proxy; a listed host is reached directly.
        System.setProperty("http.nonProxyHosts", String.join("|", hosts));
    }

    /** Starts the app; the check runs at once and, when it passes, closes its dialog. */
    private DialogFragment launch() {
        // setup() runs the activity through create, start and resume, which starts the check. The
        // fragment looked up afterwards may already be gone if the check passed quickly.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("connectionDialog");
    }

    private void waitForShown(DialogFragment dialog, String screen) {
        // Compares the whole dump, so the wait ends only when the message and the exact set and
        // order of buttons match.
        Ui.waitFor(() -> Ui.dump(dialog.getDialog().getWindow().getDecorView()).equals(screen));
    }

    /**
     * True only once the fragment has been removed from the manager, not merely hidden.
     */
    private boolean checkClosed() {
        return activity.getSupportFragmentManager().findFragmentByTag("connectionDialog") == null;
    }

    private DialogFragment cityDialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("cityDialog");
    }

    @Test
    public void startUpLoadsCitiesAndTariffsStoresTheDateAndAsksTheCity() {
        // Taken before launch, so the stored date, in milliseconds as text, must be at or after
        // this value.
        long before = System.currentTimeMillis();
        launch();
        // The fragment can be found before its Dialog exists; the later dump reads views inside
        // that Dialog, so the test waits for both.
        Ui.waitFor(() -> cityDialog() != null && cityDialog().getDialog() != null);
        assertTrue(checkClosed());
        assertEquals(2, dbCity.GetAll().size());
        assertEquals(4, new DbTariff(activity).GetAll().size());
        assertTrue(Long.parseLong(dbDate.getDate()) >= before);
        // The radio buttons appear in the order the two cities were loaded.
        assertEquals("button: Новочеркасск\nbutton: Новошахтинск\n", Ui.dump(cityDialog().getDialog().findViewById(R.id.radiogroup2)));
    }

    @Test
    public void choosingACitySavesItAndMovesTheMapThere() {
        // Position 1 in the city list maps to city id 2, Новошахтинск, as the prefs asserts below
        // show.
        activity = startApp(1);
        assertEquals("2", prefs.getText("city_id"));
        assertEquals("Новошахтинск", prefs.getText("custom_city"));
        assertEquals("1", prefs.getText("city_position"));
        assertEquals("47.7576", prefs.getText("custom_city_lat"));
        assertEquals("39.935", prefs.getText("custom_city_lon"));
        assertNull(cityDialog());
        MapController map = ((MapView) activity.findViewById(R.id.map)).getMapController();
        // Reads the map centre by converting the middle screen pixel back to coordinates, so it
        // reflects where the map actually moved.
        GeoPoint centre = map.getGeoPoint(new ScreenPoint(map.getWidth() / 2f, map.getHeight() / 2f));
        assertEquals(47.7576, centre.getLat(), 1e-6);
        assertEquals(39.935, centre.getLon(), 1e-6);
    }

    @Test
    public void withoutNetworkTheCheckOffersSettingsRetryAndQuitAndRetryLoadsOnceConnected() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The real NetworkInfo is kept in network, so it can be restored below for the retry.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        DialogFragment check = launch();
        waitForShown(check, "text: Нет подключения к интернету\nbutton: Настройки\nbutton: Проверить снова\nbutton: Выйти\n");
        check.getDialog().findViewById(R.id.dialogSettingsBtn).performClick();
        // getNextStartedActivity consumes the started intents in order, so the Quit check below
        // reads the intent that follows the settings one.
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        check.getDialog().findViewById(R.id.dialogQuitBtn).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, retry runs the whole load again and ends on the city dialog.
        check.getDialog().findViewById(R.id.dialogCheckBtn).performClick();
        Ui.waitFor(() -> cityDialog() != null);
        assertEquals(2, dbCity.GetAll().size());
    }

    @Test
    public void serverDownOffersRetryCallAndQuit() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // With no exempt hosts, every request fails as if the server were down.
        failRequestsExceptTo();
        DialogFragment check = launch();
        waitForShown(check, "text: Сервер недоступен. Попробуйте позже\nbutton: Проверить снова\nbutton: Позвонить диспетчеру\nbutton: Выйти\n");
        check.getDialog().findViewById(R.id.dialogCallBtn).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:80000000000", call.getDataString());
        // Nothing is stored when the server cannot be reached.
        assertEquals(0, dbCity.GetAll().size());
    }

    @Test
    public void failedCityLoadStoresNoDateAndRetryLoads() throws Exception {
        // Only this host gets through. The expected dialog text shows the check passes while the
        // city and tariff load fails.
        failRequestsExceptTo("www.cab-service.example");
        DialogFragment check = launch();
        waitForShown(check, "text: Не удалось загрузить города и тарифы\nbutton: Проверить снова\nbutton: Выйти\n");
        // The date stays empty after a failed load.
        assertEquals("", dbDate.getDate());
        assertNull(cityDialog());

        // Restores direct connections, so the retry below can load the cities.
        noProxy();
        check.getDialog().findViewById(R.id.dialogCheckBtn).performClick();
        Ui.waitFor(() -> cityDialog() != null);
        assertEquals(2, dbCity.GetAll().size());
    }

    @Test
    public void aSecondStartWithin12HoursLoadsNothing() {
        // A completed first start stores the load date.
        startApp(0);
        // Emptying the cities shows whether the second launch reloads them.
        dbCity.DeleteAll();
        // The static flag outlives the first activity inside this JVM; resetting it makes the
        // check run again on the next launch.
        MainActivity.connectionChecked = false; // the process was restarted
        launch();
        Ui.waitFor(this::checkClosed);
        assertEquals(0, dbCity.GetAll().size());
        assertNull(cityDialog());
    }

    @Test
    public void aStaleDateReloadsCitiesWithoutAskingTheCityAgain() {
        startApp(1);
        dbCity.DeleteAll();
        // The date is set 12 × 3600 × 1000 + 60000 = 43,260,000 ms in the past, one minute beyond
        // 12 hours.
        dbDate.update(String.valueOf(System.currentTimeMillis() - 12 * 3600 * 1000L - 60000));
        launch();
        Ui.waitFor(this::checkClosed);
        assertEquals(2, dbCity.GetAll().size());
        // The chosen city is still in prefs, so the reload does not ask for the city again.
        assertNull(cityDialog());
        assertEquals("Новошахтинск", prefs.getText("custom_city"));
    }
}
