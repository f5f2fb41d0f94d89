package com.daltafen.smartscore.launcher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.json.JSONObject;

import java.io.File;

public class WebActivity extends Activity {

    private FrameLayout root;
    private WebView web;

    // Netværks-bevidst offline-skærm
    private View offlineView;
    private TextView offlineStatus;
    private boolean showingOffline = false;
    private ConnectivityManager connMgr;
    private ConnectivityManager.NetworkCallback netCallback;
    private final Handler netHandler = new Handler(Looper.getMainLooper());
    private final Runnable retryRunnable = new Runnable() {
        @Override public void run() {
            if (showingOffline && hasConnectivity()) loadMain();
            // Bliv i loop så længe offline-skærmen vises (backup hvis callback mangler)
            if (showingOffline) netHandler.postDelayed(this, 5000);
        }
    };

    private boolean pageOk = false;       // er main-frame sidst indlæst uden fejl?
    private boolean loadError = false;    // fejl ved sidste indlæsning
    private long lastLoadAt = 0;          // throttle genindlæsning
    private long lastPageStartMs = 0;     // tidspunkt for sidste pageStarted (elapsedRealtime)

    // ---- Fil-upload (kamera + galleri) ----
    private ValueCallback<Uri[]> fileCallback;
    private static final int REQ_FILE = 2001;
    /** Destination for the camera capture (set once per chooser invocation). */
    private Uri cameraOutputUri;

    // Periodisk: licenskode + spil-aktiv-besked; samt jævnlig system-snapshot til diagnoselog
    private final Handler licenseHandler = new Handler(Looper.getMainLooper());
    private long lastSnapshotMs = 0;
    private final Runnable licensePoll = new Runnable() {
        @Override public void run() {
            captureLicense();
            captureGameActive();
            // OTA-opdateringstjek
            AppUpdater.maybeCheck(WebActivity.this);
            // MDM (fjernstyring): hent kommandoer/indstillinger
            MdmManager.poll(WebActivity.this);
            // System-snapshot til diagnoseloggen: hvert ~90s mens overvågning er aktiv,
            // ellers hvert ~5m.
            boolean monitorActive = Prefs.monitorActive(WebActivity.this);
            long now = SystemClock.elapsedRealtime();
            long snapInt = monitorActive ? 90_000 : 300_000;
            if (now - lastSnapshotMs > snapInt) {
                lastSnapshotMs = now;
                DiagLog.log(WebActivity.this, "sys", DiagInfo.snapshot(WebActivity.this));
            }
            // Send loggen: hurtig kadence mens overvågning er aktiv, ellers normal.
            if (monitorActive) DiagUploader.maybeUploadFast(WebActivity.this);
            else                DiagUploader.maybeUpload(WebActivity.this);
            licenseHandler.postDelayed(this, 20_000);
        }
    };

