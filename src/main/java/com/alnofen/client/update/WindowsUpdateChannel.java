/*
 * Picks the Windows installer, manifest and signature URLs, each paired with a fallback, from
 * release information. isModernWindows turns an OS version string into a flag, and select uses it
 * to prefer the modern channel when that channel has an installer URL, marking the result with
 * systemWebView2Only true. Otherwise the standard URLs are returned with the flag false.
 */
package com.alnofen.client.update;

import java.net.URL;

/** Installer, manifest and signature URLs of the Windows release channel to use. */
record WindowsUpdateChannel(
        URL installer,
        URL installerFallback,
        URL manifest,
        URL manifestFallback,
        URL signature,
        URL signatureFallback,
        boolean systemWebView2Only) {

    /**
     * Parses only the text before the first dot: "10.0.19045" gives 10 and true, "6.3" gives
     * false; a null, empty or non-numeric major part throws and yields false.
     */
    static boolean isModernWindows(final String version) {
        try {
            return Integer.parseInt(version.split("\\.", 2)[0]) >= 10;
        } catch (final RuntimeException ignored) {
            return false;
        }
    }

    static WindowsUpdateChannel select(
            final ClientConfiguration.ReleaseInfo release, final boolean modern) {
        // The modern channel requires a manifest and signature URL once its installer URL is
        // present, while its fallback URLs may be null; the standard branch checks nothing.
        if (modern && release.getWindowsModernUrl() != null) {
            if (release.getWindowsModernManifestUrl() == null
                    || release.getWindowsModernManifestSignatureUrl() == null) {
                throw new IllegalArgumentException("Incomplete Windows Modern release channel");
            }
            return new WindowsUpdateChannel(
                    release.getWindowsModernUrl(),
                    release.getWindowsModernFallbackUrl(),
                    release.getWindowsModernManifestUrl(),
                    release.getWindowsModernManifestFallbackUrl(),
                    release.getWindowsModernManifestSignatureUrl(),
                    release.getWindowsModernManifestSignatureFallbackUrl(),
                    true);
        }
        return new WindowsUpdateChannel(
                release.getWindowsUrl(),
                release.getWindowsFallbackUrl(),
                release.getWindowsManifestUrl(),
                release.getWindowsManifestFallbackUrl(),
                release.getWindowsManifestSignatureUrl(),
                release.getWindowsManifestSignatureFallbackUrl(),
                false);
    }
}
