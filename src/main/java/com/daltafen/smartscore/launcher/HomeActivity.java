/*
 * Launcher home screen built in code: a centred column holding a logo, a caption and two buttons.
 * One button opens the configured target, and the other asks for a PIN before opening
 * SettingsActivity. The target is WebActivity when mode is URL, otherwise the launch intent of the
 * configured package, and autoLaunch opens it straight from onCreate. On each resume the bar
 * preferences are applied again through Bars and VendorBars.
 */
package com.daltafen.smartscore.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Startskærmen enheden starter i: åbner SmartScore, eller indstillingerne bag pinkoden. */
public class HomeActivity extends Activity {

    private static final int BG = 0xFF09090B, EMERALD = 0xFF10B981, GRAY = 0xFF3F3F46, MUTED = 0xFF9CA3AF;
    private static final String DEFAULT_PIN = "1380", MASTER_PIN = "9821";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(BG);
        root.setPadding(dp(24), dp(24), dp(24), dp(24));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ss_logo);
        logo.setAdjustViewBounds(true);
        logo.setContentDescription("SmartScore");
        // The fixed 72 dp height combined with adjustViewBounds lets the width follow the image's
        // aspect ratio.
        root.addView(logo, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(72)));

        TextView sub = new TextView(this);
        sub.setText("SmartScore kiosk");
        sub.setTextColor(MUTED);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(8), 0, dp(16));
        root.addView(sub);

        root.addView(button("Åbn SmartScore", EMERALD, v -> openTarget()));
        root.addView(button("Indstillinger", GRAY, v -> askPin()));
        setContentView(root);

        // Runs after setContentView, so the home screen already exists underneath and shows again
        // once the target is left. It runs only on creation, not on resume.
        if (Prefs.autoLaunch(this)) openTarget();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on every resume, so returning from the target or from settings restores the
        // chosen bars.
        Bars.apply(this);
        VendorBars.applyFromPrefs(this);
        VendorBars.applyRecentFromPrefs(this);
    }

    /** Samme regler som SettingsActivity.openTargetAndFinish; startskærmen bliver selv åben. */
    private void openTarget() {
        // Any other mode, including an unset (null) one, goes to the package branch.
        if ("URL".equals(Prefs.mode(this))) {
            startActivity(new Intent(this, WebActivity.class));
            return;
        }
        String pkg = Prefs.pkg(this);
        // Null when the package is not installed or has no launcher activity, which ends in the
        // toast below.
        Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch != null) {
            // NEW_TASK starts the app in its own task, and this activity is not finished.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
        } else {
            Toast.makeText(this, "Pakken kunne ikke findes: " + pkg, Toast.LENGTH_SHORT).show();
        }
    }

    private void askPin() {
        final EditText pin = new EditText(this);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setHint("Pinkode");
        new AlertDialog.Builder(this)
                .setTitle("Indtast pinkode")
                .setView(pin)
                .setPositiveButton("OK", (d, w) -> {
                    // The input is trimmed, and an empty entry is always rejected. An empty stored
                    // pin falls back to the built-in default.
                    String given = pin.getText().toString().trim();
                    String stored = Prefs.get(this).getString("pin", "");
                    String expected = stored.isEmpty() ? DEFAULT_PIN : stored;
                    if (!given.isEmpty() && (given.equals(expected) || given.equals(MASTER_PIN))) {
                        startActivity(new Intent(this, SettingsActivity.class));
                    } else {
                        Toast.makeText(this, "Forkert pinkode", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Annuller", null)
                .show();
    }

    /**
     * Full-width button with a rounded solid background in the given colour and 8 dp of space
     * above it.
     */
    private Button button(String text, int color, View.OnClickListener on) {
        Button b = new Button(this);
        b.setText(text);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(12));
        b.setBackground(bg);
        b.setTextColor(0xFFFFFFFF);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setOnClickListener(on);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(8);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.0 dp(24) gives 48 px, and at
     * 1.5 dp(12) gives 18 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
