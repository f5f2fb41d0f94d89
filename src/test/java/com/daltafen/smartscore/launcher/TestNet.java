/*
 * Sets the capabilities Robolectric's ConnectivityManager reports for the current active network:
 * INTERNET and VALIDATED when online, none when offline.
 */
package com.daltafen.smartscore.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The host's network: online means the active network has validated internet. */
final class TestNet {
    static void setOnline(Context ctx, boolean online) {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        // Only the network active at this moment changes, so code that reads the capabilities of
        // getActiveNetwork sees the new state.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
