/*
 * Tests WebActivity's work with the page and with an HTTP server started from the class
 * ApiStandIn: polling page scripts for a licence key and game flag, launching the remote app until
 * a session is known, camera capture through the file chooser, recovery and diagnostic upload
 * after a renderer crash, and location and camera grants limited to one origin. The PageScripts
 * shadow records every evaluateJavascript call with its callback, so a test answers each script as
 * the page would. setUp starts the server on a free port, points the "url" preference at it, sets
 * device ID "dev1", under which the server stores reports and diagnostics, and builds the
 * activity.
 */
package com.daltafen.smartscore.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** WebActivity's page jobs: licence and game capture, remote support, photo upload, renderer recovery. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebJobsTest.PageScripts.class)
public class WebJobsTest {

    /** Test-only: keeps every script the app runs in the page, so the test answers each as the page would. */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        /**
         * Static, so the shadow Robolectric creates and the test share one list; setUp clears it,
         * so each test starts empty.
         */
        static final List<Object[]> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Scripts are stored, not run, so no callback fires until the test invokes it.
            scripts.add(new Object[]{script, callback});
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private File data;
    private ActivityController<WebActivity> controller;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        PageScripts.scripts.clear();
        data = tmp.newFolder();
        // Port 0 lets the system pick a free port, which the "url" preference below then uses.
        server = (HttpServer) Class.forName("ApiStandIn").getMethod("start", int.class, File.class).invoke(null, 0, data);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        Prefs.get(app).edit().putString("mode", "URL")
                .putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").apply();
        TestNet.setOnline(app, true);
        // The controller is kept because a recreate puts a new activity behind it; the renderer
        // test compares controller.get() before and after.
        controller = Robolectric.buildActivity(WebActivity.class).setup();
        web = TestViews.all(controller.get().getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
    }

    @After
    public void tearDown() { server.stop(0); }

    @Test
    public void pollStoresLicenceKeyOnceAndTheGameFlag() throws Exception {
        // Values come JSON-quoted, as evaluateJavascript returns strings. After this poll the key
        // "LIC-7" is stored, the game counts as active, and the test waits up to about 10 s for
        // the key to reach the server's report file.
        poll("\"LIC-7\"", "\"1\"");
        assertEquals("LIC-7", Prefs.lastLicenseKey(app));
        assertTrue(Prefs.isGameActiveFresh(app));
        File reports = new File(data, "reports/dev1.jsonl");
        for (int i = 0; i < 100 && !read(reports).contains("LIC-7"); i++) Thread.sleep(100);
        poll("\"LIC-7\"", "\"0\"");
        assertFalse(Prefs.isGameActiveFresh(app));
        Thread.sleep(1000);
        // split with limit -1 keeps trailing empty parts, so n occurrences give n+1 parts: 2 means
        // the unchanged key was reported only once across both polls.
        assertEquals(2, read(reports).split("LIC-7", -1).length);
    }

    @Test
    public void startRemoteLaunchesTheRemoteAppUntilTheSessionIsKnown() {
        ComponentName remote = new ComponentName(AppUpdater.REMOTE_PKG, AppUpdater.REMOTE_PKG + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(remote);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(remote, launcher);

        // A "STARTREMOTE" console message from the page starts the remote app's launcher activity.
        web.getWebChromeClient().onConsoleMessage(new ConsoleMessage("STARTREMOTE", "", 0, ConsoleMessage.MessageLevel.LOG));
        assertEquals(remote, shadowOf(controller.get()).getNextStartedActivity().getComponent());
        // Once session "S-1" with pin "99" is stored, 2.5 s of looper time must produce a script
        // with __ssRemoteLink and "?session=S-1&pin=99", and no further launch of the remote app.
        Prefs.setApuppet(app, "S-1", "99", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        String last = (String) PageScripts.scripts.get(PageScripts.scripts.size() - 1)[0];
        assertTrue(last, last.contains("__ssRemoteLink") && last.contains("?session=S-1&pin=99"));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void fileChooserOffersCameraUriAndReturnsItOrNullWhenCancelled() throws Exception {
        // Camera permission and an activity handling ACTION_IMAGE_CAPTURE must both exist for the
        // chooser to carry a capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("com.camera", "com.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        List<Uri[]> got = new ArrayList<>();

        Intent chooser = choose(got);
        // The capture intent is the first initial intent; its EXTRA_OUTPUT URI must use the app's
        // ".fileprovider" authority. Writing bytes there plays the camera's part.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(app.getPackageName() + ".fileprovider", out.getAuthority());
        try (OutputStream o = app.getContentResolver().openOutputStream(out)) { o.write("jpg".getBytes()); }
        // RESULT_OK with no data returns the output URI; RESULT_CANCELED returns null to the
        // second callback.
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{out}, got.get(0));

        shadowOf(controller.get()).receiveResult(choose(got), Activity.RESULT_CANCELED, null);
        assertNull(got.get(1));
    }

    @Test
    public void rendererCrashIsUploadedWithLogcatAndTheActivityRecreated() throws Exception {
        Activity before = controller.get();
        // onRenderProcessGone must return true for a crash; after idling, the controller holds a
        // new activity.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, controller.get());
        File log = new File(data, "diag/dev1.log");  // at the API, without waiting for a timed upload
        // Polls up to about 10 s for "logcat slut", then checks the crash line and the logcat
        // header in the uploaded log.
        for (int i = 0; i < 100 && !read(log).contains("logcat slut"); i++) Thread.sleep(100);
        assertTrue(read(log).contains("render-proces CRASHEDE"));
        assertTrue(read(log).contains("===== logcat ved renderer-crash"));
    }

    @Test
    public void onlyTheConfiguredOriginGetsLocationAndCamera() {
        // Location goes only to the exact configured origin: the same host without port and
        // another host with the same port are refused. Video capture is granted to base plus "/"
        // and denied to another host. Answers are recorded in call order.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        List<Object> answers = new ArrayList<>();
        for (String origin : new String[]{base, "http://127.0.0.1", "https://other.example:" + server.getAddress().getPort()}) {
            web.getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(allow));
        }
        for (String origin : new String[]{base + "/", "http://other.example/"}) {
            web.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(origin); }
                @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                @Override public void grant(String[] resources) { answers.add(resources[0]); }
                @Override public void deny() { answers.add("deny"); }
            });
        }
        // Runs any answer the client posts to the main thread before the list is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true, false, false, PermissionRequest.RESOURCE_VIDEO_CAPTURE, "deny"), answers);
    }

    /** Runs one 20 s poll and answers the page's licence and game scripts. */
    @SuppressWarnings("unchecked")
    private void poll(String licence, String game) {
        // Clears recorded scripts and advances the looper 20 s so one poll runs. Each recorded
        // script then gets licence if it mentions "skomager_license_key", and game otherwise.
        PageScripts.scripts.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        for (Object[] s : PageScripts.scripts) {
            ((ValueCallback<String>) s[1]).onReceiveValue(((String) s[0]).contains("skomager_license_key") ? licence : game);
        }
    }

    /**
     * Opens the chooser with got::add as callback, so each outcome appends a Uri array or null;
     * returns the intent the activity started for result.
     */
    private Intent choose(List<Uri[]> got) {
        web.getWebChromeClient().onShowFileChooser(web, got::add, null);
        return shadowOf(controller.get()).getNextStartedActivityForResult().intent;
    }

    /**
     * A missing file reads as "", so polling loops may call this before the upload arrives.
     */
    private static String read(File f) throws Exception {
        return f.isFile() ? new String(Files.readAllBytes(f.toPath())) : "";
    }
}
