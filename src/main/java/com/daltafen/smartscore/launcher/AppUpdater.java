/*
 * Checks a server endpoint for newer builds of this app and of a second, remote-control package,
 * and installs them silently through a root shell. maybeCheck allows one check per hour and runs
 * checkOne for each app on a background thread, guarded by the shared sBusy flag. checkOne asks
 * the endpoint, downloads the APK into the cache directory, and rejects it unless its own version
 * code is higher than the installed one and its package name and signatures match. An update to
 * this app that arrives while a game is active is parked in sPendingSelfApk, and a later
 * maybeCheck call installs it once no game is running.
 */
package com.daltafen.smartscore.launcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * Auto-OTA til kiosk-appen (denne) og remote-appen (com.hmdm.control), styret
 * via SmartScore-API'et.
 *
 * Højst en gang i timen (eller tvunget): tjek om /api/kiosk/update har en
 * nyere version til appen. Findes den: download APK'en til cache og
 * installér den lydløst via root (`cat apk | pm install -r -d -S`, med
 * fallback via en kopi i /data/local/tmp). Alt kører på en baggrundstråd.
 */
public class AppUpdater {

    /**
     * Log tag, also used by installApk to write the shell output it captured.
     */
    private static final String TAG = "SSKioskOTA";
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long CHECK_INTERVAL_MS = 60L * 60L * 1000L;
    /**
     * Sent as the app query parameter. SELF_APP also selects the game-deferral path in checkOne
     * and names the cache and temp files.
     */
    private static final String SELF_APP = "kiosk";
    private static final String REMOTE_APP = "remote";

    public static final String REMOTE_PKG = "com.hmdm.control";

    /**
     * Elapsed-realtime of the last check that started. A value of 0 means no check has run yet or
     * one was forced, and maybeCheck then skips the interval test.
     */
    private static volatile long sLastCheckMs = 0L;
    /**
     * Set under the maybeCheck lock before a worker thread starts, and cleared in that worker's
     * finally block, so a call made while a worker runs returns without starting another.
     */
    private static volatile boolean sBusy = false;

    /** En opdatering der afventer et spil — installeres så snart idle igen. */
    private static volatile String sPendingSelfApk = null;
    /**
     * Version code read from the deferred APK. It is compared again with the installed version
     * when the install finally happens.
     */
    private static volatile int sPendingSelfVc = 0;

    /** Tvunget tjek uanset timer. */
    public static void forceCheck(Context context) {
        // Resetting the timestamp only lifts the hourly limit. If a worker is still running,
        // maybeCheck returns without starting a new check.
        sLastCheckMs = 0L;
        maybeCheck(context);
    }

