/*
 * Typed getters and setters over one private SharedPreferences file, each with its own default for
 * an absent key. Setters use apply, so new values are visible in memory at once while the disk
 * write happens later. The game flag is stored with a wall-clock timestamp and counts only while
 * that timestamp is recent.
 */
package com.daltafen.smartscore.launcher;

import android.content.Context;
import android.content.SharedPreferences;

/** Alle gemte indstillinger i én SharedPreferences-fil. */
public final class Prefs {

    /** Spil-flaget gælder kun så længe WebActivity har sat det for nylig (den poller hvert 20s). */
    private static final long GAME_FRESH_MS = 90_000L;

    private Prefs() {}

    public static SharedPreferences get(Context ctx) {
        return ctx.getSharedPreferences("smartscore_launcher", Context.MODE_PRIVATE);
    }

    /**
     * Null when never set, so callers put the literal first when comparing.
     */
    public static String mode(Context ctx) { return get(ctx).getString("mode", null); }
    public static String pkg(Context ctx) { return get(ctx).getString("package", ""); }
    /**
     * Empty by default. LocationReporter.reportBase derives the API address from this value.
     */
    public static String url(Context ctx) { return get(ctx).getString("url", ""); }
    public static boolean autoLaunch(Context ctx) { return get(ctx).getBoolean("autoLaunch", false); }

    public static boolean hideTop(Context ctx) { return get(ctx).getBoolean("hideTop", false); }
    public static boolean hideBottom(Context ctx) { return get(ctx).getBoolean("hideBottom", false); }
    public static boolean hideRecent(Context ctx) { return get(ctx).getBoolean("hideRecent", false); }
    public static boolean vendorBarsAuto(Context ctx) { return get(ctx).getBoolean("vendorBarsAuto", false); }
    public static void setHideTop(Context ctx, boolean v) { get(ctx).edit().putBoolean("hideTop", v).apply(); }
    public static void setHideBottom(Context ctx, boolean v) { get(ctx).edit().putBoolean("hideBottom", v).apply(); }
    public static void setHideRecent(Context ctx, boolean v) { get(ctx).edit().putBoolean("hideRecent", v).apply(); }
    public static void setVendorBarsAuto(Context ctx, boolean v) { get(ctx).edit().putBoolean("vendorBarsAuto", v).apply(); }

    public static String lastLicenseKey(Context ctx) { return get(ctx).getString("lastLicenseKey", ""); }
    public static void setLastLicenseKey(Context ctx, String key) { get(ctx).edit().putString("lastLicenseKey", key).apply(); }

    public static void setGameActive(Context ctx, boolean active) {
        get(ctx).edit().putBoolean("gameActive", active).putLong("gameActiveAt", System.currentTimeMillis()).apply();
    }

    /**
     * True only if the flag is set and its timestamp is under 90 s old. For example, set at t, it
     * reads true at t+60 s and false at t+100 s. An absent timestamp of 0 counts as stale.
     */
    public static boolean isGameActiveFresh(Context ctx) {
        SharedPreferences p = get(ctx);
        return p.getBoolean("gameActive", false)
                && System.currentTimeMillis() - p.getLong("gameActiveAt", 0L) < GAME_FRESH_MS;
    }

    public static boolean monitorActive(Context ctx) { return get(ctx).getBoolean("monitorActive", false); }
    public static void setMonitorActive(Context ctx, boolean v) { get(ctx).edit().putBoolean("monitorActive", v).apply(); }

    public static String apuppetSession(Context ctx) { return get(ctx).getString("apuppetSession", ""); }
    public static String apuppetPin(Context ctx) { return get(ctx).getString("apuppetPin", ""); }
    /**
     * Defaults to AppUpdater.REMOTE_PKG, the same value setApuppet stores for a null or empty
     * package.
     */
    public static String apuppetPkg(Context ctx) { return get(ctx).getString("apuppetPkg", AppUpdater.REMOTE_PKG); }
    /**
     * A null session or pin is stored as an empty string, so these keys never hold null.
     */
    public static void setApuppet(Context ctx, String session, String pin, String pkg) {
        get(ctx).edit().putString("apuppetSession", session == null ? "" : session)
                .putString("apuppetPin", pin == null ? "" : pin)
                .putString("apuppetPkg", pkg == null || pkg.isEmpty() ? AppUpdater.REMOTE_PKG : pkg).apply();
    }
}
