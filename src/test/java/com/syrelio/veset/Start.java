package com.syrelio.veset;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part, for the README's start command: starts the stand-in server, launches the
 * manifest's launcher activity under Robolectric, lets the start-up check and the city load run,
 * and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The server must be up before the activity runs its check.
        TestServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Stops waiting once the check is closed or not yet shown, is offering a retry, or the
        // city dialog has opened. Each of these is a state worth printing.
        Ui.waitFor(() -> {
            DialogFragment check = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("connectionDialog");
            return check == null || check.getDialog() == null || !check.getDialog().isShowing()
                    || check.getDialog().findViewById(R.id.dialogCheckBtn).getVisibility() == View.VISIBLE
                    || activity.getSupportFragmentManager().findFragmentByTag("cityDialog") != null;
        });
        Ui.waitFor(() -> true);
        System.out.println("=== screen ===");
        System.out.println(Ui.dump(activity.getWindow().getDecorView()));
        // A dialog has its own window, outside the activity's decor view, so it is printed
        // separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog ===");
            System.out.println(Ui.dump(dialog.getWindow().getDecorView()));
        }
    }
}
