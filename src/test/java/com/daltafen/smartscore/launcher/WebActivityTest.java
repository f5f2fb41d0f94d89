package com.daltafen.smartscore.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loadsConfiguredUrlWhenOnline() {
        TestNet.setOnline(app, true);
        Prefs.get(app).edit().putString("mode", "URL").putString("url", "http://127.0.0.1:1/kiosk").apply();
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView view = TestViews.all(web.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
        assertEquals("http://127.0.0.1:1/kiosk", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void showsOfflineScreenWithoutNetwork() throws Exception {
        TestNet.setOnline(app, false);
        Prefs.get(app).edit().putString("url", "http://127.0.0.1:1/").apply();
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        TestViews.await(web, "Ingen internetforbindelse");
        org.junit.Assert.assertTrue(TestViews.find(web, "Prøv igen").isShown());
    }
}
