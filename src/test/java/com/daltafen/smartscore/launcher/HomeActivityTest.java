/*
 * Checks HomeActivity under Robolectric: auto-launch into WebActivity when URL mode is stored, a
 * toast and no navigation when the stored package cannot be found, and the PIN dialog in front of
 * SettingsActivity. Each test writes preferences through Prefs before building the activity,
 * because the activity reads them during setup. The enterPin helper drives the dialog from button
 * to result and reports which activity, if any, was started.
 */
package com.daltafen.smartscore.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void autoLaunchOpensWebActivityInUrlMode() {
        Prefs.get(RuntimeEnvironment.getApplication()).edit().putString("mode", "URL")
                .putString("url", "http://127.0.0.1:1/").putBoolean("autoLaunch", true).apply();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Auto-launch queues WebActivity, yet HomeActivity has still built its screen with the
        // "Åbn SmartScore" button.
        assertEquals(WebActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(TestViews.find(home, "Åbn SmartScore"));
    }

    @Test
    public void openWithMissingPackageToastsAndStays() {
        Prefs.get(RuntimeEnvironment.getApplication()).edit().putString("package", "dk.findes.ikke").apply();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestViews.click(home, "Åbn SmartScore");
        assertEquals("Pakken kunne ikke findes: dk.findes.ikke", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void pinOpensSettingsOnlyWithStoredDefaultOrMasterCode() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With no stored PIN, both "1380" and "9821" open settings, while "1111" and an empty code
        // start nothing, and "1111" shows "Forkert pinkode".
        assertEquals(SettingsActivity.class.getName(), enterPin(home, "1380"));
        assertEquals(SettingsActivity.class.getName(), enterPin(home, "9821"));
        assertNull(enterPin(home, "1111"));
        assertEquals("Forkert pinkode", ShadowToast.getTextOfLatestToast());
        assertNull(enterPin(home, ""));
        // Once "4242" is stored, the default "1380" no longer opens settings and only the stored
        // code does.
        Prefs.get(home).edit().putString("pin", "4242").apply();
        assertNull(enterPin(home, "1380"));
        assertEquals(SettingsActivity.class.getName(), enterPin(home, "4242"));
    }

    /**
     * Opens the dialog with the "Indstillinger" button, types pin into the dialog's EditText and
     * presses the positive button. It returns the started activity's class name, or null. Reading
     * the next started activity also consumes it, so each call sees only its own result.
     */
    private static String enterPin(HomeActivity home, String pin) {
        TestViews.click(home, "Indstillinger");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText(pin);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main thread before the started activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
