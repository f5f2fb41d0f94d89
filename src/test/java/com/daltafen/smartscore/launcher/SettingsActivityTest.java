package com.daltafen.smartscore.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void saveAndOpenStartsWebActivityInUrlMode() {
        Prefs.get(app).edit().putString("mode", "URL").putString("url", "http://127.0.0.1:1/").apply();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestViews.click(s, "Gem og åbn SmartScore nu");
        assertEquals(WebActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetPinStoresEmptySoHomeFallsBackTo1380() {
        Prefs.get(app).edit().putString("pin", "4242").apply();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestViews.click(s, "Nulstil til standard (1380)");
        assertEquals("", Prefs.get(app).getString("pin", null));
    }

    @Test
    public void askForCameraAndLocationUsesRequest3001() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestViews.click(s, "Giv kamera + lokation nu");
        assertEquals(3001, shadowOf(s).getLastRequestedPermission().requestCode);
    }
}
