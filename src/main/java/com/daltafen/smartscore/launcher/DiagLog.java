package com.daltafen.smartscore.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Diagnoselog: tidsstemplede linjer i en fil i appens files-mappe, trådsikkert, med loft på størrelsen. */
public final class DiagLog {

    static final String FILE = "diag.log";
    private static final long MAX_BYTES = 512 * 1024;
    /** Antal gange loggen er startet forfra i denne proces. */
    static int sRestarts = 0;

    private DiagLog() {}

    public static synchronized void log(Context ctx, String tag, String msg) {
        try {
            File f = new File(ctx.getApplicationContext().getFilesDir(), FILE);
            // Over loftet: start forfra, og DiagUploader sender den nye fil fra begyndelsen.
            if (f.length() > MAX_BYTES) {
                f.delete();
                sRestarts++;
                Prefs.get(ctx).edit().putLong(DiagUploader.KEY_SENT, 0L).apply();
            }
            String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            FileOutputStream out = new FileOutputStream(f, true);
            out.write((ts + " [" + tag + "] " + msg + "\n").getBytes("UTF-8"));
            out.close();
        } catch (Throwable ignore) { }
    }
}
