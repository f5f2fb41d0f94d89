/*
 * Sends a JSON status report to the API's report endpoint. It carries the Android id, the last
 * licence key, the versions of this app and of AppUpdater.REMOTE_PKG, and the newest last-known
 * location when permitted. Each send runs on its own thread and only logs its outcome to DiagLog.
 * maybeReport limits sends to one per REPORT_INTERVAL_MS, while reportNow always sends. reportBase
 * and androidId also address the requests of DiagUploader and MdmManager.
 */
package com.daltafen.smartscore.launcher;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Melder enhedens id, licensnøgle, placering og app-versioner til SmartScore-API'et. */
public final class LocationReporter {

    private static final long REPORT_INTERVAL_MS = 30L * 60L * 1000L;
    private static volatile long sLastReportMs = 0L;

    private LocationReporter() {}

    /** scheme://host[:port] fra den konfigurerede URL, uden skråstreg til sidst. */
    public static String reportBase(Context ctx) {
        Uri u = Uri.parse(Prefs.url(ctx));
        String base = u.getScheme() + "://" + u.getHost();
        return u.getPort() > 0 ? base + ":" + u.getPort() : base;
    }

    public static String androidId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Installeret version som tekst, eller "ikke installeret". */
    public static String pkgVersion(Context ctx, String pkg) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(pkg, 0);
            // getLongVersionCode exists from API 28, and older releases fall back to the int
            // versionCode. For example, versionName 1.0 with code 1 gives "1.0 (1)", and a missing
            // package ends in the catch.
            long vc = Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
            return pi.versionName + " (" + vc + ")";
        } catch (Throwable t) { return "ikke installeret"; }
    }

    /** Melder højst hver halve time. */
    public static void maybeReport(Context ctx) {
        long now = SystemClock.elapsedRealtime();
        if (sLastReportMs != 0L && now - sLastReportMs < REPORT_INTERVAL_MS) return;
        // Stamped before sending, so a failed report also waits the full interval. The zero start
        // value lets the first call in a process through.
        sLastReportMs = now;
        reportNow(ctx);
    }

    public static void reportNow(Context ctx) {
        final Context app = ctx.getApplicationContext();
        // No busy guard: every call starts its own thread and request.
        new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection conn = null;
                try {
                    JSONObject body = new JSONObject();
                    body.put("deviceId", androidId(app));
                    body.put("licenseKey", Prefs.lastLicenseKey(app));
                    body.put("appVersion", pkgVersion(app, app.getPackageName()));
                    body.put("remoteVersion", pkgVersion(app, AppUpdater.REMOTE_PKG));
                    Location loc = lastLocation(app);
                    // Without a location, the lat, lng and accuracy keys are left out.
                    if (loc != null) {
                        body.put("lat", loc.getLatitude());
                        body.put("lng", loc.getLongitude());
                        body.put("accuracy", loc.getAccuracy());
                    }
                    conn = (HttpURLConnection) new URL(reportBase(app) + "/api/kiosk/report").openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    // Any response code, error codes included, is only logged, and nothing is
                    // retried.
                    DiagLog.log(app, "report", "rapport sendt: HTTP " + conn.getResponseCode());
                } catch (Throwable t) {
                    DiagLog.log(app, "report", "rapport fejlede: " + t);
                } finally {
                    if (conn != null) try { conn.disconnect(); } catch (Throwable ignore) { }
                }
            }
        }).start();
    }

    /** Sidst kendte placering, kun når lokationstilladelsen er givet. */
    private static Location lastLocation(Context ctx) {
        // Either the fine or the coarse permission is enough; with neither, the result is null.
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Only enabled providers are asked, and the fix with the newest getTime wins regardless of
        // accuracy.
        for (String p : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(p);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }
}
