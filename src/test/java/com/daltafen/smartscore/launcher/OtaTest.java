/*
 * Exercises AppUpdater's over-the-air path: an HTTP server started by reflection from the class
 * ApiStandIn serves signed APKs from a temporary data folder, forceCheck or maybeCheck runs a
 * check, and the tests wait for its outcome on the "SSKioskOTA" log tag. An install shows as the
 * "installs" file under the directory named by SS_DEVICE_STATE, whose first space-separated word
 * is the installed file's path. Test archives are built with aapt against a fixed framework-res
 * path and signed with jarsigner using a keystore made in setUp, so the host needs aapt and the
 * JDK tools.
 */
package com.daltafen.smartscore.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** OTA update through the API stand-in, installed by root on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArchiveSigners.class)
public class OtaTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Deleted in setUp, so its existence after a check means an install happened during that test.
     */
    private final File installs = new File(System.getenv("SS_DEVICE_STATE"), "installs");
    /**
     * JDK bin directory of the running JVM, prefixed to keytool and jarsigner.
     */
    private final String java = System.getProperty("java.home") + "/bin/";
    private HttpServer server;
    private File data;

    @Before
    public void setUp() throws Exception {
        installs.delete();
        data = tmp.newFolder();
        new File(data, "apk").mkdirs();
        // Port 0 lets the system pick a free port; that port then goes into the "url" preference
        // so the app's checks reach this server, which serves files from data.
        server = (HttpServer) Class.forName("ApiStandIn").getMethod("start", int.class, File.class).invoke(null, 0, data);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        Prefs.get(app).edit().putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").apply();
        // One RSA key, alias "k" and password "secret", that apk() uses to sign every archive of
        // the test; each test gets a new keystore in its own temporary folder.
        run(java + "keytool", "-genkeypair", "-keystore", tmp.getRoot() + "/ks.p12", "-storepass", "secret",
                "-alias", "k", "-keyalg", "RSA", "-dname", "CN=test", "-validity", "30");
    }

    @After
    public void tearDown() { server.stop(0); }

    @Test
    public void higherRemoteAppIsDownloadedAndInstalledByRoot() throws Exception {
        File apk = apk("remote-3.apk", AppUpdater.REMOTE_PKG, 3);
        AppUpdater.forceCheck(app);
        awaitLog("Success");
        // The installed file's bytes must equal the served APK byte for byte.
        File installed = new File(Files.readString(installs.toPath()).split(" ")[0]);
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(installed.toPath()));
    }

    @Test
    public void archiveNotHigherOrOfAnotherPackageIsNotInstalled() throws Exception {
        // versionCode 0 under the remote package must be refused, logged as "ugyldig apkVc=0".
        apk("remote-3.apk", AppUpdater.REMOTE_PKG, 0);
        AppUpdater.forceCheck(app);
        awaitLog("ugyldig apkVc=0");
        Thread.sleep(500);  // the first check ends
        // kiosk: the host caches a parsed archive by its path (the cache file of each app)
        apk("kiosk-4.apk", "com.example.other", 4);
        AppUpdater.forceCheck(app);
        // A higher version under another package is refused on the package/signature check, and
        // neither archive of this test leads to an install.
        awaitLog("pakke/signatur matcher ikke");
        assertFalse(installs.exists());
    }

    @Test
    public void selfUpdateWaitsForTheGameAndInstallsAfter() throws Exception {
        File apk = apk("kiosk-5.apk", app.getPackageName(), 5);
        // Gives the installed app the same signatures as the update archive, so the self-update
        // gets as far as the game check.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0).signatures;
        // While a game is marked active the self-update is logged as deferred and nothing is
        // installed; after the flag is cleared, maybeCheck installs it.
        Prefs.setGameActive(app, true);
        AppUpdater.forceCheck(app);
        awaitLog("OTA self udskudt");
        Thread.sleep(500);
        assertFalse(installs.exists());
        Prefs.setGameActive(app, false);
        AppUpdater.maybeCheck(app);
        // The message awaitLog returns becomes the assertion's message.
        assertTrue(awaitLog("Success"), installs.exists());
    }

    /** A signed APK of pkg with versionCode vc in the stand-in's data, built by the host's aapt. */
    private File apk(String name, String pkg, int vc) throws Exception {
        // Writes a manifest holding only the package and versionCode, packages it with aapt into
        // data/apk/name so the server can serve it, then signs it in place with key "k".
        File dir = tmp.newFolder();
        Files.writeString(new File(dir, "AndroidManifest.xml").toPath(),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                        + "\" android:versionCode=\"" + vc + "\"><application/></manifest>");
        File apk = new File(data, "apk/" + name);
        run("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        run(java + "jarsigner", "-keystore", tmp.getRoot() + "/ks.p12", "-storepass", "secret", apk.getPath(), "k");
        return apk;
    }

    /**
     * Stderr is merged into stdout and read in full before waitFor, so output cannot fill the pipe
     * while the test waits. A nonzero exit fails the test with the command and its output.
     */
    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new AssertionError(String.join(" ", cmd) + ": " + out);
    }

    /**
     * Polls the "SSKioskOTA" log up to 100 times, 100 ms apart, about 10 s, returning the first
     * message containing text. Any message logged earlier in the same test also matches.
     */
    private static String awaitLog(String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SSKioskOTA")) {
                if (item.msg.contains(text)) return item.msg;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("never logged " + text);
    }
}
