package com.daltafen.smartscore.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The app's start (README), not a test: Robolectric is the Android host. Stores -Dss.url as the
 * URL setting (mode URL, auto-launch on), opens HomeActivity as the launcher does, runs the app for
 * -Dss.seconds of the host's clock, prints the activities that opened and the texts on screen, and
 * writes target/kiosk-start.png of the final screen. ArchiveSigners plays the host's part in OTA.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ArchiveSigners.class)
public class KioskStart {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's identity, which a real tablet has.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "kiosk-start");
        TestNet.setOnline(app, true);
        Prefs.get(app).edit().putString("mode", "URL").putString("url", System.getProperty("ss.url"))
                .putBoolean("autoLaunch", true).apply();
        Activity top = Robolectric.buildActivity(HomeActivity.class).setup().get();
        System.out.println("opened: HomeActivity");
        printTexts(top);
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("ss.seconds", 30);
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("opened: " + next.getComponent().getShortClassName());
                top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                printTexts(top);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
        }
        View root = top.getWindow().getDecorView();
        for (WebView w : TestViews.all(root, WebView.class, new ArrayList<>())) {
            System.out.println("web page: " + shadowOf(w).getLastLoadedUrl());
        }
        Bitmap png = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream(new File("target/kiosk-start.png"))) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/kiosk-start.png (" + top.getClass().getSimpleName() + ")");
    }

    private static void printTexts(Activity a) {
        for (TextView t : TestViews.all(a.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (t.isShown() && t.getText().length() > 0) System.out.println("text: " + t.getText());
        }
    }
}
