package com.syrelio.veset;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests and the launcher need of the screen: waiting on it and reading it. */
public final class Ui {

    /** Runs the main looper, with the background tasks on their own threads, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses the wall clock rather than the looper's clock, because the background
        // threads run in real time.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // idleFor moves Robolectric's main-looper clock on by 50 ms and runs whatever falls
            // due. The condition is checked only after that, so even a condition that already
            // holds costs one idle step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the screen");
            }
            try {
                // This real sleep gives the background threads time to post their results to the
                // main looper before the next idle.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The visible texts of a view tree, one a line, buttons and fields marked. */
    public static String dump(View view) {
        StringBuilder out = new StringBuilder();
        dump(view, out);
        return out.toString();
    }

    private static void dump(View view, StringBuilder out) {
        // An invisible or gone view hides its whole subtree, because its children are never
        // visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof EditText ? "field" : view instanceof Button ? "button" : "text";
            out.append(kind).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each row is built fresh from the adapter with no recycled view, so rows that are
                // off screen are dumped too, each after its own "row i" line.
                dump(list.getAdapter().getView(i, null, list), out.append("row ").append(i).append('\n'));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
