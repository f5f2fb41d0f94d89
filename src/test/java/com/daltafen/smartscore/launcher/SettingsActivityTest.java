/*
 * Covers SettingsActivity's form and buttons: saving and opening WebActivity, resetting the PIN,
 * asking for runtime permissions, storing every field with "Gem", picking a launchable app from a
 * dialog, and opening system settings screens. Buttons are found by label through TestViews and
 * text fields by hint through field. Results are read back from the Prefs SharedPreferences or
 * from the intents the activity started. addLauncherApp registers launcher entries with the shadow
 * package manager before the activity is built, so its app list sees them.
 */
package com.daltafen.smartscore.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.text.InputType;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void saveAndOpenStartsWebActivityInUrlMode() {
        // An unreachable local URL is enough, because only the started intent is checked.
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
        // The reset stores an empty string instead of removing the key, since getString returns ""
        // and not the null default; HomeActivityTest shows "1380" accepted when no PIN is stored.
        assertEquals("", Prefs.get(app).getString("pin", null));
    }

    @Test
    public void askForCameraAndLocationUsesRequest3001AndToastsADenial() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestViews.click(s, "Giv kamera + lokation nu");
        // Only the first requested permission is denied; the other entries stay 0, which is
        // PERMISSION_GRANTED, and one denial is enough for the "Nogle tilladelser blev afvist"
        // toast.
        String[] asked = shadowOf(s).getLastRequestedPermission().requestedPermissions;
        assertEquals(3001, shadowOf(s).getLastRequestedPermission().requestCode);
        int[] results = new int[asked.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        s.onRequestPermissionsResult(3001, asked, results);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nogle tilladelser blev afvist"));
    }

    @Test
    public void gemStoresModePackageUrlAutoLaunchAndNewPin() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestViews.click(s, "WebView (URL)");
        // Entered with surrounding spaces, stored trimmed as "dk.pakke".
        field(s, "fx dk.smartscore.tv eller com.android.chrome").setText(" dk.pakke ");
        EditText url = field(s, "https://portal.example");
        url.setText("http://127.0.0.1:2/");
        // Masking with TYPE_MASK_CLASS drops variation and flag bits, so this checks only that the
        // URL field is a plain text field.
        assertEquals(InputType.TYPE_CLASS_TEXT, url.getInputType() & InputType.TYPE_MASK_CLASS);
        field(s, "Ny pinkode (tal) — tom = uændret").setText("5555");
        // The toggle shows "FRA" before the click; one click turns auto-launch on, stored as true.
        TestViews.click(s, "Auto-åbn ved start:  FRA");
        TestViews.click(s, "Gem");
        SharedPreferences p = Prefs.get(app);
        // All five stored values joined into one string, so a failure shows every field at once.
        assertEquals("URL dk.pakke http://127.0.0.1:2/ true 5555", p.getString("mode", null) + " " + p.getString("package", null)
                + " " + p.getString("url", null) + " " + p.getBoolean("autoLaunch", false) + " " + p.getString("pin", null));
    }

    @Test
    public void pickAppListsLaunchableAppsByLabelAndFillsThePackage() {
        // Registered in reverse order, "Zeta" then "alfa". "alfa" must still come first, so the
        // list is sorted by label without regard to case, since a case-sensitive order puts 'Z'
        // before 'a'. Each item reads label, newline, package, and choosing item 1 fills in
        // "a.zeta".
        addLauncherApp("a.zeta", "Zeta");
        addLauncherApp("b.alfa", "alfa");
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestViews.click(s, "Vælg app fra listen");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("alfa\nb.alfa", shadowOf(d).getItems()[0].toString());
        shadowOf(d).clickOnItem(1);
        assertEquals("a.zeta", field(s, "fx dk.smartscore.tv eller com.android.chrome").getText().toString());
    }

    @Test
    public void systemScreenButtonsOpenAndroidSettingsAndHomeSettings() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestViews.click(s, "⚙  Åbn Android-indstillinger");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
        TestViews.click(s, "Sæt denne app som startskærm");
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
    }

    /**
     * nonLocalizedLabel supplies the label without resources; the entry is tied to a MAIN intent
     * with the LAUNCHER category.
     */
    private void addLauncherApp(String pkg, String label) {
        ResolveInfo ri = new ResolveInfo();
        ri.nonLocalizedLabel = label;
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    /**
     * Returns the first EditText in the tree whose hint equals hint; a null hint becomes "null"
     * through String.valueOf, so it matches nothing. Fails the test when no field matches.
     */
    private static EditText field(SettingsActivity s, String hint) {
        for (EditText e : TestViews.all(s.getWindow().getDecorView(), EditText.class, new ArrayList<>())) {
            if (hint.equals(String.valueOf(e.getHint()))) return e;
        }
        throw new AssertionError("no field " + hint);
    }
}
