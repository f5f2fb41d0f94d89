/*
 * Robolectric shadow that fills PackageInfo.signatures for APK archives. It uses the first
 * certificate that signs the archive's AndroidManifest.xml entry, read through a verifying
 * JarFile.
 */
package com.daltafen.smartscore.launcher;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/** Host part for OtaTest and the start: the host parses APK archives but cannot collect their signers, so read the JAR signature here. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ArchiveSigners extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo pi = super.getPackageArchiveInfo(path, 0);
        try (JarFile jar = new JarFile(path, true)) {
            JarEntry e = jar.getJarEntry("AndroidManifest.xml");
            // A JarEntry reports certificates only after its data has been read to the end, so the
            // bytes are read and discarded.
            try (InputStream in = jar.getInputStream(e)) { in.readAllBytes(); }
            Certificate[] certs = e.getCertificates();
            if (pi != null && certs != null) pi.signatures = new Signature[]{new Signature(certs[0].getEncoded())};
        } catch (Exception ignore) { }
        return pi;
    }
}
