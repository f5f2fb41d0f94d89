/*
 * Builds a one-line, pipe-separated text summary of device and app health: WiFi signal, uplink
 * validation, device and app uptime, RAM, free storage, battery and thermal state. snapshot calls
 * one helper per section, and each helper returns its own fallback text (or -1, or null for
 * thermal) on any exception. captureLogcatToDiag runs logcat through the root shell on a
 * background thread, writes the result into the diagnostic log and then triggers an upload.
 */
package com.daltafen.smartscore.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;

import java.util.Collections;

/**
 * Sundhedssnapshot af enhed + app.
 *
 * Alle sektioner er try/catch-isolerede: en enkelt fejlende sensor må aldrig
 * vælte snapshottet.
 */
public final class DiagInfo {

    /** App-start i SystemClock.elapsedRealtime-tid (statisk klasse-init kører ved første brug). */
    static final long APP_START_ELAPSED = SystemClock.elapsedRealtime();

    /**
     * Private constructor, since the class only holds static helpers.
     */
    private DiagInfo() {}

    /**
     * Device uptime is elapsedRealtime itself, which counts time since boot. The thermal part is
     * left out when thermal returns null, below API 29 or without a power service.
     */
    public static String snapshot(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append(wifi(ctx));
        sb.append(" | ").append(net(ctx));
        sb.append(" | up: enhed ").append(fmtDur(SystemClock.elapsedRealtime()))
                .append(", app ").append(fmtDur(SystemClock.elapsedRealtime() - APP_START_ELAPSED));
        sb.append(" | ").append(ram(ctx));
        sb.append(" | lager: ").append(storageFreeMb(ctx)).append(" MB fri");
        sb.append(" | ").append(battery(ctx));
        String th = thermal(ctx);
        if (th != null) sb.append(" | temp: ").append(th);
        return sb.toString();
    }

