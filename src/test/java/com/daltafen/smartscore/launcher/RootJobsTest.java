/*
 * Drives SettingsActivity's root buttons, and RootUtil.run directly, against a rooted-device
 * environment on the PATH whose commands record their effects as files under SS_DEVICE_STATE.
 * setUp deletes those record files before building the activity, so each assertion reads only what
 * the current test wrote. Buttons are clicked by label, and the test waits for the text the
 * activity shows when a job ends.
 */
package com.daltafen.smartscore.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Root jobs of SettingsActivity on the rooted-device stand-in (put on the PATH by the build). */
@RunWith(RobolectricTestRunner.class)
public class RootJobsTest {

    private final File state = new File(System.getenv("SS_DEVICE_STATE"));
    private SettingsActivity settings;

    @Before
    public void setUp() {
        // These are the files the tests read; a file left by an earlier test would let a check
        // pass without the job running.
        for (String f : new String[]{"grants", "home-activity", "timezone", "settings/global/auto_time_zone"}) {
            new File(state, f).delete();
        }
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void grantViaRootRecordsThreeGrants() throws Exception {
        TestViews.click(settings, "Giv via root (pm grant)");
        TestViews.await(settings, "Kamera + lokation givet (root)");
        // Each grant is one line in the record, so three lines mean three grants.
        assertEquals(3, read("grants").split("\n").length);
    }

    @Test
    public void danishTimezoneAndHomeViaRoot() throws Exception {
        TestViews.click(settings, "Sæt dansk tidszone (root)");
        // "__rc=0" on screen reports that the root script ended with exit code 0.
        TestViews.await(settings, "__rc=0");
        assertEquals("0", read("settings/global/auto_time_zone"));
        assertEquals("Europe/Copenhagen", read("timezone"));
        TestViews.click(settings, "Sæt som startskærm via root");
        TestViews.await(settings, "__rc=0");
        assertEquals("com.daltafen.smartscore.launcher/.HomeActivity", read("home-activity"));
    }

    @Test
    public void failingCommandStopsTheScriptAndReportsFalse() {
        List<String> out = new ArrayList<>();
        // "false" fails, so "echo never" never runs, run returns false, and the only output line
        // is "__rc=1"; a script of one succeeding command returns true.
        assertFalse(RootUtil.run(Arrays.asList("false", "echo never"), out::add));
        assertEquals(Arrays.asList("__rc=1"), out);
        assertTrue(RootUtil.run(Arrays.asList("echo ok"), out::add));
    }

    /**
     * Trimmed so a trailing newline in the record does not affect the comparison.
     */
    private String read(String f) throws Exception {
        return new String(Files.readAllBytes(new File(state, f).toPath())).trim();
    }
}
