package com.syrelio.veset;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.syrelio.veset.helper.AppPreferences;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The base of the tests that drive the screens: the stand-in server runs, and each test starts
 * from a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AppPreferences prefs;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Before
    public void freshInstall() {
        // The static flag outlives a test in the same JVM. Resetting it makes every test go
        // through the start-up check again.
        MainActivity.connectionChecked = false;
        prefs = new AppPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the app as a user does: the start-up check, the city load, then the city at this index chosen. */
    protected MainActivity startApp(int city) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The city dialog appears only after the cities load, so the test waits first for the
        // fragment and then for its dialog.
        Ui.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("cityDialog") != null);
        DialogFragment cityDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("cityDialog");
        Ui.waitFor(() -> cityDialog.getDialog() != null);
        RadioGroup cities = (RadioGroup) cityDialog.getDialog().findViewById(R.id.radiogroup2);
        ((RadioButton) cities.getChildAt(city)).setChecked(true);
        Ui.waitFor(() -> true);
        return activity;
    }

    /** Builds and shows the activity that `from` started last, checking its class. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from Robolectric's record, so a second call
        // for the same start returns null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // The started intent is passed on so that its extras reach the new screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