    // ── WiFi: signal i dBm + klartekst ──
    private static String wifi(Context ctx) {
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Either no WiFi service or WiFi switched off.
            if (wm == null || !wm.isWifiEnabled()) return "wifi: fra";
            WifiInfo info = wm.getConnectionInfo();
            // A network id of -1 means the device is not associated with any access point.
            if (info == null || info.getNetworkId() == -1) return "wifi: ikke forbundet";
            int rssi = info.getRssi();
            int link = info.getLinkSpeed();
            int freq = info.getFrequency();
            // 4900 MHz and above is labelled 5GHz, any lower positive frequency 2.4GHz. Example:
            // 5180 gives 5GHz and 2437 gives 2.4GHz, while 0 gives "?".
            String band = freq >= 4900 ? "5GHz" : (freq > 0 ? "2.4GHz" : "?");
            String ssid = info.getSSID();
            // The SSID comes back wrapped in quotes, which are stripped before it is shown.
            return "wifi: " + rssiLabel(rssi) + " (" + rssi + " dBm)"
                    + (link > 0 ? ", " + link + " Mbps" : "")
                    + ", " + band
                    + (ssid != null ? " " + ssid.replace("\"", "") : "");
        } catch (Throwable t) { return "wifi: ?"; }
    }

    /**
     * Buckets in steps of 10 dBm. Example: -60 is below -55 but at least -65, so it is "god".
     * Anything below -85, such as -90, is "elendig".
     */
    private static String rssiLabel(int r) {
        if (r >= -55) return "udmærket";
        if (r >= -65) return "god";
        if (r >= -75) return "middel";
        if (r >= -85) return "svag";
        return "elendig";
    }

    // ── Uplink: kan vi faktisk nå internettet, og hvordan ──
    private static String net(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "net: ?";
            Network an = cm.getActiveNetwork();
            // With no active network, or no capabilities for it, the result is "net: ingen".
            NetworkCapabilities caps = an != null ? cm.getNetworkCapabilities(an) : null;
            if (caps == null) return "net: ingen";
            // VALIDATED is set when the system's own connectivity probe reached the internet over
            // this network.
            boolean validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            // The first matching transport wins, checked in the order wifi, ethernet, cellular.
            String via = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                    : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet"
                    : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "mobil" : "andet";
            return "net: " + via + (validated ? " (internet ok)" : " (INGEN internet-validering)");
        } catch (Throwable t) { return "net: ?"; }
    }

    // ── RAM: fri + total + lav-hukommelse-flag ──
    private static String ram(Context ctx) {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Bytes are converted to whole megabytes by integer division.
            long free = mi.availMem / (1024 * 1024);
            long total = mi.totalMem / (1024 * 1024);
            return "RAM: " + free + "/" + total + " MB fri" + (mi.lowMemory ? " ⚠ LAV" : "");
        } catch (Throwable t) { return "RAM: ?"; }
    }

    private static long storageFreeMb(Context ctx) {
        try {
            // Free space on the filesystem that holds the app's files directory. On failure it
            // returns -1, which is shown as "-1 MB fri".
            StatFs sf = new StatFs(ctx.getFilesDir().getPath());
            return sf.getAvailableBytes() / (1024 * 1024);
        } catch (Throwable t) { return -1; }
    }

    // ── Batteri: niveau + oplader-status ──
    private static String battery(Context ctx) {
        try {
            // Passing a null receiver returns the last sticky battery broadcast without
            // registering anything.
            Intent bi = ctx.getApplicationContext().registerReceiver(
                    null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bi == null) return "batt: ?";
            int level = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = bi.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int status = bi.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
            // Scales the raw level to percent. Example: level 45 on scale 50 gives 90. A missing
            // level or a zero scale shows "?".
            int pct = level >= 0 && scale > 0 ? (level * 100 / scale) : -1;
            return "batt: " + (pct >= 0 ? pct + "%" : "?") + (charging ? " (lader)" : "");
        } catch (Throwable t) { return "batt: ?"; }
    }

    // ── Termisk status (Android 10+) ──
    private static String thermal(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT < 29) return null;
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return null;
            int st = pm.getCurrentThermalStatus();
            switch (st) {
                case PowerManager.THERMAL_STATUS_NONE: return "normal";
                case PowerManager.THERMAL_STATUS_LIGHT: return "let varm";
                case PowerManager.THERMAL_STATUS_MODERATE: return "moderat";
                case PowerManager.THERMAL_STATUS_SEVERE: return "⚠ ALVORLIG";
                case PowerManager.THERMAL_STATUS_CRITICAL: return "⚠ KRITISK";
                case PowerManager.THERMAL_STATUS_EMERGENCY: return "⚠ NØD";
                case PowerManager.THERMAL_STATUS_SHUTDOWN: return "⚠ NEDLUKNING";
                // Any status code without a case is printed as its number.
                default: return "status " + st;
            }
        } catch (Throwable t) { return null; }
    }

    /**
     * Formats milliseconds as days and hours, hours and minutes, or minutes. Example: 93,784,000
     * ms is 93,784 s, which is 1 day with 7,384 s left, or 2 hours, so the result is "1d 2t".
     * Anything under a minute prints "0m".
     */
    private static String fmtDur(long ms) {
        long s = ms / 1000;
        long d = s / 86400; s %= 86400;
        long h = s / 3600; s %= 3600;
        long m = s / 60;
        if (d > 0) return d + "d " + h + "t";
        if (h > 0) return h + "t " + m + "m";
        return m + "m";
    }

    /**
     * Tag et logcat-udsnit (warnings og derover) på en baggrundstråd, læg det
     * i diag-loggen og upload det med det samme.
     */
    public static void captureLogcatToDiag(final Context ctx, final int lines, final String reason) {
        // The caller is not blocked, and any failure, including in logging or upload, is
        // swallowed.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final StringBuilder sb = new StringBuilder();
                    // *:W = alle tags på warning og derover.
                    RootUtil.run(Collections.singletonList(
                            "logcat -d -v time -t " + lines + " *:W"),
                            new RootUtil.Line() { @Override public void onLine(String line) {
                                // Drops null lines and lines that begin with __rc= from the
                                // captured output.
                                if (line == null || line.indexOf("__rc=") == 0) return;
                                sb.append(line).append('\n');
                                // Output is capped at 60,000 characters. Once the cap is reached,
                                // each later line is appended and then cut off, so only the
                                // earliest output is kept.
                                if (sb.length() > 60000) sb.setLength(60000);
                            } });
                    // The entry is framed by header and footer lines that name the reason and the
                    // requested line count.
                    DiagLog.log(ctx, "logcat",
                            "===== logcat ved " + reason + " (sidste " + lines + " linjer) =====\n"
                            + sb + "===== logcat slut =====");
                    // Upload med det samme.
                    DiagUploader.uploadNow(ctx);
                } catch (Throwable ignore) {}
            }
        }).start();
    }
}
