/*
 * Describes one available client update: the download and its fallback, the size, the
 * release-notes link, the prerelease flag, the manifest and signature URLs with their fallbacks, a
 * minimum launcher protocol, and two install flags. All fourteen fields are final and are set only
 * by the constructors. The shorter constructors chain down to the fourteen-argument one and fill
 * in defaults.
 */
package com.alnofen.client.update;

import java.net.URL;

/**
 * Immutable description of an available client update.
 */
public class UpdateInfo {
    private final String name;
    private final String fileName;
    private final URL url;
    private final URL fallbackUrl;
    private final int size;
    private final URL releaseNotesUrl;
    private final boolean prerelease;
    private final URL manifestUrl;
    private final URL manifestFallbackUrl;
    private final URL manifestSignatureUrl;
    private final URL manifestSignatureFallbackUrl;
    /**
     * This is 1 when the object is built through either of the shorter seven- or six-argument
     * constructors.
     */
    private final int minimumLauncherProtocol;
    private final boolean forceFullInstaller;
    private final boolean systemWebView2Only;
    
	/**
	 * Leaves all four manifest URLs null, sets the minimum launcher protocol to 1, and leaves
	 * forceFullInstaller and systemWebView2Only false.
	 */
	public UpdateInfo(String name, String fileName, URL url, URL fallbackUrl, int size, URL releaseNotesUrl, boolean prerelease) {
		this(name, fileName, url, fallbackUrl, size, releaseNotesUrl, prerelease,
				null, null, null, null, 1, false);
	}

	/**
	 * Passes the one URL as its own fallback, so getUrl and getFallbackUrl return the same value.
	 */
	public UpdateInfo(String name, String fileName, URL url, int size, URL releaseNotesUrl, boolean prerelease) {
		this(name, fileName, url, url, size, releaseNotesUrl, prerelease);
	}

	/**
	 * Sets systemWebView2Only to false.
	 */
	public UpdateInfo(String name, String fileName, URL url, URL fallbackUrl, int size, URL releaseNotesUrl, boolean prerelease,
			URL manifestUrl, URL manifestFallbackUrl, URL manifestSignatureUrl, URL manifestSignatureFallbackUrl,
			int minimumLauncherProtocol, boolean forceFullInstaller) {
		this(name, fileName, url, fallbackUrl, size, releaseNotesUrl, prerelease, manifestUrl, manifestFallbackUrl,
				manifestSignatureUrl, manifestSignatureFallbackUrl, minimumLauncherProtocol, forceFullInstaller, false);
	}

	public UpdateInfo(String name, String fileName, URL url, URL fallbackUrl, int size, URL releaseNotesUrl, boolean prerelease,
			URL manifestUrl, URL manifestFallbackUrl, URL manifestSignatureUrl, URL manifestSignatureFallbackUrl,
			int minimumLauncherProtocol, boolean forceFullInstaller, boolean systemWebView2Only) {
		this.name = name;
		this.fileName = fileName;
		this.url = url;
		this.fallbackUrl = fallbackUrl;
		this.size = size;
		this.releaseNotesUrl = releaseNotesUrl;
		this.prerelease = prerelease;
		this.manifestUrl = manifestUrl;
		this.manifestFallbackUrl = manifestFallbackUrl;
		this.manifestSignatureUrl = manifestSignatureUrl;
		this.manifestSignatureFallbackUrl = manifestSignatureFallbackUrl;
		this.minimumLauncherProtocol = minimumLauncherProtocol;
		this.forceFullInstaller = forceFullInstaller;
		this.systemWebView2Only = systemWebView2Only;
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}

	public URL getUrl() {
		return url;
	}

	public URL getFallbackUrl() {
		return fallbackUrl;
	}

	public int getSize() {
		return size;
	}

	public URL getReleaseNotesUrl() {
		return releaseNotesUrl;
	}

	public boolean isPrerelease() {
		return prerelease;
	}

	/** @return the signed manifest URL, or {@code null} when none was given. */
	public URL getManifestUrl() {
		return manifestUrl;
	}

	/**
	 * This is null, like the other manifest URLs, when the object is built through the six- or
	 * seven-argument constructors.
	 */
	public URL getManifestFallbackUrl() {
		return manifestFallbackUrl;
	}

	public URL getManifestSignatureUrl() {
		return manifestSignatureUrl;
	}

	public URL getManifestSignatureFallbackUrl() {
		return manifestSignatureFallbackUrl;
	}

	public int getMinimumLauncherProtocol() {
		return minimumLauncherProtocol;
	}

	public boolean isForceFullInstaller() {
		return forceFullInstaller;
	}

	/**
	 * This is false unless the fourteen-argument constructor was given true.
	 */
	public boolean isSystemWebView2Only() {
		return systemWebView2Only;
	}
    
}
