/*
 * Robolectric tests that press SettingsActivity buttons by label and check the results. They check
 * recents disable flags and power_button_show values recorded in files under the SS_DEVICE_STATE
 * directory, sent broadcast actions, and the system UI flags of HomeActivity and WebActivity.
 */
package com.daltafen.smartscore.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** System bars: in-app immersive, youngfeel broadcasts, recents and power button on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BarsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File state = new File(System.getenv("SS_DEVICE_STATE"));
    private SettingsActivity settings;

    @Before
    public void setUp() {
        // Removes the recorded files so each test's awaitFile sees only its own write.
        new File(state, "disable-flags").delete();
        new File(state, "settings/system/power_button_show").delete();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void recentsToggleSendsAndClearsTheDisableFlag() throws Exception {
        // The label shows the current state, FRA while off, so this click turns hiding on. The TIL
        // click below turns it off, which leaves an empty flag list.
        TestViews.click(settings, "Skjul recents/task-knap:  FRA");
        assertEquals("recents", awaitFile("disable-flags"));
        new File(state, "disable-flags").delete();
        TestViews.click(settings, "Skjul recents/task-knap:  TIL");
        assertEquals("", awaitFile("disable-flags"));
    }

    @Test
    public void youngfeelButtonsSendTheirBroadcasts() {
        TestViews.click(settings, "Skjul topbjælken nu");
        TestViews.click(settings, "Vis bundbjælken nu");
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) sent.add(i.getAction());
        // The recorded broadcasts must be exactly these two, in click order.
        assertEquals(List.of(VendorBars.ACTION_HIDE_STATUS, VendorBars.ACTION_SHOW_NAV), sent);
    }

    @Test
    public void powerButtonByRootWithoutWritePermissionElseDirectly() throws Exception {
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        TestViews.click(settings, "Fjern power-knappen");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Without the write grant, the dialog's neutral button takes the root path. Idling the
        // main looper runs the pending work before the file is read.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", awaitFile("settings/system/power_button_show"));

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // With the grant, the value is written directly and checked through Settings.System and
        // the toast.
        TestViews.click(settings, "Vis power-knappen");
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "power_button_show"));
        assertEquals("Power-knappen vises", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeAndWebActivityHideTheChosenBars() {
        Prefs.setHideTop(app, true);
        TestNet.setOnline(app, true);
        for (Class<? extends Activity> c : List.of(HomeActivity.class, WebActivity.class)) {
            int flags = Robolectric.buildActivity(c).setup().get().getWindow().getDecorView().getSystemUiVisibility();
            assertTrue(c.getSimpleName(), (flags & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
            // Only hideTop is set, so navigation must stay visible.
            assertEquals(0, flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    private void setWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private String awaitFile(String f) throws Exception {
        File file = new File(state, f);
        // Waits up to 100 × 50 ms for the file, plus 50 ms for the write to finish. A file that
        // never appears makes readAllBytes throw.
        for (int i = 0; i < 100 && !file.exists(); i++) Thread.sleep(50);
        Thread.sleep(50);
        return new String(Files.readAllBytes(file.toPath())).trim();
    }
}
