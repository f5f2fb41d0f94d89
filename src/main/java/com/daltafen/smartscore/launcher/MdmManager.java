/*
 * Polls the API's mdm endpoint for this device on a background thread. It stores the returned
 * monitorActive flag and the session, pin and package fields in Prefs, then runs each listed
 * command. Overlapping polls are dropped rather than queued. Any failure, including a non-2xx
 * reply or malformed JSON, is only logged.
 */
package com.daltafen.smartscore.launcher;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

/** Fjernstyring: henter enhedens indstillinger og ventende kommandoer fra API'et. */
public final class MdmManager {

    private static final AtomicBoolean sBusy = new AtomicBoolean(false);

    private MdmManager() {}

    /** Ét poll ad gangen, uden for main-tråden. */
    public static void poll(Context ctx) {
        final Context app = ctx.getApplicationContext();
        // A call made while a poll is running returns at once. The finally clears the flag even
        // after an exception.
        if (!sBusy.compareAndSet(false, true)) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    handle(app, fetch(app));
                } catch (Throwable t) {
                    DiagLog.log(app, "mdm", "poll fejlede: " + t);
                } finally {
                    sBusy.set(false);
                }
            }
        }).start();
    }

    private static String fetch(Context app) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(LocationReporter.reportBase(app)
                + "/api/kiosk/mdm?deviceId=" + URLEncoder.encode(LocationReporter.androidId(app), "UTF-8"))
                .openConnection();
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            // A non-2xx reply becomes an exception, so poll logs it and nothing in Prefs changes.
            if (conn.getResponseCode() / 100 != 2) throw new IllegalStateException("HTTP " + conn.getResponseCode());
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            in.close();
            return buf.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private static void handle(Context app, String body) throws Exception {
        JSONObject o = new JSONObject(body);
        // Missing keys are stored as false or empty, so each poll overwrites earlier values. An
        // empty package falls back to AppUpdater.REMOTE_PKG inside Prefs.setApuppet.
        Prefs.setMonitorActive(app, o.optBoolean("monitorActive", false));
        Prefs.setApuppet(app, o.optString("apuppetSession", ""), o.optString("apuppetPin", ""),
                o.optString("apuppetPkg", ""));
        JSONArray cmds = o.optJSONArray("commands");
        // A missing commands array skips the loop. Commands run in order: update forces an
        // AppUpdater check, and anything else is only logged.
        for (int i = 0; cmds != null && i < cmds.length(); i++) {
            String cmd = cmds.optString(i);
            if ("update".equals(cmd)) {
                DiagLog.log(app, "mdm", "kommando: update");
                AppUpdater.forceCheck(app);
            } else {
                DiagLog.log(app, "mdm", "ukendt kommando: " + cmd);
            }
        }
    }
}
