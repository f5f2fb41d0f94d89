/*
 * Robolectric tests that run the report, diagnostics upload and MDM poll against a local
 * HttpServer started from the ApiStandIn class, which keeps what it receives under a temporary
 * data folder. The device id is set to dev1 so received files are named after it. Each test polls
 * those files with await because the jobs run on their own threads.
 */
package com.daltafen.smartscore.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Report, diagnostics upload and MDM poll against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private File data;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder();
        // The stand-in is a single-file program in the unnamed package.
        server = (HttpServer) Class.forName("ApiStandIn").getMethod("start", int.class, File.class).invoke(null, 0, data);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        pointAt(server.getAddress().getPort());
    }

    @After
    public void tearDown() { server.stop(0); }

    @Test
    public void reportCarriesLicenceKeyAndVersions() throws Exception {
        Prefs.setLastLicenseKey(app, "KEY-42");
        LocationReporter.reportNow(app);
        // The assertion expects appVersion and remoteVersion side by side, in the order reportNow
        // adds them.
        String report = await(() -> read("reports/dev1.jsonl"), "KEY-42");
        assertTrue(report, report.contains("\"appVersion\":\"1.0 (1)\",\"remoteVersion\":\"ikke installeret\""));
    }

    @Test
    public void diagLinesAreSentOnceKeptWhenTheUploadFailsAndACallDuringItUploadsAgain() throws Exception {
        DiagLog.log(app, "t", "first");
        await(() -> { DiagUploader.uploadNow(app); return read("diag/dev1.log"); }, "first");
        DiagLog.log(app, "t", "second");
        try (ServerSocket hang = new ServerSocket(0)) {  // accepts nothing: the upload waits, then fails
            pointAt(hang.getLocalPort());
            // This upload stays busy on the silent socket, so the call below only sets the rerun
            // flag. The rerun then reads the restored URL.
            DiagUploader.uploadNow(app);
            Thread.sleep(1000);
            pointAt(server.getAddress().getPort());
            DiagUploader.uploadNow(app);
        }
        String log = await(() -> read("diag/dev1.log"), "second");
        // Counts occurrences. The failed upload must not advance the offset, and the rerun must
        // start after the first line, so first appears exactly once.
        assertEquals(log, 1, log.split("first", -1).length - 1);
    }

    @Test
    public void aRestartedLogIsSentFromItsStart() throws Exception {
        DiagLog.log(app, "t", "first");
        DiagUploader.uploadNow(app);
        await(() -> read("diag/dev1.log"), "first");
        // Appending 600 KiB pushes the file past DiagLog's 512 KiB limit, so the next log call
        // deletes the file and resets the sent offset.
        Files.write(new File(app.getFilesDir(), DiagLog.FILE).toPath(), new byte[600 * 1024], StandardOpenOption.APPEND);
        DiagLog.log(app, "t", "restarted");
        // The new file is already longer than the old 30-byte offset, so only DiagLog's reset, not
        // the shorter-file check, makes the upload start at byte 0.
        DiagLog.log(app, "t", "grown past the old offset");
        DiagUploader.uploadNow(app);
        String log = await(() -> read("diag/dev1.log"), "grown");
        assertTrue(log.contains("restarted"));
    }

    @Test
    public void timedUploadsWaitForTheirInterval() throws Exception {
        DiagLog.log(app, "t", "first");
        DiagUploader.uploadNow(app);
        await(() -> read("diag/dev1.log"), "first");
        DiagLog.log(app, "t", "fast");
        // Gives the previous upload thread time to clear its busy flag. Otherwise the next call
        // would only queue a rerun, and that rerun would upload regardless of the interval.
        Thread.sleep(500);
        DiagUploader.maybeUploadFast(app);
        Thread.sleep(1000);
        assertFalse(read("diag/dev1.log").contains("fast"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        DiagUploader.maybeUploadFast(app);
        await(() -> read("diag/dev1.log"), "fast");
        DiagLog.log(app, "t", "normal");
        Thread.sleep(500);
        // 30 s after the fast upload is below the 5 min interval, so maybeUpload skips. After 5
        // more minutes the gap is 5 min 30 s, and it sends.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        DiagUploader.maybeUpload(app);
        Thread.sleep(1000);
        assertFalse(read("diag/dev1.log").contains("normal"));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        DiagUploader.maybeUpload(app);
        await(() -> read("diag/dev1.log"), "normal");
    }

    @Test
    public void mdmPollStoresSettingsAndRunsCommandsOnce() throws Exception {
        new File(data, "mdm").mkdirs();
        Files.writeString(new File(data, "mdm/dev1.json").toPath(),
                "{\"monitorActive\":true,\"apuppetSession\":\"S-9\",\"apuppetPin\":\"321\"}");
        Files.writeString(new File(data, "mdm/dev1.commands").toPath(), "update\nreboot\n");
        MdmManager.poll(app);
        // reboot is the last command, so its log line means the poll has handled everything.
        await(() -> read(new File(app.getFilesDir(), DiagLog.FILE)), "ukendt kommando: reboot");
        assertTrue(Prefs.monitorActive(app));
        assertEquals("S-9", Prefs.apuppetSession(app));
        assertEquals("321", Prefs.apuppetPin(app));
        // An emptied commands file shows each command is handed out only once.
        assertEquals("", read("mdm/dev1.commands"));
    }

    private void pointAt(int port) {
        Prefs.get(app).edit().putString("url", "http://127.0.0.1:" + port + "/").apply();
    }

    private String read(String f) throws Exception { return read(new File(data, f)); }

    private static String read(File file) throws Exception {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    /**
     * Retries up to 100 times, 100 ms apart (about 10 s), and returns the first content containing
     * text.
     */
    private static String await(Callable<String> read, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            String s = read.call();
            if (s.contains(text)) return s;
            Thread.sleep(100);
        }
        throw new AssertionError("never got " + text);
    }
}
