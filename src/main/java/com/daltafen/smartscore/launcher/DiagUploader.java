/*
 * Uploads the unsent tail of the diagnostics log to the API's diag endpoint on a background
 * thread. The byte offset already delivered is kept in preferences under KEY_SENT and moves
 * forward only after a 2xx reply, so a failed upload is retried from the same place. Reads take
 * the DiagLog.class lock that DiagLog.log also holds. Its restart counter and offset reset keep
 * the offset pointing into the current file. maybe throttles timed calls, and uploadNow runs one
 * upload at a time with one queued rerun.
 */
package com.daltafen.smartscore.launcher;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

/** Sender diagnoseloggens endnu ikke sendte linjer til API'et; markeres sendt kun ved 2xx. */
public final class DiagUploader {

    private static final long INTERVAL_MS = 5L * 60L * 1000L;
    private static final long FAST_INTERVAL_MS = 30L * 1000L;
    static final String KEY_SENT = "diagSentBytes";

    private static final AtomicBoolean sBusy = new AtomicBoolean(false);
    private static final AtomicBoolean sAgain = new AtomicBoolean(false);
    private static volatile long sLastUploadMs = 0L;

    private DiagUploader() {}

    public static void maybeUpload(Context ctx) { maybe(ctx, INTERVAL_MS); }

    /** Hurtig kadence mens overvågning er aktiv. */
    public static void maybeUploadFast(Context ctx) { maybe(ctx, FAST_INTERVAL_MS); }

    private static void maybe(Context ctx, long interval) {
        // Zero means no upload has started in this process, so the first timed call always goes
        // through. For example, with FAST_INTERVAL_MS a call 29 s after the last start is skipped
        // and one at 30 s proceeds.
        if (sLastUploadMs != 0L && SystemClock.elapsedRealtime() - sLastUploadMs < interval) return;
        uploadNow(ctx);
    }

    public static void uploadNow(Context ctx) {
        final Context app = ctx.getApplicationContext();
        // Kaldt under en upload: én upload mere bagefter, stadig én ad gangen.
        sAgain.set(true);
        if (!sBusy.compareAndSet(false, true)) return;
        // Stamped only when a new thread starts, not on the queued rerun.
        sLastUploadMs = SystemClock.elapsedRealtime();
        new Thread(new Runnable() {
            @Override public void run() {
                do {
                    sAgain.set(false);
                    // sAgain is cleared before the upload reads the file, so a call arriving later
                    // causes one more pass that picks up lines logged meanwhile. Failures are
                    // swallowed and leave the offset unchanged.
                    try { upload(app); } catch (Throwable ignore) { } finally { sBusy.set(false); }
                } while (sAgain.get() && sBusy.compareAndSet(false, true));
            }
        }).start();
    }

    private static void upload(Context app) throws Exception {
        long sent = Prefs.get(app).getLong(KEY_SENT, 0L);
        byte[] chunk;
        int restarts;
        synchronized (DiagLog.class) {
            restarts = DiagLog.sRestarts;
            File f = new File(app.getFilesDir(), DiagLog.FILE);
            // Loggen er startet forfra siden sidst: alt i den er nyt.
            if (f.length() < sent) sent = 0L;
            if (f.length() == sent) return;
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            // Example: with offset 100 and a file length of 250, bytes 100 to 249 are read (150
            // bytes), and the stored offset becomes 250 after a 2xx.
            chunk = new byte[(int) (f.length() - sent)];
            raf.seek(sent);
            raf.readFully(chunk);
            raf.close();
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(LocationReporter.reportBase(app)
                + "/api/kiosk/diag?deviceId=" + URLEncoder.encode(LocationReporter.androidId(app), "UTF-8"))
                .openConnection();
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(chunk);
            out.close();
            // Startede loggen forfra under upload'en, gælder offsettet ikke den nye fil.
            if (conn.getResponseCode() / 100 == 2) synchronized (DiagLog.class) {
                if (restarts == DiagLog.sRestarts) Prefs.get(app).edit().putLong(KEY_SENT, sent + chunk.length).apply();
            }
        } finally {
            conn.disconnect();
        }
    }
}