    @Override
    public void onTrimMemory(int level) {
        // Logger lav hukommelse mens appen kører.
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
            DiagLog.log(this, "mem",
                "onTrimMemory RUNNING_CRITICAL — systemet er KRITISK lavt på hukommelse mens appen kører");
        else if (level == TRIM_MEMORY_RUNNING_LOW)
            DiagLog.log(this, "mem",
                "onTrimMemory RUNNING_LOW — systemet er lavt på hukommelse mens appen kører");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        DiagLog.log(this, "mem",
            "onLowMemory — systemet er KRITISK lavt på hukommelse");
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Opstartsinfo: app-version, tilstand, SDK og model.
        DiagLog.log(this, "life", "WebActivity onCreate — app=" + LocationReporter.pkgVersion(this, getPackageName())
                + " mode=" + Prefs.mode(this)
                + " sdk=" + Build.VERSION.SDK_INT + " model=" + Build.MODEL);
        // System-snapshot til diagnoseloggen.
        DiagLog.log(this, "sys", DiagInfo.snapshot(this));
        // Send loggen med det samme.
        DiagUploader.uploadNow(this);

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0B1F17);

        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Offline-overlay (ligger oven over web, skjult som udgangspunkt)
        buildOfflineView();
        root.addView(offlineView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        offlineView.setVisibility(View.GONE);
        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setBuiltInZoomControls(false);
        s.setSupportZoom(false);
        s.setAllowFileAccess(true);
        s.setGeolocationEnabled(true);                 // HTML5 geolocation -> vi giver tilladelse
        s.setMediaPlaybackRequiresUserGesture(false);  // lyd/video kan afspilles uden tryk
        // Tillad mixed content (http-indhold inde i en https-indlæst side).
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Undgå at siden flasher helsort/hvid ved indlæsning
        web.setBackgroundColor(0xFF0B1F17);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadError = false;
                long now = SystemClock.elapsedRealtime();
                long gap = (lastPageStartMs == 0) ? -1 : (now - lastPageStartMs);
                lastPageStartMs = now;
                DiagLog.log(WebActivity.this, "load", "pageStarted" +
                    (gap >= 0 ? " (+" + gap + "ms siden forrige)" : "") +
                    (gap >= 0 && gap < 10_000 ? "  ⚠ HURTIG GENINDLÆSNING" : ""));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!loadError) {
                    pageOk = true;
                    hideOffline();
                    captureLicense();   // første læsning af licenskoden efter login
                    DiagLog.log(WebActivity.this, "load", "pageFinished ok");
                }
            }

            // Ældre API: kun fejl på den aktuelle side (main frame) tæller
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (failingUrl != null && failingUrl.equals(view.getUrl())) {
                    DiagLog.log(WebActivity.this, "error", "onReceivedError " + errorCode + " " + description);
                    onMainFrameError();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request != null && request.isForMainFrame()) {
                    DiagLog.log(WebActivity.this, "error", "onReceivedError(mainFrame) " +
                        (error == null ? "" : (error.getErrorCode() + " " + error.getDescription())));
                    onMainFrameError();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request != null && request.isForMainFrame() && errorResponse != null) {
                    DiagLog.log(WebActivity.this, "error", "HTTP " + errorResponse.getStatusCode() + " på hovedsiden");
                }
            }

            // RENDERER-CRASH: WebViews render-proces gik ned eller blev dræbt af systemet.
            // Appen overlever (returnerer true); aktiviteten genskabes via recreate(),
            // med genindlæsning af siden som fallback.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                boolean crashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && detail != null && detail.didCrash();
                DiagLog.log(WebActivity.this, "CRASH",
                    "RENDERER GONE — " + (crashed ? "render-proces CRASHEDE" : "systemet dræbte render-procesen (hukommelse?)"));
                // Diagnose: system-snapshot + relevant logcat ved renderer-dødsfaldet.
                DiagLog.log(WebActivity.this, "sys", DiagInfo.snapshot(WebActivity.this));
                DiagInfo.captureLogcatToDiag(WebActivity.this, 250, "renderer-crash");
                DiagUploader.uploadNow(WebActivity.this); // send loggen inden vi evt. slukkes
                try {
                    recreate();                         // nyopret web-laget (frisk render-proces)
                } catch (Throwable t) {
                    try { web.loadUrl(Prefs.url(WebActivity.this)); } catch (Throwable ignored) {}
                }
                return true; // fejlen er behandlet — app må IKKE crashe
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false; // alt holdes inden for WebView
            }
        });

        web.setWebChromeClient(new ChromeClient());

        // ---- Netværks-monitor ----
        connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        registerNetworkCallback();

        // ---- Start: indlæs hvis der er netværk, ellers vis offline-skærmen ----
        if (hasConnectivity()) loadMain();
        else showOffline();
    }

    /** Den primære (main-frame) indlæsning fejlede. */
    private void onMainFrameError() {
        loadError = true;
        pageOk = false;
        runOnUiThread(this::showOffline);
        // netHandler (startet af showOffline) prober jævnligt; netværks-callbacken håndterer hurtigvejen.
    }

    /** true hvis det aktive netværk har INTERNET-capability. */
    private boolean hasConnectivity() {
        try {
            if (connMgr == null) connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (connMgr == null) return false;
            Network n = connMgr.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities c = connMgr.getNetworkCapabilities(n);
            return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable t) { return false; }
    }

    /** Lyt på netværks-ændringer (offline -> online / validering bestået). */
    private void registerNetworkCallback() {
        try {
            if (connMgr == null) return;
            NetworkRequest req = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            netCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    DiagLog.log(WebActivity.this, "net", "netværk tilgængeligt");
                    onNetUp();
                }
                @Override public void onLost(Network network) {
                    DiagLog.log(WebActivity.this, "net", "netværk TABT");
                }
                @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) onNetUp();
                }
            };
            connMgr.registerNetworkCallback(req, netCallback);
        } catch (Throwable ignored) {}
    }

    /** Netværket er (gen)kommet. Genindlæs main-frame hvis vi er offline eller siden ikke var ok. */
    private void onNetUp()    {
        runOnUiThread(() -> {
            if (!showingOffline && pageOk) return;
            loadMain();
        });
    }

    /** Genindlæs main-frame. Throttlet + sætter cache-tilstand til standard. */
    private void loadMain() {
        long now = System.currentTimeMillis();
        if (now - lastLoadAt < 2500) return; // klem mangfoldige udløsere (callback + retry + onResume)
        lastLoadAt = now;
        loadError = false;
        hideOffline();
        if (web != null) {
            web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            web.loadUrl(Prefs.url(this));
        }
    }

    /**
     * Start med gemt indhold. Bruges når net er nede.
     * WebViewen foretrækker diskcachen (LOAD_CACHE_ELSE_NETWORK).
     */
    private void loadOfflineFromCache() {
        lastLoadAt = System.currentTimeMillis();
        loadError = false;
        hideOffline();
        if (web != null) {
            web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            web.loadUrl(Prefs.url(this));
        }
    }

    private void showOffline() {
        if (!showingOffline) DiagLog.log(this, "net", "viser OFFLINE-skærm (ingen forbindelse / main-frame-fejl)");
        showingOffline = true;
        if (offlineView != null) offlineView.setVisibility(View.VISIBLE);
        if (offlineStatus != null)
            offlineStatus.setText("Venter på netværk — SmartScore starter automatisk når forbindelsen er oppe.");
        if (offlineView != null) offlineView.requestFocus(); // fokus på offline-kortet, ikke WebViewen
        netHandler.removeCallbacks(retryRunnable);
        netHandler.postDelayed(retryRunnable, 5000);
    }

    private void hideOffline() {
        showingOffline = false;
        if (offlineView != null) offlineView.setVisibility(View.GONE);
        netHandler.removeCallbacks(retryRunnable);
    }

    /**
     * Åbn systemets netværksindstillinger.
     * Prøver mere specifikke skærme først og falder tilbage stille.
     */
    private void openNetworkSettings() {
        String[] actions = {
                android.provider.Settings.ACTION_WIRELESS_SETTINGS,   // WiFi + flytilstand + mobile data
                android.provider.Settings.ACTION_WIFI_SETTINGS,       // direkte til WiFi
                android.provider.Settings.ACTION_SETTINGS             // sidste udvej: toplevel indstillinger
        };
        for (String a : actions) {
            try {
                Intent i = new Intent(a);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return;
            } catch (Throwable ignored) {}
        }
    }

    private void buildOfflineView() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setBackgroundColor(0xFF09090B);
        col.setClickable(true); // blokér tryk til WebViewen bagved
        int pad = dp(32);
        col.setPadding(pad, pad, pad, pad);

        TextView brand = new TextView(this);
        brand.setText("SmartScore");
        brand.setTextColor(0xFF34D399);
        brand.setTextSize(28);
        brand.setGravity(Gravity.CENTER);
        brand.setPadding(0, 0, 0, dp(16));

        TextView title = new TextView(this);
        title.setText("Ingen internetforbindelse");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);

        offlineStatus = new TextView(this);
        offlineStatus.setText("Venter på netværk — SmartScore starter automatisk når forbindelsen er oppe.");
        offlineStatus.setTextColor(0xFFA1A1AA);
        offlineStatus.setTextSize(15);
        offlineStatus.setGravity(Gravity.CENTER);
        offlineStatus.setPadding(0, dp(10), 0, dp(26));

        // PRIMÆR: start med gemt indhold.
        Button offlineBtn = new Button(this);
        offlineBtn.setText("Start offline (brug gemt indhold)");
        offlineBtn.setAllCaps(false);
        offlineBtn.setTextColor(0xFFFFFFFF);
        offlineBtn.setTextSize(17);
        offlineBtn.setBackgroundColor(0xFF2563EB);
        offlineBtn.setPadding(dp(24), dp(14), dp(24), dp(14));
        offlineBtn.setOnClickListener(v -> {
            offlineStatus.setText("Starter offline med gemt indhold…");
            loadOfflineFromCache();
        });
        TextView offlineHint = new TextView(this);
        offlineHint.setText("Starter spillet med lokalt gemt data (kartotek/igangværende spil). " +
                "Nye data synkroniseres når nettet er tilbage.");
        offlineHint.setTextColor(0xFF71717A);
        offlineHint.setTextSize(12);
        offlineHint.setGravity(Gravity.CENTER);
        offlineHint.setPadding(dp(8), dp(8), dp(8), dp(4));

        // SEKUNDÆR: slå net til (flytilstand / WiFi) — direkte til indstillingerne.
        Button settingsBtn = new Button(this);
        settingsBtn.setText("Åbn netværksindstillinger");
        settingsBtn.setAllCaps(false);
        settingsBtn.setTextColor(0xFFFFFFFF);
        settingsBtn.setTextSize(17);
        settingsBtn.setBackgroundColor(0xFF059669);
        settingsBtn.setPadding(dp(24), dp(14), dp(24), dp(14));
        settingsBtn.setOnClickListener(v -> openNetworkSettings());

        Button retry = new Button(this);
        retry.setText("Prøv igen");
        retry.setAllCaps(false);
        retry.setTextColor(0xFFE5E7EB);
        retry.setTextSize(16);
        retry.setBackgroundColor(0xFF27272A);
        retry.setPadding(dp(24), dp(12), dp(24), dp(12));
        retry.setOnClickListener(v -> {
            offlineStatus.setText(hasConnectivity() ? "Forbinder…" : "Stadig intet netværk — tjek kabel/WiFi.");
            lastLoadAt = 0; // tving forsøg (forbigå throttle)
            if (hasConnectivity()) loadMain(); // indlæs DIREKTE for pålidelighed
        });
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLp.topMargin = dp(12);

        col.addView(brand);
        col.addView(title);
        col.addView(offlineStatus);
        col.addView(offlineBtn, btnLp);
        col.addView(offlineHint);
        col.addView(settingsBtn, btnLp);
        col.addView(retry, btnLp);
        offlineView = col;
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    // ---- Billedupload: kamera via MediaStore.ACTION_IMAGE_CAPTURE, galleri via ACTION_GET_CONTENT.

    /**
     * Ønsker web-siden et billede (fx <input type="file" accept="image/*">), eller er
     * filteret tomt/ukendt? Så åbnes billedvælgeren. Ved eksplicitte ikke-image-typer
     * returneres false -> generisk fil-vælger.
     */
    private boolean wantsImage(WebChromeClient.FileChooserParams params) {
        try {
            String[] types = params == null ? null : params.getAcceptTypes();
            if (types == null) return true;
            boolean any = false;
            for (String t : types) {
                if (t == null) continue;
                if (t.startsWith("image") || t.contains("image/")) return true;
            }
            for (String t : types) if (t != null && !t.trim().isEmpty()) any = true;
            // Ingen filter, eller kun tomme strenge -> image.
            return !any;
        } catch (Throwable t) {
            return true; // defensivt: ved usikkerhed vis kamera+galleri
        }
    }

    /**
     * Åbn systemets vælger. Bygger:
     *  - GET_CONTENT (galleri)
     *  - et direkte MediaStore.ACTION_IMAGE_CAPTURE-intent (kameraet) via INITIAL_INTENTS,
     *    kun med CAMERA-tilladelse og en app der kan håndtere det
     */
    private void openFileChooser(final boolean imageOnly) {
        cameraOutputUri = null;
        Intent camera = null;
        try {
            // Kamera-vejen bygges kun med tilladelse.
            if (hasCameraPermission()) {
                File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "capture");
                if (!dir.exists()) dir.mkdirs();
                File f = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
                cameraOutputUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
                camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
                camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Brug kamera-intentet kun hvis en app kan håndtere det (ellers ingen kamerasektion).
                if (camera.resolveActivity(getPackageManager()) == null) camera = null;
            }
        } catch (Throwable t) {
            camera = null;
        }

        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        gallery.setType(imageOnly ? "image/*" : "*/*");

        Intent chooser = Intent.createChooser(gallery, "Vælg billede");
        if (camera != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        }
        try {
            startActivityForResult(chooser, REQ_FILE);
        } catch (Throwable t) {
            if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
        }
    }

    private boolean hasCameraPermission() {
        try {
            return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_FILE || fileCallback == null) return;
        Uri[] result = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                // Galleri-valg (eller anden ikke-kamera kilde) leverer en data-Uri.
                result = new Uri[]{data.getData()};
            } else if (cameraOutputUri != null) {
                // Kameraet skrev sin output til EXTRA_OUTPUT -> data er null, brug vores URI.
                result = new Uri[]{cameraOutputUri};
            }
        }
        fileCallback.onReceiveValue(result);
        fileCallback = null;
        cameraOutputUri = null;
    }

    /** Læs licenskode fra sidens localStorage; gem den i Prefs og rapportér når den ændrer sig. */
    private void captureLicense() {
        if (web == null) return;
        final String js =
            "(function(){try{return localStorage.getItem('skomager_license_key')||''}catch(e){return ''}})()";
        try {
            web.evaluateJavascript(js, new ValueCallback<String>() {
                @Override public void onReceiveValue(String raw) {
                    if (raw == null) return;
                    // evaluateJavascript returnerer en JSON-streng med anførselstegn eller 'null'
                    String key = raw.replace("\"", "").trim();
                    if (key.length() == 0 || "null".equals(key)) return;
                    if (!key.equals(Prefs.lastLicenseKey(WebActivity.this))) {
                        Prefs.setLastLicenseKey(WebActivity.this, key);
                        LocationReporter.reportNow(WebActivity.this);   // melder nu nøglen
                    }
                }
            });
        } catch (Throwable ignored) {}
    }

    /** Læs om der er et spil i gang på siden (localStorage-nøgle skomager_active_game)
     *  -> Prefs.gameActive. */
    private void captureGameActive() {
        if (web == null) return;
        final String js =
            "(function(){try{var v=localStorage.getItem('skomager_active_game');" +
            "return v&&v.length>2?'1':'0'}catch(e){return '0'}})()";
        try {
            web.evaluateJavascript(js, new ValueCallback<String>() {
                @Override public void onReceiveValue(String raw) {
                    boolean ga = raw != null && raw.contains("1");
                    Prefs.setGameActive(WebActivity.this, ga);
                }
            });
        } catch (Throwable ignored) {}
    }

    /** Fjernhjælp er bestilt fra siden. Byg fjernhjælps-linket fra session + PIN og lad
     *  siden vise det. Mangler session/PIN endnu, startes fjernhjælps-appen (første forsøg)
     *  og der prøves igen op til 6 gange. */
    private void onStartRemote(int attempt) {
        if (web == null) return;
        String session = Prefs.apuppetSession(this);
        String pin     = Prefs.apuppetPin(this);
        if (session.length() == 0 || pin.length() == 0) {
            // Session/PIN kendes ikke endnu — start appen, vent og prøv igen.
            if (attempt == 0) {
                try {
                    Intent pi =
                        getPackageManager().getLaunchIntentForPackage(Prefs.apuppetPkg(this));
                    if (pi != null) { pi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(pi); }
                } catch (Throwable ignored) {}
            }
            if (attempt < 6) web.postDelayed(() -> onStartRemote(attempt + 1), 2500);
            return;
        }
        String link = "https://remote-support.example/web-admin/?session=" + session + "&pin=" + pin;
        String js = "if(window.__ssRemoteLink){window.__ssRemoteLink(" + JSONObject.quote(link) + ");}";
        web.post(() -> { try { web.evaluateJavascript(js, null); } catch (Throwable ignored) {} });
    }

    @Override
    protected void onResume() {
        super.onResume();
        goImmersive();
        VendorBars.applyFromPrefs(this);
        VendorBars.applyRecentFromPrefs(this);
        // Læs licenskode kort efter genåbning + poll videre
        licenseHandler.removeCallbacks(licensePoll);
        licenseHandler.postDelayed(licensePoll, 3000);
        LocationReporter.maybeReport(this);
        // Hvis vi IKKE er på en gyldig side (fejl/offline), prøv forbindelse igen.
        if (!pageOk) {
            if (hasConnectivity()) loadMain();
            else showOffline();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        licenseHandler.removeCallbacks(licensePoll);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) goImmersive();
    }

    private void goImmersive() { Bars.apply(this); }

    @Override
    public void onBackPressed() {
        // Bagknap = tilbage i browseren, ellers luk aktiviteten
        if (web != null && web.canGoBack()) web.goBack();
        else finish();
    }

    @Override
    protected void onDestroy() {
        netHandler.removeCallbacks(retryRunnable);
        try {
            if (connMgr != null && netCallback != null) connMgr.unregisterNetworkCallback(netCallback);
        } catch (Throwable ignored) {}
        if (web != null) { try { web.stopLoading(); web.destroy(); } catch (Throwable ignored) {} }
        super.onDestroy();
    }

    /** true hvis origin har samme scheme, host og port som den konfigurerede side (Prefs.url). */
    private boolean isAppOrigin(Uri origin) {
        try {
            if (origin == null) return false;
            Uri base = Uri.parse(Prefs.url(this));
            return base.getScheme() != null && base.getScheme().equalsIgnoreCase(origin.getScheme())
                    && base.getHost() != null && base.getHost().equalsIgnoreCase(origin.getHost())
                    && effectivePort(base) == effectivePort(origin);
        } catch (Throwable t) {
            return false;
        }
    }

    private static int effectivePort(Uri u) {
        int p = u.getPort();
        if (p != -1) return p;
        if ("https".equalsIgnoreCase(u.getScheme())) return 443;
        if ("http".equalsIgnoreCase(u.getScheme())) return 80;
        return -1;
    }

    private class ChromeClient extends WebChromeClient {
        // Web-indhold kan forespørge fx RECORD_AUDIO/CAMERA via getUserMedia.
        // Alle forespurgte ressourcer gives til den konfigurerede sides origin; andre
        // origins afvises, og fejler det, afvises forespørgslen.
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            runOnUiThread(() -> {
                try {
                    if (isAppOrigin(request.getOrigin())) request.grant(request.getResources());
                    else request.deny();
                }
                catch (Throwable t) { try { request.deny(); } catch (Throwable ignored) {} }
            });
        }

        // HTML5 geolocation: giv den konfigurerede sides origin tilladelse uden at huske valget.
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            boolean allow = origin != null && isAppOrigin(Uri.parse(origin));
            callback.invoke(origin, allow, false); // (origin, allow, don't retain)
        }

        // Lytter efter "STARTREMOTE"-beskeden fra siden og logger JS-fejl/advarsler til diagnoseloggen.
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            String msg = cm == null ? null : cm.message();

            // Fjernhjælps-knappen på siden: start fjernhjælp.
            if (msg != null && msg.contains("STARTREMOTE")) {
                onStartRemote(0);
            }

            try {
                if (cm != null) {
                    ConsoleMessage.MessageLevel lvl = cm.messageLevel();
                    boolean isErr  = lvl == ConsoleMessage.MessageLevel.ERROR;
                    boolean isWarn = lvl == ConsoleMessage.MessageLevel.WARNING;
                    if (isErr || isWarn) {
                        String tag = isErr ? "JS-ERR" : "JS-WARN";
                        String m = msg == null ? "" : (msg.length() > 400 ? msg.substring(0, 400) + "…" : msg);
                        DiagLog.log(WebActivity.this, tag,
                            m + (cm.lineNumber() > 0 ? "  (@" + cm.sourceId() + ":" + cm.lineNumber() + ")" : ""));
                    }
                }
            } catch (Throwable ignored) {}

            return false; // lad alt fortsætte
        }

        // ---- Fil-upload (kamera + galleri) ----
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = filePathCallback;
            WebActivity.this.openFileChooser(wantsImage(fileChooserParams));
            return true;
        }
    }
}
