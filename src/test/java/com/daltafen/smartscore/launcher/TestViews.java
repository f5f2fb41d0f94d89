/*
 * Walk an activity's view tree depth-first and act on views by their visible text, as a user
 * would. click and await also run the main looper, so UI work posted to the main thread has
 * happened before the caller looks.
 */
package com.daltafen.smartscore.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Finds views by their text, as a user does. */
final class TestViews {

    /**
     * Depth-first and pre-order: a matching parent is added before its children. Results go into
     * out, which is also returned, so pass a new list for each search.
     */
    static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    static TextView find(Activity a, String text) {
        for (TextView t : all(a.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            // Exact text match, first hit in tree order; await matches on contains instead.
            if (t.getText().toString().equals(text)) return t;
        }
        throw new AssertionError("no view with text " + text);
    }

    static void click(Activity a, String text) {
        find(a, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until a text containing text shows (work on other threads posts it). */
    static void await(Activity a, String text) throws InterruptedException {
        // Up to 200 rounds with 50 ms sleeps, about 10 s, before failing.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (TextView t : all(a.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
                if (t.getText().toString().contains(text)) return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("never shown: " + text);
    }
}
