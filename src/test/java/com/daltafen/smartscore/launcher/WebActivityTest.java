/*
 * Tests WebActivity's page loading and its offline screen. The first test starts online, stores a
 * URL, checks that the WebView loads it and that back goes back in the page while it can and
 * finishes the activity once it cannot. The second starts offline and works the offline buttons.
 * It then brings the network back by calling every registered network callback and checks that the
 * page loads. Finally a load error shows the offline screen again, and the start-offline button
 * switches the WebView to cached content.
 */
package com.daltafen.smartscore.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebSettings;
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
    public void loadsConfiguredUrlWhenOnlineAndBackGoesBackInThePageElseCloses() {
        TestNet.setOnline(app, true);
        Prefs.get(app).edit().putString("mode", "URL").putString("url", "http://127.0.0.1:1/kiosk").apply();
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView view = TestViews.all(web.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
        assertEquals("http://127.0.0.1:1/kiosk", shadowOf(view).getLastLoadedUrl());
        // canGoBack true: back calls goBack once and the activity stays; canGoBack false: back
        // finishes it.
        shadowOf(view).setCanGoBack(true);
        web.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(web.isFinishing());
        shadowOf(view).setCanGoBack(false);
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void offlineScreenButtonsWorkAndThePageLoadsWhenTheNetworkReturns() throws Exception {
        TestNet.setOnline(app, false);
        Prefs.get(app).edit().putString("url", "http://127.0.0.1:1/").apply();
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        TestViews.await(web, "Ingen internetforbindelse");
        View offline = TestViews.find(web, "Prøv igen");
        assertTrue(offline.isShown());
        TestViews.click(web, "Prøv igen");
        TestViews.await(web, "Stadig intet netværk");
        TestViews.click(web, "Åbn netværksindstillinger");
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(web).getNextStartedActivity().getAction());
        WebView view = TestViews.all(web.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
        TestNet.setOnline(app, true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The test delivers onAvailable to each registered callback itself, then idles so the
        // reload posted to the main thread runs.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(cm.getActiveNetwork());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(offline.isShown());
        assertEquals("http://127.0.0.1:1/", shadowOf(view).getLastLoadedUrl());

        // A host-lookup failure (-2, WebViewClient.ERROR_HOST_LOOKUP) for the page URL must show
        // the offline screen again.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net", "http://127.0.0.1:1/");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.isShown());
        TestViews.click(web, "Start offline (brug gemt indhold)");
        // LOAD_CACHE_ELSE_NETWORK uses cached content when present and goes to the network only
        // otherwise.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, view.getSettings().getCacheMode());
        assertFalse(offline.isShown());
    }
}
