/*
 * Changes bars system-wide instead of per window. Status and navigation bars change through vendor
 * broadcast actions, and the recents button through a root statusbar command with a broadcast
 * fallback. The power button changes through a system setting. applyFromPrefs and
 * applyRecentFromPrefs push the stored choices, and HomeActivity calls both on resume.
 */
package com.daltafen.smartscore.launcher;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.Collections;

/** Systemvid skjulning af bjælker: youngfeel-firmwarens broadcasts (uden root), recents via root. */
public final class VendorBars {

    public static final String ACTION_HIDE_STATUS = "com.youngfeel.action.HIDE_STATUS_BAR";
    public static final String ACTION_SHOW_STATUS = "com.youngfeel.action.SHOW_STATUS_BAR";
    public static final String ACTION_HIDE_NAV = "com.youngfeel.action.HIDE_NAVIGATION_BAR";
    public static final String ACTION_SHOW_NAV = "com.youngfeel.action.SHOW_NAVIGATION_BAR";
    public static final String ACTION_HIDE_RECENT = "com.youngfeel.action.HIDE_RECENT";
    public static final String ACTION_SHOW_RECENT = "com.youngfeel.action.SHOW_RECENT";

    private VendorBars() {}

    public static void setTop(Context ctx, boolean hide) { send(ctx, hide ? ACTION_HIDE_STATUS : ACTION_SHOW_STATUS); }

    public static void setBottom(Context ctx, boolean hide) { send(ctx, hide ? ACTION_HIDE_NAV : ACTION_SHOW_NAV); }

    /** Root: 'cmd statusbar send-disable-flag recents' (tom liste viser igen); uden root youngfeel-broadcast. */
    public static void setRecentNow(final Context ctx, final boolean hide) {
        final Context app = ctx.getApplicationContext();
        // Runs off the calling thread because RootUtil.run waits for the su process to finish.
        new Thread(() -> {
            boolean ok = RootUtil.run(Collections.singletonList(
                    "cmd statusbar send-disable-flag" + (hide ? " recents" : "")), null);
            // Fallback when su is missing, fails or returns a non-zero status.
            if (!ok) send(app, hide ? ACTION_HIDE_RECENT : ACTION_SHOW_RECENT);
        }).start();
    }

    public static void applyFromPrefs(Context ctx) {
        // Acts only when auto mode is on, and then sets both bars every time, to shown or hidden.
        if (!Prefs.vendorBarsAuto(ctx)) return;
        setTop(ctx, Prefs.hideTop(ctx));
        setBottom(ctx, Prefs.hideBottom(ctx));
    }

    public static void applyRecentFromPrefs(Context ctx) { setRecentNow(ctx, Prefs.hideRecent(ctx)); }

    /**
     * Needs the WRITE_SETTINGS grant. Returns false without it or on any failure; otherwise
     * returns the result of writing 1 to show or 0 to hide.
     */
    public static boolean setPowerButton(Context ctx, boolean show) {
        try {
            if (!Settings.System.canWrite(ctx)) return false;
            return Settings.System.putInt(ctx.getContentResolver(), "power_button_show", show ? 1 : 0);
        } catch (Throwable t) { return false; }
    }

    private static void send(Context ctx, String action) {
        try { ctx.sendBroadcast(new Intent(action)); } catch (Throwable ignore) { }
    }
}
