/*
 * Builds system UI visibility flags from the hideTop and hideBottom preferences and sets them on
 * the activity's decor view; HomeActivity calls it on every resume.
 */
package com.daltafen.smartscore.launcher;

import android.app.Activity;
import android.view.View;

/** Skjuler de valgte systembjælker i aktivitetens vindue (immersive sticky, uden root). */
public final class Bars {

    private Bars() {}

    @SuppressWarnings("deprecation")
    public static void apply(Activity a) {
        boolean top = Prefs.hideTop(a), bottom = Prefs.hideBottom(a);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (top) flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (bottom) flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // With neither bar hidden, only LAYOUT_STABLE remains, which shows both bars again.
        if (top || bottom) flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        a.getWindow().getDecorView().setSystemUiVisibility(flags);
    }
}