    /** Tjekker højst én gang i timen. */
    public static synchronized void maybeCheck(final Context ctx) {
        if (ctx == null) return;
        // The worker threads keep the application context rather than the caller's context.
        final Context app = ctx.getApplicationContext();
        // Har vi en opdatering der ventede på et spil — og er der nu idle, så installér.
        if (sPendingSelfApk != null && !Prefs.isGameActiveFresh(app) && !sBusy) {
            // This branch returns early without touching sLastCheckMs, so this call makes no
            // version check; the next call after the install does.
            sBusy = true;
            new Thread(new Runnable() {
                @Override public void run() {
                    try { installPendingSelf(app); } catch (Throwable ignore) { } finally { sBusy = false; }
                }
            }).start();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Example: last check at 10,000 ms and now at 3,000,000 ms gives 2,990,000, which is less
        // than 3,600,000, so the call returns.
        if (sLastCheckMs != 0L && now - sLastCheckMs < CHECK_INTERVAL_MS) return;
        if (sBusy) return;
        // The timestamp is stored before the worker starts, so a failed check also waits a full
        // hour before it runs again.
        sLastCheckMs = now;
        sBusy = true;

        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Both apps are checked one after the other on the same thread. checkOne
                    // catches its own failures, so a failure for this app still lets the remote
                    // app be checked.
                    checkOne(app, SELF_APP, app.getPackageName());
                    checkOne(app, REMOTE_APP, REMOTE_PKG);
                } catch (Throwable t) {
                    // Opdatering må ALDRIG vælte kiosk-appen.
                } finally {
                    sBusy = false;
                }
            }
        }).start();
    }

    /**
     * Runs one update pass for a single app, logging and swallowing every failure. A package that
     * is not installed reports version 0, so any positive server version counts as newer.
     */
    private static void checkOne(Context ctx, String app, String pkg) {
        try {
            int current = versionCodeOf(ctx, pkg);
            String base = LocationReporter.reportBase(ctx);
            // The query carries the URL-encoded device id, the app key and the installed version
            // code.
            String url = base + "/api/kiosk/update?deviceId=" + enc(LocationReporter.androidId(ctx))
                    + "&app=" + app + "&vc=" + current;
            String resp = httpGet(url);
            // An update is offered only when the body contains the exact text "update":true with
            // no spaces. A failed request or any other body ends the pass.
            if (resp == null || resp.indexOf("\"update\":true") < 0) return;
            String apkUrl = jsonStr(resp, "url");
            int serverVc = jsonInt(resp, "versionCode");
            if (apkUrl == null || apkUrl.length() == 0) return;
            // A positive server version that is no higher than the installed one stops the pass
            // before download. A missing or zero versionCode lets the download go ahead, and the
            // APK's own code decides below.
            if (serverVc <= current && serverVc > 0) return;

            // Byg fuld URL hvis serveren gav stien
            String full = apkUrl.startsWith("http") ? apkUrl : base + apkUrl;
            // Each app downloads to one fixed cache file, so a new download overwrites the
            // previous file for that app.
            File apk = download(ctx, full, app);
            if (apk == null) {
                Log.w(TAG, "OTA " + app + ": download fejlede");
                return;
            }
            // Sanity-check: downloadet APK skal faktisk have højere versionCode
            // end den installerede app.
            int apkVc = archiveVersionCode(ctx, apk.getAbsolutePath());
            if (apkVc <= 0 || apkVc <= current) {
                Log.w(TAG, "OTA " + app + ": ugyldig apkVc=" + apkVc + " (installeret " + current + ")");
                apk.delete();
                return;
            }
            // APK'en skal være samme pakke og signeret med samme certifikat
            // som den installerede app.
            if (!sameSigner(ctx, apk.getAbsolutePath(), pkg)) {
                Log.w(TAG, "OTA " + app + ": pakke/signatur matcher ikke " + pkg);
                apk.delete();
                return;
            }
            // Spil i gang? Så installér ikke denne app nu — gem opdateringen og
            // installér den så snart idle. Remote-appen installeres uanset.
            if (SELF_APP.equals(app) && Prefs.isGameActiveFresh(ctx)) {
                // The earlier pending file is deleted only when it sits at another path. When the
                // path is the same, the new download has already replaced it.
                if (sPendingSelfApk != null && !sPendingSelfApk.equals(apk.getAbsolutePath())) {
                    try { new File(sPendingSelfApk).delete(); } catch (Throwable ignore) { }
                }
                sPendingSelfApk = apk.getAbsolutePath();
                sPendingSelfVc = apkVc;
                Log.i(TAG, "OTA self udskudt (spil i gang) vc " + current + "->" + apkVc);
                return;
            }
            // Reached for the remote app at any time, and for this app only when no game is
            // active.
            installApk(ctx, app, apk, current, apkVc);
        } catch (Throwable t) {
            Log.w(TAG, "OTA fejl", t);
        }
    }

    /** Installér en opdatering der havde ventet på et spil (kun self). */
    private static void installPendingSelf(Context ctx) {
        // The pending fields are read and then cleared before installing, so a failed install is
        // not retried from the same file.
        String path = sPendingSelfApk;
        if (path == null) return;
        File apk = new File(path);
        int current = versionCodeOf(ctx, ctx.getPackageName());
        int apkVc = sPendingSelfVc;
        sPendingSelfApk = null;
        sPendingSelfVc = 0;
        // The file may have vanished, or the installed version may have caught up in the meantime.
        // Example: pending 42 with 42 installed means the file is deleted and nothing is
        // installed.
        if (!apk.exists() || apkVc <= current) {
            try { apk.delete(); } catch (Throwable ignore) { }
            return;
        }
        installApk(ctx, SELF_APP, apk, current, apkVc);
    }

    /** Silent install via rod. */
    private static void installApk(Context ctx, String app, File apk, int current, int apkVc) {
        // Install via cat+pipe: `cat fil | pm install -r -d -S <size>`. Fejler det, kopieres
        // APK'en til /data/local/tmp og installeres derfra. Output til logcat ([SSKioskOTA]).
        long size = apk.length();
        // In the command, pm install -r replaces the existing app, -d allows a lower version code,
        // and -S gives the byte count read from stdin. If the piped install fails, the part after
        // || copies the APK into /data/local/tmp, makes it world-readable, restores its SELinux
        // label, installs from that path and removes the copy.
        final String src = apk.getAbsolutePath();
        final String tmp = "/data/local/tmp/ota-" + app + ".apk";
        final StringBuilder out = new StringBuilder();
        // Every output line from the root shell is collected into out, so the whole result goes
        // into one log entry.
        RootUtil.run(Collections.singletonList(
            "cat \"" + src + "\" | pm install -r -d -S " + size
                + " || { cp \"" + src + "\" " + tmp + "; chmod 644 " + tmp + "; "
                + "restorecon " + tmp + " 2>/dev/null; pm install -r -d " + tmp + "; rm -f " + tmp + "; }"),
            new RootUtil.Line() {
                @Override public void onLine(String line) { out.append(line).append('\n'); }
            });
        Log.i(TAG, "OTA " + app + " (vc " + current + "->" + apkVc + ") size=" + size + ":\n" + out);
        // The cached APK is deleted whatever the outcome, because the shell output is only logged
        // and never checked.
        try { apk.delete(); } catch (Throwable ignore) { }
    }

    /**
     * Returns 0 when the package is missing or the lookup throws. On API 28 and later, the cast of
     * the long version code keeps only its low 32 bits.
     */
    private static int versionCodeOf(Context ctx, String pkg) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(pkg, 0);
            if (Build.VERSION.SDK_INT >= 28) return (int) pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Throwable t) { return 0; }
    }

    /** versionCode fra en downloadet APK-fil, eller 0 hvis APK'en er ubrugelig/korrupt. */
    private static int archiveVersionCode(Context ctx, String path) {
        try {
            // Reads the manifest of the APK file without installing it. A file that cannot be
            // parsed yields null and so returns 0.
            PackageInfo pi = ctx.getPackageManager().getPackageArchiveInfo(path, 0);
            if (pi == null) return 0;
            if (Build.VERSION.SDK_INT >= 28) return (int) pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Throwable t) { return 0; }
    }

    /** true hvis APK-filen er pakken pkg og signeret som den installerede udgave af pkg. */
    private static boolean sameSigner(Context ctx, String path, String pkg) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            // An APK built for any other package name is rejected before its signatures are looked
            // at.
            if (archive == null || !pkg.equals(archive.packageName)) return false;
            PackageInfo installed;
            try {
                installed = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                // When pkg is not installed there is no signer to compare against, so the file is
                // accepted.
                return true;
            }
            Signature[] a = archive.signatures;
            Signature[] b = installed.signatures;
            if (a == null || b == null || a.length == 0 || b.length == 0) return false;
            // Compared as sets, so order does not matter, but both sides must hold exactly the
            // same certificates.
            return new HashSet<Signature>(Arrays.asList(a)).equals(new HashSet<Signature>(Arrays.asList(b)));
        } catch (Throwable t) { return false; }
    }

    /**
     * Streams the response to a fixed cache file per app. It returns null on a non-2xx status, on
     * any exception, or when the file ends up empty.
     */
    private static File download(Context ctx, String urlStr, String app) {
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // Allows 15 s to connect and 60 s between reads, which suits large APK bodies.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            // Integer division by 100 keeps only the status class. Example: 404 / 100 = 4, which
            // is not 2, so the result is null.
            if (code / 100 != 2) return null;
            File out = new File(ctx.getCacheDir(), "ota-" + app + ".apk");
            in = conn.getInputStream();
            fos = new FileOutputStream(out);
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            fos.flush(); fos.close(); in.close();
            // Opens read permission to all users, not only the app's own uid.
            try { out.setReadable(true, false); } catch (Throwable ignore) { }
            // A zero-length file is treated the same as a failed download.
            return out.length() > 0 ? out : null;
        } catch (Throwable t) {
            return null;
        } finally {
            if (fos != null) try { fos.close(); } catch (Throwable ignore) { }
            if (in != null) try { in.close(); } catch (Throwable ignore) { }
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignore) { }
        }
    }

    /**
     * Returns the body of a 2xx response as text, or null on any other status or error. Connect
     * and read each time out after 8 s.
     */
    private static String httpGet(String urlStr) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            int code = conn.getResponseCode();
            if (code / 100 != 2) return null;
            in = conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) sb.append(new String(buf, 0, n, "UTF-8"));
            in.close();
            return sb.toString();
        } catch (Throwable t) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignore) { }
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignore) { }
        }
    }

    /**
     * If encoding throws, the raw string is used unchanged.
     */
    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Throwable t) { return s; }
    }

    /**
     * Finds the first "key", then the next colon, and returns the text between the next two double
     * quotes, with no escape handling. Example: {"url":"/a.apk"} yields /a.apk.
     */
    private static String jsonStr(String json, String key) {
        try {
            String needle = "\"" + key + "\"";
            int idx = json.indexOf(needle);
            if (idx < 0) return null;
            int colon = json.indexOf(':', idx + needle.length());
            if (colon < 0) return null;
            int q1 = json.indexOf('"', colon + 1);
            if (q1 < 0) return null;
            int q2 = json.indexOf('"', q1 + 1);
            if (q2 < 0) return null;
            return json.substring(q1 + 1, q2);
        } catch (Throwable t) { return null; }
    }

    /**
     * Skips spaces after the colon and parses the run of digits that follows. Example:
     * "versionCode": 57, yields 57. A quoted or negative value yields 0, and so does a number too
     * large for an int, because parseInt throws.
     */
    private static int jsonInt(String json, String key) {
        try {
            String needle = "\"" + key + "\"";
            int idx = json.indexOf(needle);
            if (idx < 0) return 0;
            int colon = json.indexOf(':', idx + needle.length());
            if (colon < 0) return 0;
            int i = colon + 1;
            while (i < json.length() && json.charAt(i) == ' ') i++;
            int s = i;
            while (i < json.length() && Character.isDigit(json.charAt(i))) i++;
            // No digits at all, as with null or true, means 0.
            if (i == s) return 0;
            return Integer.parseInt(json.substring(s, i));
        } catch (Throwable t) { return 0; }
    }
}
