/*
 * Builds a dark settings screen for the kiosk launcher entirely in code and stores the choices
 * through Prefs. onCreate loads the stored values into fields, builds the always-visible device
 * and action cards, and puts the advanced cards in a container that starts hidden and is toggled
 * by a button. Mode, package, URL, auto-launch and PIN stay in fields and edit boxes until save()
 * writes them. The bar, recents and vendor-auto toggles are written to Prefs as soon as they are
 * clicked. Root commands run on a worker thread through rootRun, which posts their output back to
 * the rootLog view through the main-thread handler ui.
 */
package com.daltafen.smartscore.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class SettingsActivity extends Activity {

    // --- Dark-design tokens ---
    private static final int BG = 0xFF09090B, CARD = 0xFF18181B, INPUT_BG = 0xFF111827, BORDER = 0xFF27272A;
    private static final int EMERALD = 0xFF10B981, EMERALD_L = 0xFF34D399;
    private static final int BLUE = 0xFF2563EB, GRAY = 0xFF3F3F46, PURPLE = 0xFF7C3AED;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int MUTED = 0xFF9CA3AF, MUTED2 = 0xFF71717A;

    /**
     * These views are created in buildAdvanced. save() reads all three edit boxes, so it can only
     * run once onCreate has finished building the advanced section.
     */
    private EditText pinEdit, packageEdit, urlEdit;
    private LinearLayout packageRow, urlRow;
    /**
     * True selects the built-in WebView with a URL. It is stored as the string "URL", and any
     * other stored mode value counts as package mode.
     */
    private boolean modeUrl;
    /**
     * In-memory copies of the stored flags. autoLaunch reaches Prefs only through save(), while
     * the three hide flags and vendorAuto are written by their own click handlers.
     */
    private boolean autoLaunch, hideTop, hideBottom, hideRecent, vendorAuto;

    private Button autoBtn, modeAppBtn, modeUrlBtn, hideTopBtn, hideBottomBtn, hideRecentBtn, vendorAutoBtn;
    /**
     * Shared output area for every rootRun call, including calls from the permission card and the
     * power-button dialog, even though it sits at the bottom of the kiosk card.
     */
    private TextView rootLog;
    /**
     * Bound to the main looper so the rootRun worker thread can hand its result back to the UI
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Comparing from the literal side keeps this null-safe if Prefs.mode returns null; in that
        // case the screen opens in package mode.
        modeUrl = "URL".equals(Prefs.mode(this));
        autoLaunch = Prefs.autoLaunch(this);
        hideTop = Prefs.hideTop(this);
        hideBottom = Prefs.hideBottom(this);
        hideRecent = Prefs.hideRecent(this);
        vendorAuto = Prefs.vendorBarsAuto(this);

        // The ScrollView takes a single child, so every card is added to the vertical root layout
        // inside it.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        root.setPadding(pad, pad, pad, dp(28));
        scroll.addView(root);
        setContentView(scroll);

        buildHeader(root);

        // --- ENHED ---
        LinearLayout enhet = card(root, "ENHED");
        enhet.addView(solidBtn("⚙  Åbn Android-indstillinger", BLUE, v -> open(android.provider.Settings.ACTION_SETTINGS)));
        ghostBtn(enhet, "Sæt denne app som startskærm", v -> openHomeSettings());

        // --- HANDLINGER ---
        LinearLayout handl = card(root, "HANDLINGER");
        // The order matters: openTargetAndFinish reads the mode and package back from Prefs, not
        // from the fields. apply() updates the in-memory preferences at once, so the read sees the
        // values just saved.
        handl.addView(solidBtn("Gem og åbn SmartScore nu", EMERALD, v -> { save(); openTargetAndFinish(); }));
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        Button gem = solidBtn("Gem", BLUE, v -> { save(); toast("Gemt"); });
        // Closing also saves, so leaving through this button never drops the edits.
        Button luk = solidBtn("Luk", GRAY, v -> { save(); finish(); });
        // Each button takes half the row. The 4dp right margin on one and the 4dp left margin on
        // the other leave an 8dp gap between them.
        row.addView(flex(gem, 0, dp(4)));
        row.addView(flex(luk, dp(4), 0));
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rlp.topMargin = dp(8); row.setLayoutParams(rlp);
        handl.addView(row);

        // --- AVANCERET (kollapsbar) ---
        LinearLayout advWrap = new LinearLayout(this);
        advWrap.setOrientation(LinearLayout.VERTICAL);
        // Starts collapsed each time the activity is created; the expanded state is not
        // remembered.
        advWrap.setVisibility(View.GONE);
        LinearLayout.LayoutParams awlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        advWrap.setLayoutParams(awlp);

        // The listener is attached below instead of here because the lambda has to refer to
        // advToggle itself.
        Button advToggle = solidBtn("⚙  Avancerede indstillinger  ▾", GRAY, null);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tlp.topMargin = dp(16); advToggle.setLayoutParams(tlp);
        advToggle.setOnClickListener(v -> {
            // Decides from the current visibility, so each click flips the state and swaps the
            // arrow glyph to match.
            boolean show = advWrap.getVisibility() != View.VISIBLE;
            advWrap.setVisibility(show ? View.VISIBLE : View.GONE);
            advToggle.setText(show ? "⚙  Avancerede indstillinger  ▴" : "⚙  Avancerede indstillinger  ▾");
        });
        root.addView(advToggle);
        root.addView(advWrap);

        // Runs last so that advWrap is already attached. It creates every field used by save() and
        // the refresh methods.
        buildAdvanced(advWrap);
    }

    private void buildAdvanced(LinearLayout adv) {
        // --- PIN ---
        LinearLayout pinCard = card(adv, "OPLÅSNINGS-PINKODE");
        note(pinCard, "Standard-pinkode er 1380. Skriv en ny (tal) for at ændre, eller lad feltet stå tomt for at beholde den nuværende.");
        // Deliberately starts empty rather than showing the stored PIN. Because save() skips an
        // empty value, leaving it empty keeps the current PIN.
        pinEdit = edit(pinCard, "", "Ny pinkode (tal) — tom = uændret");
        pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        ghostBtn(pinCard, "Nulstil til standard (1380)", v -> {
            // Tøm den gemte pin → faldbaks til 1380.
            Prefs.get(this).edit().putString("pin", "").apply();
            pinEdit.setText("");
            toast("Pinkode nulstillet til 1380");
        });
        note(pinCard, "Master-kode 9821 virker altid som nødåbning.");

        // --- SMARTSCORE MODE ---
        LinearLayout modeCard = card(adv, "HVAD SKAL ÅBNES?");
        LinearLayout mRow = new LinearLayout(this);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        // Only the field and the highlight change here. The chosen mode is stored by save().
        modeAppBtn = pill("App (installeret)", v -> { modeUrl = false; refreshMode(); });
        modeUrlBtn = pill("WebView (URL)", v -> { modeUrl = true; refreshMode(); });
        LinearLayout.LayoutParams mlp1 = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f); mlp1.rightMargin = dp(4);
        modeAppBtn.setLayoutParams(mlp1);
        LinearLayout.LayoutParams mlp2 = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f); mlp2.leftMargin = dp(4);
        modeUrlBtn.setLayoutParams(mlp2);
        mRow.addView(modeAppBtn); mRow.addView(modeUrlBtn);
        modeCard.addView(mRow);

        packageRow = new LinearLayout(this); packageRow.setOrientation(LinearLayout.VERTICAL);
        label(packageRow, "SmartScore-app'ens pakkenavn");
        // Prefilled with the stored package so that saving without changes keeps it.
        packageEdit = edit(packageRow, Prefs.pkg(this), "fx dk.smartscore.tv eller com.android.chrome");
        ghostBtn(packageRow, "Vælg app fra listen", v -> pickApp());
        modeCard.addView(packageRow);

        urlRow = new LinearLayout(this); urlRow.setOrientation(LinearLayout.VERTICAL);
        label(urlRow, "Adresse (URL)");
        urlEdit = edit(urlRow, Prefs.url(this), "https://portal.example");
        urlEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        modeCard.addView(urlRow);

        // Must come after both rows and both pills exist, because refreshMode touches all four.
        refreshMode();

        // --- VED START ---
        LinearLayout startCard = card(adv, "VED START");
        // Created with empty text; refreshAuto fills in the label and colour. A toggle changes
        // only the field until save().
        autoBtn = solidBtn("", GRAY, v -> { autoLaunch = !autoLaunch; refreshAuto(); });
        startCard.addView(autoBtn);
        refreshAuto();
        note(startCard, "Når slået til åbnes SmartScore automatisk hver gang kiosken starter (fx efter boot).");

        // --- FULDSKÆRM — SYSTEMBJÆLKER (kiosk/vis-tilstand) ---
        LinearLayout barsCard = card(adv, "FULDSKÆRM — SYSTEMBJÆLKER");
        // Persists the flag immediately. When vendor-auto is on, the new state is also pushed
        // through VendorBars for the whole system. The bottom-bar button below follows the same
        // pattern.
        hideTopBtn = solidBtn("", GRAY, v -> { hideTop = !hideTop; Prefs.setHideTop(this, hideTop); refreshBars(); if (vendorAuto) VendorBars.setTop(this, hideTop); });
        barsCard.addView(hideTopBtn);
        hideBottomBtn = solidBtn("", GRAY, v -> { hideBottom = !hideBottom; Prefs.setHideBottom(this, hideBottom); refreshBars(); if (vendorAuto) VendorBars.setBottom(this, hideBottom); });
        barsCard.addView(hideBottomBtn);
        // Unlike top and bottom, the recents setting is pushed through VendorBars every time,
        // whatever the vendor-auto flag is.
        hideRecentBtn = solidBtn("", GRAY, v -> {
            hideRecent = !hideRecent; Prefs.setHideRecent(this, hideRecent); refreshBars();
            // Anvend straks, uden at vente på næste start/save.
            VendorBars.setRecentNow(this, hideRecent);
            toast(hideRecent ? "Recents-knap skjult (task-manager blokeret)" : "Recents-knap vist");
        });
        barsCard.addView(hideRecentBtn);
        // Called only after all three bar buttons exist, because refreshBars sets the text and
        // colour of each.
        refreshBars();
        note(barsCard, "Gemmes med det samme og gælder mens kiosken/SmartScore vises. Virker UDEN root på alle Android-versioner (også 11-14). Swipe fra kanten viser bjælken kortvarigt, hvorefter den skjules igen.");
        note(barsCard, "\"Skjul recents/task-knap\" fjerner adgangen til kørende apps via oversigts-knappen (back+home bevares). Bruger root: 'cmd statusbar send-disable-flag recents'. Anvendes automatisk ved hver start (gen-anvendes efter SystemUI-genstart). Uden root forsøges youngfeel-broadcast/Settings som fallback; virker det ikke, så skjul hele bundbjælken.");

        // --- SYSTEMVID SKJULNING (youngfeel / kiosk-tablets, ingen root) ---
        LinearLayout venCard = card(adv, "SYSTEMVID SKJULNING (YOUNGFEEL-TABLETS)");
        note(venCard, "Kun for tablets med youngfeel-firmware (fx Android 14-kiosk-tabletterne): skjuler bjælkerne i HELE systemet via firmwarens egne kommandoer — uden root. Bundbjælken kan ALTID swipes frem fra kanten igen (nødudgangen fjernes aldrig). På andre enheder gør knapperne ingenting.");
        // Turning auto on pushes the current top and bottom choices at once. Turning it off sends
        // nothing, so the system bars stay as they were last set.
        vendorAutoBtn = solidBtn("", GRAY, v -> {
            vendorAuto = !vendorAuto; Prefs.setVendorBarsAuto(this, vendorAuto); refreshVendorAuto();
            if (vendorAuto) { VendorBars.setTop(this, hideTop); VendorBars.setBottom(this, hideBottom); toast("Anvendt efter top/bund-valgene ovenfor"); }
        });
        venCard.addView(vendorAutoBtn);
        refreshVendorAuto();
        note(venCard, "Når auto er TIL følges top/bund-valgene ovenfor og anvendes systemvidt ved hver start af kiosken. Knapperne herunder virker med det samme, uanset auto.");
        // These one-shot buttons send straight to VendorBars. They change neither the stored flags
        // nor the toggle buttons above.
        ghostBtn(venCard, "Skjul topbjælken nu", v -> { VendorBars.setTop(this, true); toast("Sendt: skjul topbjælke"); });
        ghostBtn(venCard, "Vis topbjælken nu", v -> { VendorBars.setTop(this, false); toast("Sendt: vis topbjælke"); });
        ghostBtn(venCard, "Skjul bundbjælken nu", v -> { VendorBars.setBottom(this, true); toast("Sendt: skjul bundbjælke (swipe op viser den igen)"); });
        ghostBtn(venCard, "Vis bundbjælken nu", v -> { VendorBars.setBottom(this, false); toast("Sendt: vis bundbjælke"); });
        label(venCard, "Power-knap på bundbjælken");
        note(venCard, "Kræver tilladelsen \"Redigér systemindstillinger\" (spørger første gang) — eller root.");
        ghostBtn(venCard, "Fjern power-knappen", v -> setPowerButton(false));
        ghostBtn(venCard, "Vis power-knappen", v -> setPowerButton(true));

        // --- KAMERA + LOKATION (giv en gang under opsætning → aldrig prompts i kiosken) ---
        LinearLayout permCard = card(adv, "TILLADELSER — KAMERA + LOKATION");
        note(permCard, "SmartScore bruger kameraet til spillerfotos og lokationen til portalens lokations-kort. Giv tilladelserne ÉN gang under opsætning her — så bliver der aldrig spurgt om dem, når kiosken er i gang.");
        permCard.addView(solidBtn("Giv kamera + lokation nu", BLUE, v -> requestPerms()));
        // Grants the same three permissions that requestPerms asks for, without a dialog. The
        // package name comes from getPackageName(), so the commands always target this app.
        ghostBtn(permCard, "Giv via root (pm grant)", v -> rootRun(new String[]{
                "pm grant " + getPackageName() + " android.permission.CAMERA",
                "pm grant " + getPackageName() + " android.permission.ACCESS_FINE_LOCATION",
                "pm grant " + getPackageName() + " android.permission.ACCESS_COARSE_LOCATION"
        }, "Kamera + lokation givet (root)"));
        note(permCard, "Via adb (samme resultat): pm grant " + getPackageName() + " android.permission.CAMERA  (+ ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION).");

        // --- KIOSK-HÆRDNING (KUN rooted) ---
        LinearLayout kioskCard = card(adv, "AVANCERET — KIOSK-HÆRDNING (KRÆVER ROOT)");
        note(kioskCard, "Valgfrit på rootede tablets. Uden root virker kiosken alligevel som startskærm + fuldskærm.");
        // policy_control-flagene er kun gyldige på Android 10/API 29 og derunder.
        // På Android 11+ (API 30) fjernede Google den globale policy_control-indstilling, så
        // 'settings put global policy_control' gør intet — derfor skjules knapperne dynamisk herunder.
        if (Build.VERSION.SDK_INT <= 29) {
            ghostBtn(kioskCard, "Skjul KUN topbjælken i hele systemet (root)", v -> rootRun(new String[]{
                    "settings put global policy_control immersive.status=*"
            }, "Topbjælken skjult i hele systemet"));
            ghostBtn(kioskCard, "Skjul KUN bundbjælken i hele systemet (root)", v -> rootRun(new String[]{
                    "settings put global policy_control immersive.navigation=*"
            }, "Bundbjælken skjult i hele systemet"));
            ghostBtn(kioskCard, "Skjul BEGGE bjælker i hele systemet (root)", v -> rootRun(new String[]{
                    "settings put global policy_control immersive.full=*"
            }, "Begge bjælker skjult i hele systemet"));
            ghostBtn(kioskCard, "Vis bjælker igen (root)", v -> rootRun(new String[]{
                    "settings put global policy_control null"
            }, "Systembjælker vist"));
        } else {
            note(kioskCard, "Denne enhed kører Android 11 eller nyere: den globale 'policy_control'-indstilling findes ikke længere (fjernet af Google), så en root-kommando kan ikke skjule bjælkerne systemvidt. Brug i stedet valgene under \"Fuldskærm — systembjælker\" ovenfor — de virker uden root, mens kiosken vises.");
        }
        // The home component is hard-coded, so it has to match this app's package and its
        // HomeActivity.
        ghostBtn(kioskCard, "Sæt som startskærm via root", v -> rootRun(new String[]{
                "cmd package set-home-activity com.daltafen.smartscore.launcher/.HomeActivity"
        }, "Sat som startskærm"));
        // Both commands go to a single rootRun call and share one success message and one log.
        ghostBtn(kioskCard, "Sæt dansk tidszone (root)", v -> rootRun(new String[]{
                "settings put global auto_time_zone 0",
                "cmd alarm set-timezone Europe/Copenhagen"
        }, "Tidszone sat til Europe/Copenhagen (automatisk tidszone slået fra)"));
        // Starts empty. rootRun shows "Kører…" here first, then the output or a failure line.
        rootLog = new TextView(this);
        rootLog.setTextColor(MUTED); rootLog.setTextSize(12);
        rootLog.setPadding(0, dp(8), 0, 0);
        kioskCard.addView(rootLog);
    }

    // ----- state / dynamic UI -----
    private void refreshMode() {
        // Shows only the input row for the selected mode. The fields keep their text while hidden,
        // so save() stores both the package and the URL either way.
        packageRow.setVisibility(modeUrl ? View.GONE : View.VISIBLE);
        urlRow.setVisibility(modeUrl ? View.VISIBLE : View.GONE);
        // A stroke value of 0 means rounded() draws no border. The selected pill turns emerald and
        // the other turns gray.
        modeAppBtn.setBackground(rounded(modeUrl ? GRAY : EMERALD, 0, 10));
        modeUrlBtn.setBackground(rounded(modeUrl ? EMERALD : GRAY, 0, 10));
        modeAppBtn.setTextColor(WHITE); modeUrlBtn.setTextColor(WHITE);
    }

    private void refreshAuto() {
        // Text and colour both come from the flag: emerald with TIL when on, gray with FRA when
        // off. The other refresh methods follow the same pattern.
        autoBtn.setText(autoLaunch ? "Auto-åbn ved start:  TIL" : "Auto-åbn ved start:  FRA");
        autoBtn.setBackground(rounded(autoLaunch ? EMERALD : GRAY, 0, 10));
        autoBtn.setTextColor(WHITE);
    }

    private void refreshBars() {
        // Sets all three bar toggles together, so any single click handler can call this after
        // changing one flag.
        hideTopBtn.setText(hideTop ? "Skjul topbjælke (status):  TIL" : "Skjul topbjælke (status):  FRA");
        hideTopBtn.setBackground(rounded(hideTop ? EMERALD : GRAY, 0, 10));
        hideTopBtn.setTextColor(WHITE);
        hideBottomBtn.setText(hideBottom ? "Skjul bundbjælke (navigation):  TIL" : "Skjul bundbjælke (navigation):  FRA");
        hideBottomBtn.setBackground(rounded(hideBottom ? EMERALD : GRAY, 0, 10));
        hideBottomBtn.setTextColor(WHITE);
        hideRecentBtn.setText(hideRecent ? "Skjul recents/task-knap:  TIL" : "Skjul recents/task-knap:  FRA");
        hideRecentBtn.setBackground(rounded(hideRecent ? EMERALD : GRAY, 0, 10));
        hideRecentBtn.setTextColor(WHITE);
    }

    private void refreshVendorAuto() {
        vendorAutoBtn.setText(vendorAuto ? "Auto-anvend ved start:  TIL" : "Auto-anvend ved start:  FRA");
        vendorAutoBtn.setBackground(rounded(vendorAuto ? EMERALD : GRAY, 0, 10));
        vendorAutoBtn.setTextColor(WHITE);
    }

    /** Beder om Kamera + Lokation via den standard Android-runtime-dialog. Kaldes
     *  kun fra indstillinger → giver tilladelserne inden kiosken bruges. */
    private void requestPerms() {
        // Fine and coarse location are both listed, so a device that grants only coarse still
        // counts one as missing.
        final String[] all = {
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
        };
        List<String> missing = new ArrayList<>();
        for (String p : all) {
            // If a check throws, the permission is skipped rather than added, and the loop goes on
            // with the rest.
            try { if (checkSelfPermission(p) != android.content.pm.PackageManager.PERMISSION_GRANTED) missing.add(p); }
            catch (Throwable ignore) {}
        }
        // When nothing is missing, no system dialog appears and only a toast confirms it.
        if (missing.isEmpty()) { toast("Kamera + lokation er allerede givet"); return; }
        // Request code 3001 is what onRequestPermissionsResult filters on. Only the permissions
        // still missing are requested.
        try { requestPermissions(missing.toArray(new String[0]), 3001); }
        catch (Throwable e) { toast("Kunne ikke bede om tilladelser: " + e.getMessage()); }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores results from any other request this activity might make.
        if (requestCode != 3001) return;
        // An empty result array, as delivered when the request is interrupted, counts as failure.
        // Otherwise every entry has to be granted, so a single denial shows the failure toast.
        boolean ok = grantResults.length > 0;
        for (int r : grantResults) if (r != android.content.pm.PackageManager.PERMISSION_GRANTED) { ok = false; break; }
        toast(ok ? "Kamera + lokation givet" : "Nogle tilladelser blev afvist — prøv igen eller brug root/adb");
    }

    /** Skjul/vis power-knappen på bundbjælken. Lykkes det ikke direkte, tilbydes
     *  tilladelses-skærmen for "Redigér systemindstillinger" eller root. */
    private void setPowerButton(boolean show) {
        // VendorBars reports whether the direct change worked. Only a false result leads to the
        // fallback dialog.
        if (VendorBars.setPowerButton(this, show)) {
            toast(show ? "Power-knappen vises" : "Power-knappen er fjernet");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Kræver tilladelse")
                .setMessage("For at ændre power-knappen skal appen have tilladelsen \"Redigér systemindstillinger\" — eller det kan gøres via root.")
                .setPositiveButton("Giv tilladelse", (d, w) -> {
                    try {
                        // The package: URI opens this app's own page for the write-settings
                        // permission rather than the general list.
                        startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS)
                                .setData(Uri.parse("package:" + getPackageName())));
                    } catch (Throwable t) { toast("Kunne ikke åbne tilladelses-skærmen"); }
                })
                .setNeutralButton("Prøv med root", (d, w) -> rootRun(new String[]{
                        "settings put system power_button_show " + (show ? 1 : 0)
                }, show ? "Power-knappen vises (root)" : "Power-knappen er fjernet (root)"))
                .setNegativeButton("Fortryd", null)
                .show();
    }

    // ----- actions -----
    private void save() {
        // One editor collects every value and apply() writes them together. The bar flags are not
        // included because their buttons already stored them.
        SharedPreferences.Editor e = Prefs.get(this).edit();
        e.putString("mode", modeUrl ? "URL" : "PACKAGE");
        // Values are trimmed, and an empty box is stored as an empty string. openTargetAndFinish
        // would then report the package as not found.
        e.putString("package", packageEdit.getText().toString().trim());
        e.putString("url", urlEdit.getText().toString().trim());
        e.putBoolean("autoLaunch", autoLaunch);
        String newPin = pinEdit.getText().toString().trim();
        // Pinkoden gemmes kun, hvis der er skrevet en ny (tom = uændret).
        if (newPin.length() > 0) e.putString("pin", newPin);
        e.apply();
    }

    /** Åbner SmartScore efter den gemte tilstand:
     *  - PACKAGE: pakkens launch-intent.
     *  - URL: den indbyggede WebView. */
    private void openTargetAndFinish() {
        // Reads the stored mode, not modeUrl, so callers save first. Otherwise the previously
        // stored target opens.
        if ("URL".equals(Prefs.mode(this))) {
            startActivity(new Intent(this, WebActivity.class));
            finish();
            return;
        }
        String pkg = Prefs.pkg(this);
        // Returns null when the package is not installed or has no launchable activity, which
        // leads to the toast below.
        Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch != null) {
            // Starts the target app in its own task instead of on top of the settings screen.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
            finish();
        } else {
            // The activity stays open in this case so the package can be corrected.
            toast("Pakken kunne ikke findes: " + pkg);
        }
    }

    private void pickApp() {
        // The MAIN plus LAUNCHER query lists only apps that have a launcher entry.
        Intent q = new Intent(Intent.ACTION_MAIN);
        q.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(q, 0);
        final List<String> labels = new ArrayList<>();
        final List<String> pkgs = new ArrayList<>();
        // Sorts by visible label, ignoring case. loadLabel runs on every comparison, so labels are
        // loaded many times for long lists.
        Collections.sort(apps, new Comparator<ResolveInfo>() {
            @Override public int compare(ResolveInfo a, ResolveInfo b) {
                return a.loadLabel(getPackageManager()).toString().compareToIgnoreCase(
                        b.loadLabel(getPackageManager()).toString());
            }
        });
        for (ResolveInfo ri : apps) {
            // Skips entries without activity info and this app itself. As a result, pkgs stays
            // index-aligned with labels, not with apps.
            String pn = ri.activityInfo != null ? ri.activityInfo.packageName : null;
            if (pn == null || pn.equals(getPackageName())) continue;
            // Each dialog row shows the label, then the package name on a second line.
            labels.add(ri.loadLabel(getPackageManager()) + "\n" + pn);
            pkgs.add(pn);
        }
        if (labels.isEmpty()) { toast("Ingen apps fundet"); return; }
        CharSequence[] items = labels.toArray(new CharSequence[0]);
        new AlertDialog.Builder(this)
                .setTitle("Vælg SmartScore-app")
                .setItems(items, (d, which) -> {
                    // The index picked in the dialog maps straight into pkgs. Picking fills the
                    // box and switches to package mode, but nothing is stored until save().
                    packageEdit.setText(pkgs.get(which));
                    modeUrl = false; refreshMode();
                })
                .setNegativeButton("Fortryd", null)
                .show();
    }

    private void openHomeSettings() {
        try {
            // Some devices have no activity for this action. In that case startActivity throws and
            // the catch opens the general settings.
            startActivity(new Intent(android.provider.Settings.ACTION_HOME_SETTINGS));
        } catch (Throwable t) {
            // Fallback til generelle indstillinger hvis enheden ikke har HOME_SETTINGS.
            open(android.provider.Settings.ACTION_SETTINGS);
        }
    }

    private void open(String action) {
        // Any failure, such as a missing activity, becomes a toast naming the action instead of a
        // crash.
        try { startActivity(new Intent(action)); }
        catch (Throwable t) { toast("Kunne ikke åbne: " + action); }
    }

    private void rootRun(final String[] commands, final String okMsg) {
        // Set on the UI thread before the worker starts, so the placeholder shows while the
        // commands run.
        rootLog.setText("Kører…");
        final List<String> list = new ArrayList<>();
        // Copies the array into a list because RootUtil.run takes a List.
        Collections.addAll(list, commands);
        // Each call starts its own thread. Overlapping calls each overwrite rootLog, so the last
        // one to finish wins.
        new Thread(new Runnable() {
            @Override public void run() {
                final StringBuilder sb = new StringBuilder();
                // Blocks this worker thread until the commands end. The Line callback appends
                // every output line to sb, and ok reports overall success.
                final boolean ok = RootUtil.run(list, new RootUtil.Line() {
                    @Override public void onLine(String line) { sb.append(line).append('\n'); }
                });
                // Views may only be touched on the main thread, so the final text is posted
                // through ui.
                ui.post(new Runnable() {
                    @Override public void run() {
                        // Success shows okMsg and failure shows a fixed line; either way the
                        // trimmed output follows. With no output, only the first line remains.
                        rootLog.setText((ok ? (okMsg + "\n") : "Ingen root / kommandoen fejlede.\n")
                                + sb.toString().trim());
                    }
                });
            }
        }).start();
    }

    // ----- UI helpers -----
    private void buildHeader(LinearLayout root) {
        LinearLayout hdr = new LinearLayout(this);
        hdr.setOrientation(LinearLayout.VERTICAL);
        hdr.setGravity(Gravity.CENTER_HORIZONTAL);
        hdr.setPadding(0, dp(14), 0, dp(6));

        ImageView logo = new ImageView(this);
        // If the logo resource fails to load, the header still appears with just its subtitle.
        try { logo.setImageResource(R.drawable.ss_logo); } catch (Throwable ignore) {}
        logo.setAdjustViewBounds(true);
        // Fixed at 54dp tall, with the width wrapping. setAdjustViewBounds keeps the image's
        // aspect ratio.
        logo.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, dp(54)));
        logo.setContentDescription("SmartScore");
        hdr.addView(logo);

        TextView sub = new TextView(this);
        sub.setText("INDSTILLINGER");
        sub.setTextColor(EMERALD_L);
        sub.setTextSize(12);
        // Letter spacing is in ems, so 0.25 adds a quarter of the text size between letters.
        sub.setLetterSpacing(0.25f);
        sub.setTypeface(sub.getTypeface(), android.graphics.Typeface.BOLD);
        sub.setPadding(0, dp(8), 0, 0);
        hdr.addView(sub);
        root.addView(hdr);
    }

    /**
     * Adds the card to parent itself and returns it, so callers only add content. A null title
     * skips the heading.
     */
    private LinearLayout card(LinearLayout parent, String title) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        // Card fill with a 1dp border colour and 16dp corner radius.
        c.setBackground(rounded(CARD, BORDER, 16));
        int p = dp(16);
        c.setPadding(p, dp(12), p, dp(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(12);
        c.setLayoutParams(lp);
        if (title != null) {
            TextView h = new TextView(this);
            h.setText(title);
            h.setTextColor(EMERALD_L);
            h.setTextSize(12);
            h.setLetterSpacing(0.12f);
            h.setTypeface(h.getTypeface(), android.graphics.Typeface.BOLD);
            h.setPadding(0, 0, 0, dp(10));
            c.addView(h);
        }
        parent.addView(c);
        return c;
    }

    private void label(LinearLayout parent, String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(0xFFD4D4D8);
        t.setTextSize(13);
        t.setPadding(0, dp(8), 0, dp(2));
        parent.addView(t);
    }

    private void note(LinearLayout parent, String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(MUTED);
        t.setTextSize(12);
        // Adds 2dp of extra line spacing on top of the normal line height (multiplier 1).
        t.setLineSpacing(dp(2), 1f);
        t.setPadding(0, dp(2), 0, dp(4));
        parent.addView(t);
    }

    /**
     * Adds the box to parent and returns it so the caller can keep a reference and change its
     * input type.
     */
    private EditText edit(LinearLayout parent, String value, String hint) {
        EditText e = new EditText(this);
        e.setText(value);
        e.setHint(hint);
        e.setTextColor(WHITE);
        e.setHintTextColor(MUTED2);
        e.setTextSize(15);
        e.setBackground(rounded(INPUT_BG, BORDER, 10));
        e.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(4); lp.bottomMargin = dp(4);
        e.setLayoutParams(lp);
        // Single line, so the Enter key does not insert newlines into the PIN, package or URL
        // values.
        e.setSingleLine(true);
        parent.addView(e);
        return e;
    }

    /** Hel-farvet (solid) knap. */
    private Button solidBtn(String text, int color, View.OnClickListener on) {
        // Unlike ghostBtn, this returns the button without adding it, so the caller places it and
        // may replace its layout params.
        Button b = new Button(this);
        b.setText(text);
        b.setBackground(rounded(color, 0, 12));
        b.setTextColor(WHITE);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setTypeface(b.getTypeface(), android.graphics.Typeface.BOLD);
        // Removing the state list animator drops the default press elevation, so the flat rounded
        // background has no shadow.
        b.setStateListAnimator(null);
        b.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(6);
        b.setLayoutParams(lp);
        // A null listener, as used for the advanced toggle, leaves the button with no click action
        // until one is set later.
        b.setOnClickListener(on);
        return b;
    }

    /** Outline/"ghost" knap. */
    private void ghostBtn(LinearLayout parent, String text, View.OnClickListener on) {
        Button b = new Button(this);
        b.setText(text);
        // Fully transparent fill, so only the 1dp border is drawn.
        b.setBackground(rounded(Color.TRANSPARENT, BORDER, 12));
        b.setTextColor(0xFFD4D4D8);
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setStateListAnimator(null);
        b.setPadding(dp(16), dp(12), dp(16), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(6);
        b.setLayoutParams(lp);
        b.setOnClickListener(on);
        parent.addView(b);
    }

    /** Segment-tab knap (til mode-valg). */
    private Button pill(String text, View.OnClickListener on) {
        // Has no background or layout params of its own. refreshMode paints it and buildAdvanced
        // sets its weighted params.
        Button b = new Button(this);
        b.setText(text);
        b.setTextColor(WHITE);
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setStateListAnimator(null);
        b.setPadding(dp(8), dp(12), dp(8), dp(12));
        b.setOnClickListener(on);
        return b;
    }

    /** Gør en knap til en lige-vægtet del af en vandret række med margin i siden. */
    private Button flex(Button b, int leftMargin, int rightMargin) {
        // Width 0 with weight 1 splits the row equally. Replacing the params also clears the 6dp
        // top margin that solidBtn had set.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        lp.leftMargin = leftMargin; lp.rightMargin = rightMargin; lp.topMargin = 0;
        b.setLayoutParams(lp);
        return b;
    }

    private View spacer(int h) {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, h));
        return v;
    }

    private GradientDrawable rounded(int fill, int stroke, int radiusDp) {
        // Builds a new drawable on each call, so views never share one instance.
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(radiusDp));
        // A stroke of 0 means no border. Any other value draws a 1dp border in that colour.
        if (stroke != 0) g.setStroke(dp(1), stroke);
        return g;
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    private int dp(int v) {
        // The cast truncates toward zero. For example, 5dp at density 1.5 gives 7.5, which becomes
        // 7 px, and 16dp at density 2.75 gives exactly 44 px.
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
